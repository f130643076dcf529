/*
 * Plain data holder for one night's sleep analysis result; SleepHelperJni.analysis takes the
 * instance returned by its native call and then fills in dataDate. Fields are public and set
 * directly, with no validation or derived values on the Java side.
 */
package com.renledex.jni;

public class SleepAnalysis_Out {

	public short major;
	public short minor;
	public short minor_2;

	public short    MdAverHeartRate;
	public short    MdAverBreathRate;
	public short    MdFallasleepTime;
	public short    MdWakeUpTime;
	public short    MdLeaveBedCnt;
	public short 	MdTurnOverCnt;
	public short 	MdBodyMoveCnt;
	public short    MdHeartStopCnt;
	public short 	MdBreathStopCnt;
	public short 	MdDeepSleepPerc;
	public short 	MdRemSleepPerc;
	public short 	MdLightSleepPerc;
	public short 	MdWakeSleepPerc;
	public short 	MdWakeAllTime;
	public short 	MdLightAllTime;
	public short 	MdRemAllTime;
	public short 	MdDeepAllTime;
	public short 	MdWakeAllTimes;
	/**
	 * These three totals are int while the neighbouring counts and times are short, so they can
	 * hold values above 32767.
	 */
	public int 		MdBreathStopAllTime;
	public int 		MdHeartStopAllTime;
	public int 		MdLeaveBedAllTime;
	public short 	MdHeartRateMax;
	public short 	MdBreathRateMax;
	public short 	MdHeartRateMin;
	public short 	MdBreathRateMin;
	public short 	MdHeartRateHigthAllTime;
	public short 	MdHeartRateLowAllTime;
	public short 	MdBreathRateHigthAllTime;
	public short 	MdBreathRateLowAllTime;
	public short	mdSleepAllTime;

	public short 	md_body_move_decrease_scale;
	public short 	md_leave_bed_decrease_scale;
	public short 	md_wake_cnt_decrease_scale;
	public short 	md_start_time_decrease_scale;
	public short 	md_fall_asleep_time_decrease_scale;
	public short 	md_perc_deep_decrease_scale;
	public short 	md_is_sleep_time_long;
	public short 	md_sleep_time_decrease_scale;
	public short 	md_breath_stop_decrease_scale;
	public short 	md_heart_stop_decrease_scale;
	public short 	md_heart_low_decrease_scale;
	public short 	md_heart_high_decrease_scale;
	public short 	md_breath_low_decrease_scale;
	public short 	md_breath_high_decrease_scale;

	public short sleepScore;

	/**
	 * Per-sample arrays, unlike the scalar summaries above; their lengths depend on the analysed
	 * input.
	 */
	public byte[] SleepStages;
	public float[] SleepCycle_plot;
	public short[] SleepFlag_array;

	/**
	 * Set on the Java side after the native call, as a yyyy-MM-dd string.
	 */
	public String dataDate;
}
