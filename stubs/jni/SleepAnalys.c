/*
 * Stand-in for the native library "SleepAnalys" (com.renledex.jni.SleepHelperJni), the sleep
 * analysis, which can't be had here. It is not that analysis, only plain rules of its own that
 * let the SDK's sleep analysis run:
 * - It reads samples offset .. offset+len-1 of each array; a sample outside an array (or in a null
 *   array) counts as 0. Breath and heart rates are read unsigned (0-255). One sample is taken as
 *   one minute, and every time below is a count of samples.
 * - Average, max and min of heart and breath rate over the non-zero samples (0 when none).
 * - Events, from the status codes of Constants.SleepStatusType: a run of samples with the same
 *   code is one event. Counted: leave bed (5), turn over (6), body move (4 and 7), heart stop (3),
 *   breath stop (2); total time for leave bed, heart stop and breath stop.
 * - A stage a sample (SleepStages): 0 wake when leaving bed, moving, turning over or without heart
 *   rate; else 3 deep when the heart rate is at least 3 below the average, 1 REM when at least 3
 *   above, 2 light otherwise. Total time and percentage of len for each; sleep time is light, REM
 *   and deep together.
 * - Fall-asleep time: the first sample not awake; wake-up time: one past the last (both len when
 *   none); wake count: the runs of wake between them.
 * - Time with heart rate above 100 or below 50, breath rate above 24 or below 10 (zeros left out).
 * - Decrease scales: body move (body moves and turn overs)/2 up to 10; leave bed, wake count,
 *   breath stop and heart stop 2 each up to 10; start time 5 unless the start, at timeZone hours
 *   from UTC, lies between 20:00 and 24:00; fall asleep 1 per 6 minutes up to 10; deep percentage
 *   (20 - percentage)/2 below 20; sleep time 1 per 18 minutes short of 6 hours, up to 20; each
 *   heart or breath limit 1 per 10 minutes up to 5. md_is_sleep_time_long is 1 from 6 hours of
 *   sleep. sleepScore = 100 less the sum of the scales, kept within 0-100.
 * - SleepCycle_plot: each stage averaged with up to two neighbours on each side;
 *   SleepFlag_array: the status codes as read.
 * - major, minor, minor_2: 1, 0, 0, the stand-in's own version. sex and rsf are not used.
 */
#include <jni.h>
#include <stdlib.h>

#define WAKE 0
#define REM 1
#define LIGHT 2
#define DEEP 3

static int *window(JNIEnv *env, jbyteArray array, int offset, int len, int is_unsigned)
{
    int *values = calloc(len > 0 ? len : 1, sizeof(int));
    jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    if (n == 0) {
        return values;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    for (int i = 0; i < len; i++) {
        long index = (long) offset + i;
        if (index >= 0 && index < n) {
            values[i] = is_unsigned ? (bytes[index] & 0xFF) : bytes[index];
        }
    }
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return values;
}

static int at_most(int value, int limit)
{
    return value < limit ? value : limit;
}

static void set_short(JNIEnv *env, jobject out, jclass cls, const char *name, int value)
{
    (*env)->SetShortField(env, out, (*env)->GetFieldID(env, cls, name, "S"), (jshort) value);
}

static void set_int(JNIEnv *env, jobject out, jclass cls, const char *name, int value)
{
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void rate_figures(const int *rate, int len, int *average, int *max, int *min)
{
    int sum = 0, count = 0;
    *max = 0;
    *min = 0;
    for (int i = 0; i < len; i++) {
        if (rate[i] == 0) continue;
        sum += rate[i];
        if (count == 0 || rate[i] > *max) *max = rate[i];
        if (count == 0 || rate[i] < *min) *min = rate[i];
        count++;
    }
    *average = count == 0 ? 0 : sum / count;
}

static int time_outside(const int *rate, int len, int low, int high, int above)
{
    int time = 0;
    for (int i = 0; i < len; i++) {
        if (rate[i] != 0 && (above ? rate[i] > high : rate[i] < low)) time++;
    }
    return time;
}

JNIEXPORT jobject JNICALL Java_com_renledex_jni_SleepHelperJni_sleepAnalysis(JNIEnv *env, jobject thiz,
        jint startTime, jint timeZone, jint sex, jint offset, jint len, jbyteArray breathRateAry,
        jbyteArray heartRateAry, jbyteArray statusAry, jbyteArray statusValueAry, jbyte rsf)
{
    if (len < 0) len = 0;
    int *breath = window(env, breathRateAry, offset, len, 1);
    int *heart = window(env, heartRateAry, offset, len, 1);
    int *status = window(env, statusAry, offset, len, 0);

    int aver_heart, max_heart, min_heart, aver_breath, max_breath, min_breath;
    rate_figures(heart, len, &aver_heart, &max_heart, &min_heart);
    rate_figures(breath, len, &aver_breath, &max_breath, &min_breath);

    int events[8] = {0}, event_time[8] = {0};
    int stage_time[4] = {0};
    int fall_asleep = len, wake_up = len, wake_count = 0;
    jbyte *stages = malloc(len > 0 ? len : 1);
    jshort *flags = malloc(sizeof(jshort) * (len > 0 ? len : 1));
    int previous = -1;
    for (int i = 0; i < len; i++) {
        int code = status[i] == 7 ? 4 : status[i];
        if (code >= 2 && code <= 6) {
            if (code != previous) events[code]++;
            event_time[code]++;
        }
        previous = code;
        flags[i] = (jshort) status[i];
        if (code == 4 || code == 5 || code == 6 || heart[i] == 0) stages[i] = WAKE;
        else if (heart[i] <= aver_heart - 3) stages[i] = DEEP;
        else if (heart[i] >= aver_heart + 3) stages[i] = REM;
        else stages[i] = LIGHT;
        stage_time[stages[i]]++;
        if (stages[i] != WAKE) {
            if (fall_asleep == len) fall_asleep = i;
            wake_up = i + 1;
        }
    }
    for (int i = fall_asleep + 1; i < wake_up; i++) {
        if (stages[i] == WAKE && stages[i - 1] != WAKE) wake_count++;
    }
    int sleep_time = stage_time[LIGHT] + stage_time[REM] + stage_time[DEEP];
    int perc[4];
    for (int s = 0; s < 4; s++) perc[s] = len == 0 ? 0 : stage_time[s] * 100 / len;

    jfloat *plot = malloc(sizeof(jfloat) * (len > 0 ? len : 1));
    for (int i = 0; i < len; i++) {
        int sum = 0, count = 0;
        for (int j = i - 2; j <= i + 2; j++) {
            if (j >= 0 && j < len) {
                sum += stages[j];
                count++;
            }
        }
        plot[i] = (jfloat) sum / count;
    }

    int heart_high = time_outside(heart, len, 50, 100, 1), heart_low = time_outside(heart, len, 50, 100, 0);
    int breath_high = time_outside(breath, len, 10, 24, 1), breath_low = time_outside(breath, len, 10, 24, 0);
    long local = ((long) startTime + (long) timeZone * 3600) % 86400;
    if (local < 0) local += 86400;

    int scales[13];
    scales[0] = at_most((events[4] + events[6]) / 2, 10);                   /* body move */
    scales[1] = at_most(events[5] * 2, 10);                                 /* leave bed */
    scales[2] = at_most(wake_count * 2, 10);                                /* wake count */
    scales[3] = local >= 20 * 3600 ? 0 : 5;                                 /* start time */
    scales[4] = at_most(fall_asleep / 6, 10);                               /* fall asleep */
    scales[5] = perc[DEEP] < 20 ? (20 - perc[DEEP]) / 2 : 0;                /* deep percentage */
    scales[6] = sleep_time < 360 ? at_most((360 - sleep_time) / 18, 20) : 0; /* sleep time */
    scales[7] = at_most(events[2] * 2, 10);                                 /* breath stop */
    scales[8] = at_most(events[3] * 2, 10);                                 /* heart stop */
    scales[9] = at_most(heart_low / 10, 5);
    scales[10] = at_most(heart_high / 10, 5);
    scales[11] = at_most(breath_low / 10, 5);
    scales[12] = at_most(breath_high / 10, 5);
    int score = 100;
    for (int s = 0; s < 13; s++) score -= scales[s];
    if (score < 0) score = 0;

    jclass cls = (*env)->FindClass(env, "com/renledex/jni/SleepAnalysis_Out");
    jobject out = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    set_short(env, out, cls, "major", 1);
    set_short(env, out, cls, "minor", 0);
    set_short(env, out, cls, "minor_2", 0);
    set_short(env, out, cls, "MdAverHeartRate", aver_heart);
    set_short(env, out, cls, "MdAverBreathRate", aver_breath);
    set_short(env, out, cls, "MdFallasleepTime", fall_asleep);
    set_short(env, out, cls, "MdWakeUpTime", wake_up);
    set_short(env, out, cls, "MdLeaveBedCnt", events[5]);
    set_short(env, out, cls, "MdTurnOverCnt", events[6]);
    set_short(env, out, cls, "MdBodyMoveCnt", events[4]);
    set_short(env, out, cls, "MdHeartStopCnt", events[3]);
    set_short(env, out, cls, "MdBreathStopCnt", events[2]);
    set_short(env, out, cls, "MdDeepSleepPerc", perc[DEEP]);
    set_short(env, out, cls, "MdRemSleepPerc", perc[REM]);
    set_short(env, out, cls, "MdLightSleepPerc", perc[LIGHT]);
    set_short(env, out, cls, "MdWakeSleepPerc", perc[WAKE]);
    set_short(env, out, cls, "MdWakeAllTime", stage_time[WAKE]);
    set_short(env, out, cls, "MdLightAllTime", stage_time[LIGHT]);
    set_short(env, out, cls, "MdRemAllTime", stage_time[REM]);
    set_short(env, out, cls, "MdDeepAllTime", stage_time[DEEP]);
    set_short(env, out, cls, "MdWakeAllTimes", wake_count);
    set_int(env, out, cls, "MdBreathStopAllTime", event_time[2]);
    set_int(env, out, cls, "MdHeartStopAllTime", event_time[3]);
    set_int(env, out, cls, "MdLeaveBedAllTime", event_time[5]);
    set_short(env, out, cls, "MdHeartRateMax", max_heart);
    set_short(env, out, cls, "MdBreathRateMax", max_breath);
    set_short(env, out, cls, "MdHeartRateMin", min_heart);
    set_short(env, out, cls, "MdBreathRateMin", min_breath);
    set_short(env, out, cls, "MdHeartRateHigthAllTime", heart_high);
    set_short(env, out, cls, "MdHeartRateLowAllTime", heart_low);
    set_short(env, out, cls, "MdBreathRateHigthAllTime", breath_high);
    set_short(env, out, cls, "MdBreathRateLowAllTime", breath_low);
    set_short(env, out, cls, "mdSleepAllTime", sleep_time);
    set_short(env, out, cls, "md_body_move_decrease_scale", scales[0]);
    set_short(env, out, cls, "md_leave_bed_decrease_scale", scales[1]);
    set_short(env, out, cls, "md_wake_cnt_decrease_scale", scales[2]);
    set_short(env, out, cls, "md_start_time_decrease_scale", scales[3]);
    set_short(env, out, cls, "md_fall_asleep_time_decrease_scale", scales[4]);
    set_short(env, out, cls, "md_perc_deep_decrease_scale", scales[5]);
    set_short(env, out, cls, "md_is_sleep_time_long", sleep_time >= 360);
    set_short(env, out, cls, "md_sleep_time_decrease_scale", scales[6]);
    set_short(env, out, cls, "md_breath_stop_decrease_scale", scales[7]);
    set_short(env, out, cls, "md_heart_stop_decrease_scale", scales[8]);
    set_short(env, out, cls, "md_heart_low_decrease_scale", scales[9]);
    set_short(env, out, cls, "md_heart_high_decrease_scale", scales[10]);
    set_short(env, out, cls, "md_breath_low_decrease_scale", scales[11]);
    set_short(env, out, cls, "md_breath_high_decrease_scale", scales[12]);
    set_short(env, out, cls, "sleepScore", score);

    jbyteArray stage_array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, stage_array, 0, len, stages);
    (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "SleepStages", "[B"), stage_array);
    jfloatArray plot_array = (*env)->NewFloatArray(env, len);
    (*env)->SetFloatArrayRegion(env, plot_array, 0, len, plot);
    (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "SleepCycle_plot", "[F"), plot_array);
    jshortArray flag_array = (*env)->NewShortArray(env, len);
    (*env)->SetShortArrayRegion(env, flag_array, 0, len, flags);
    (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "SleepFlag_array", "[S"), flag_array);

    free(breath);
    free(heart);
    free(status);
    free(stages);
    free(flags);
    free(plot);
    return out;
}
