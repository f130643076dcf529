/*
 * Wraps the native sleep analysis: analysis narrows heart rates to bytes, calls the native method
 * through a single shared instance, then stamps a report date on the result.
 */
package com.renledex.jni;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SleepHelperJni {
    /**
     * The native method is an instance method, so one static instance is kept to call it from the
     * static entry point.
     */
    private static final SleepHelperJni instance = new SleepHelperJni();
    static {
        // Runs once when the class loads, before any native call; if the library is absent,
        // loading fails with an UnsatisfiedLinkError.
        System.loadLibrary("SleepAnalys");
    }

    public static SleepAnalysis_Out analysis(int startTime, int timeZone, int sex, int offset, int len,
			 byte[] breathRateAry, short[] heartRateAry, byte[] statusAry, byte[] statusValueAry){
    		// A null heart-rate array becomes an empty byte array rather than null.
    		int l = heartRateAry == null ? 0 : heartRateAry.length;
    		byte[] hr = new byte[l];
		for (int i = 0; i < l; i++) {
			// The cast keeps only the low 8 bits, so 300 becomes 44.
			hr[i] = (byte) heartRateAry[i];
		}
    		SleepAnalysis_Out sao = instance.sleepAnalysis(startTime, timeZone, sex, offset, len,
    	    			 breathRateAry, hr, statusAry, statusValueAry, (byte)3);
    		dataDate(sao, startTime);
    		return sao;
    }

    private native SleepAnalysis_Out sleepAnalysis(int startTime, int timeZone, int sex, int offset, int len,
			 byte[] breathRateAry, byte[] heartRateAry, byte[] statusAry, byte[] statusValueAry, byte rsf);

    // Report date: start time shifted back by MarkDay hours
    private static void dataDate(SleepAnalysis_Out analysOut, int timeStart) {
	    	int MarkDay = 6;
	    	Calendar c = Calendar.getInstance();
	    	// startTime is in seconds; the long cast keeps the multiply by 1000 from overflowing
	    	// int.
	    	c.setTimeInMillis((long)timeStart * 1000);
	    	// The Calendar uses the default time zone, not the timeZone argument; a 02:00 start
	    	// moves to 20:00 the day before, so that earlier date is reported.
	    	c.add(Calendar.HOUR_OF_DAY, -MarkDay);
	    	DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
	    	analysOut.dataDate = format1.format(new Date(c.getTimeInMillis()));
    }
}
