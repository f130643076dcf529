/*
 * Runs SleepHelperJni.analysis on an eight-sample night and checks its averages, maximum, counts,
 * stage minutes and report date, then runs it again with no heart data. The first call asks for 6
 * records from index 1. The expected values match samples 1 to 6 with zero samples left out:
 * breath (12+14+16+18+20)/5 = 16, heart (60+200+70+70)/4 = 100.
 */
package com.renledex.jni;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sleep analysis, under Robolectric like the SDK's other native bridge, so each library loads once. */
@RunWith(RobolectricTestRunner.class)
public class SleepHelperJniTest {

    @Test
    public void analysesTheNightWindow() {
        Calendar start = Calendar.getInstance();
        start.set(2023, Calendar.NOVEMBER, 15, 3, 0, 0); // a 03:00 start belongs to the day before
        int startTime = (int) (start.getTimeInMillis() / 1000);
        // The 99s at both ends lie outside the six-record window of the first call, so they must
        // not reach any result.
        byte[] breath = {99, 12, 14, 0, 16, 18, 20, 99};
        short[] heart = {99, 60, 200, 0, 70, 70, 0, 99};
        byte[] status = {6, 0, 6, 6, 0, 5, 5, 6};
        byte[] statusValue = new byte[8];

        SleepAnalysis_Out out = SleepHelperJni.analysis(startTime, 8, 1, 1, 6, breath, heart, status, statusValue);
        assertEquals(16, out.MdAverBreathRate);
        assertEquals(100, out.MdAverHeartRate); // 200 read unsigned
        assertEquals(200, out.MdHeartRateMax);
        assertEquals(1, out.MdTurnOverCnt);
        assertEquals(1, out.MdLeaveBedCnt);
        assertEquals(2, out.MdLeaveBedAllTime);
        // The four stage totals must cover all 6 records, one minute each, as must the 6 entries
        // of SleepStages.
        assertEquals(6, out.MdWakeAllTime + out.MdLightAllTime + out.MdRemAllTime + out.MdDeepAllTime);
        assertEquals(6, out.SleepStages.length);
        assertEquals("2023-11-14", out.dataDate);

        // The second call takes all 8 records from index 0 with a null heart array. The expected
        // result is a heart average of 0 and all 8 minutes awake.
        SleepAnalysis_Out noHeart = SleepHelperJni.analysis(startTime, 8, 1, 0, 8, breath, null, status, statusValue);
        assertEquals(0, noHeart.MdAverHeartRate);
        assertEquals(8, noHeart.MdWakeAllTime);
    }
}
