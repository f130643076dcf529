/*
 * Drives each request a logged-in app makes through PillowHelper against the PillowStandIn that
 * PillowHost sets up. Every answer arrives through cb, and result(method) both waits for it and
 * checks that it belongs to the method asked, so calls and results must alternate one to one. Most
 * tests first show a call refused before connect() or login() and then accepted afterwards. They
 * read the pillow's public fields to see what actually reached the device.
 */
package com.renledex.pillowsdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.RealTimeData;
import com.renledex.pillowsdk.domain.Summary;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.RawDataProCallback;
import com.renledex.pillowsdk.interfs.RealtimeDataCallback;
import com.renledex.pillowsdk.interfs.UpgradeCallback;
import com.renledex.pillowsdk.stubs.PillowStandIn;
import com.renledex.pillowsdk.util.SleepUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.Test;

/** What a logged-in app asks of the pillow. */
public class PillowDeviceTest extends PillowHost {

    @Test
    public void logsInWithTheDeviceIdAndOut() throws Exception {
        helper.loginDevice(device(DEVICE_ID, ADDRESS), 7, cb);
        assertEquals(false, result(Method.LOGIN)); // not connected
        connect();
        // Connected and with the right id, login code 0 is still refused.
        helper.loginDevice(device(DEVICE_ID, ADDRESS), 0, cb);
        assertEquals(false, result(Method.LOGIN));
        helper.loginDevice(device(DEVICE_ID, ADDRESS), 7, cb);
        assertEquals(true, result(Method.LOGIN));
        helper.logout(cb);
        assertEquals(true, result(Method.LOGOUT));

        // An id the pillow does not know is refused. After the logout and this refused login, the
        // SDK reports itself disconnected.
        helper.loginDevice(device("ZZ-0000000000", ADDRESS), 7, cb);
        assertEquals(false, result(Method.LOGIN));
        assertEquals(PillowHelper.STATE_DISCONNECTED, helper.getConnectState());
    }

    @Test
    public void collectingFollowsStartAndStop() throws Exception {
        login();
        helper.getDeviceStatus(cb);
        // 0 before collecting and 1 after startCollect: the status follows the pillow's collecting
        // flag.
        assertEquals(0, result(Method.GET_DEVICE_STATUS));
        helper.startCollect(cb);
        assertEquals(true, result(Method.START_COLLECT));
        assertTrue(pillow.collecting);
        helper.getDeviceStatus(cb);
        assertEquals(1, result(Method.GET_DEVICE_STATUS));
        helper.stopCollect(cb);
        assertEquals(true, result(Method.STOP_COLLECT));
        assertFalse(pillow.collecting);
    }

    @Test
    public void realtimeDataArrivesUntilClosed() throws Exception {
        BlockingQueue<RealTimeData> live = new LinkedBlockingQueue<>();
        // Live samples arrive through handleRealtimeData. The open and close answers come through
        // onResult, which is forwarded to cb so that result() sees them.
        RealtimeDataCallback realtime = new RealtimeDataCallback() {
            public void handleRealtimeData(RealTimeData data) { live.add(data); }
            public void onResult(Method method, Object data) { cb.onResult(method, data); }
        };
        login();
        RealTimeData sent = new RealTimeData();
        sent.breathRate = 16;
        // 180 and 70000 exceed a byte and a short, and breathRaw is negative, so the round trip
        // checks both widths and signs: postRealtime sends heart rate in two bytes and the raw
        // fields in four.
        sent.heartRate = 180;
        sent.status = 4;
        sent.raw = 70000;
        sent.breathRaw = -3;
        sent.heartRaw = 512;
        sent.sleepFlag = 1;
        sent.wakeFlag = 0;
        assertFalse(pillow.postRealtime(sent)); // stream not open yet

        // Opening the stream sends a notice that sets the pillow's realtime flag. Only after that
        // do posts get through.
        helper.seeRealtimeData(realtime);
        assertEquals(true, result(Method.SEE_REALTIME_DATA));
        assertTrue(pillow.postRealtime(sent));
        RealTimeData got = live.poll(5, TimeUnit.SECONDS);
        assertEquals(16, got.breathRate);
        assertEquals(180, got.heartRate);
        assertEquals(4, got.status);
        assertEquals(70000, got.raw);
        assertEquals(-3, got.breathRaw);
        assertEquals(512, got.heartRaw);
        assertEquals(1, got.sleepFlag);
        assertEquals(0, got.wakeFlag);

        helper.closeRealtimeData(cb);
        assertEquals(true, result(Method.CLOSE_REALTIME_DATA));
        assertFalse(pillow.postRealtime(sent));
        // The refused post after closing delivered nothing, and no earlier sample is left over.
        assertTrue(live.isEmpty());
    }

    @Test
    public void rawDataRunsThroughTheNativeFilter() throws Exception {
        BlockingQueue<float[][]> filtered = new LinkedBlockingQueue<>();
        BlockingQueue<int[]> samples = new LinkedBlockingQueue<>();
        // proRawData receives the samples as posted, and handleRawData receives the rows from the
        // native filter.
        RawDataProCallback raw = new RawDataProCallback() {
            public void handleRawData(float[][] data) { filtered.add(data); }
            public void proRawData(int[] data) { samples.add(data); }
            public void onResult(Method method, Object data) { cb.onResult(method, data); }
        };
        login();
        assertFalse(pillow.postRaw(1000, 1000)); // stream not open yet
        helper.seeRawData(raw);
        assertEquals(true, result(Method.SEE_RAW_DATA));

        // 40000 is above 32767, so its arrival as 40000 shows the 16-bit samples are read
        // unsigned.
        assertTrue(pillow.postRaw(2000, 2000, 40000));
        assertArrayEquals(new int[] {2000, 2000, 40000}, samples.poll(5, TimeUnit.SECONDS));
        float[][] rows = filtered.poll(5, TimeUnit.SECONDS);
        assertEquals(3, rows.length);
        // a steady signal is all breath: no heart channel, no movement
        assertArrayEquals(new float[] {2000, 0, 0}, rows[1], 0.01f);
        assertEquals(3, rows[2].length);

        helper.closeRawData(cb);
        assertEquals(true, result(Method.CLOSE_RAW_DATA));
        assertFalse(pillow.postRaw(2000));
        assertTrue(samples.isEmpty() && filtered.isEmpty());
    }

    /**
     * The sample arrays cycle with different periods (9, 160, 8, 5), so a row taken from the wrong
     * index or the wrong field would not match.
     */
    private static PillowStandIn.Night night(int startTime, int records) {
        PillowStandIn.Night night = new PillowStandIn.Night();
        night.startTime = startTime;
        night.timeStep = 60;
        night.stopMode = 2;
        night.breathRate = new byte[records];
        night.heartRate = new short[records];
        night.status = new byte[records];
        night.statusValue = new byte[records];
        for (int i = 0; i < records; i++) {
            night.breathRate[i] = (byte) (12 + i % 9);
            night.heartRate[i] = (short) (50 + i % 160);
            night.status[i] = (byte) (i % 8);
            night.statusValue[i] = (byte) (i % 5);
        }
        return night;
    }

    @Test
    public void historySummaryAndDetailComeFromTheStoredNights() throws Exception {
        // 150 rows is more than the 64 one response carries, so the detail download has to page.
        PillowStandIn.Night first = night(1700000000, 150);
        pillow.nights.add(first);
        pillow.nights.add(night(1700090000, 10));
        pillow.nights.add(night(1800000000, 5)); // outside the range asked
        login();

        // The range includes both ends: the second night starts exactly at endTime and is still
        // returned.
        helper.queryHistorySummary(1700000000, 1700090000, cb);
        @SuppressWarnings("unchecked")
        List<Summary> summaries = (List<Summary>) result(Method.QUERY_HISTORY_SUMMARY);
        assertEquals(2, summaries.size());
        Summary summary = summaries.get(0);
        assertEquals(1700000000, summary.startTime);
        assertEquals(150, summary.recordCount);
        assertEquals(60, summary.timeStep);
        assertEquals(2, summary.stopMode);
        // The pillow's summaries fill no timezone, so this value must be set on the phone side
        // from SleepUtil.getTimeZone().
        assertEquals(SleepUtil.getTimeZone(), summary.timezone, 0f);
        assertEquals(1700090000, summaries.get(1).startTime);

        helper.queryHistoryDetail(summary, cb); // 150 rows: three round trips of at most 64
        // The pages are joined in order, 64 + 64 + 22 = 150 rows, and every array must equal the
        // stored night's.
        Detail detail = (Detail) result(Method.QUERY_HISTORY_DETAIL);
        assertArrayEquals(first.breathRate, detail.breathRate);
        assertArrayEquals(first.heartRate, detail.heartRate);
        assertArrayEquals(first.status, detail.status);
        assertArrayEquals(first.statusValue, detail.statusValue);
    }

    @Test
    public void versionBatteryAndIdComeFromThePillow() throws Exception {
        login();
        helper.getDeviceVersion(cb);
        // The pillow's version bytes are 1 and 2 and read back as "1.02", matching the upgrades
        // below where 1.05 becomes {1, 5}.
        assertEquals("1.02", result(Method.GET_DEVICE_VERSION));
        pillow.hwVersion = new byte[] {3, 4};
        // getHWVersion answers without a callback. It gives {3, 4}, not the {1, 2} fetched by
        // getDeviceVersion just before.
        assertArrayEquals(new int[] {3, 4}, helper.getHWVersion());
        pillow.battery = 57;
        helper.getDevicePower(cb);
        assertEquals(57, result(Method.GET_DEVICE_POWER));
        // The synchronous getDeviceId already holds the id here, before the callback form fetches
        // it.
        assertEquals(DEVICE_ID, helper.getDeviceId());
        helper.getDeviceId(cb);
        assertEquals(DEVICE_ID, result(Method.GET_DEVICE_ID));
    }

    @Test
    public void lowPowerIsBroadcastAndCleared() throws Exception {
        helper.closeLowPowerWarn(cb);
        assertEquals(false, result(Method.CLOSE_LOWPOWER_WARNING)); // not connected
        login();
        // The pillow's status report reaches the SDK, which sends exactly one app broadcast with
        // ACTION_LOW_POWER.
        pillow.postLowPower();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(PillowHelper.ACTION_LOW_POWER, sent.get(0).getAction());
        // Clearing sends a notice that resets the pillow's lowPower flag.
        helper.closeLowPowerWarn(cb);
        assertEquals(true, result(Method.CLOSE_LOWPOWER_WARNING));
        assertFalse(pillow.lowPower);
    }

    @Test
    public void autoStartAndAlarmAreHeldByThePillow() throws Exception {
        helper.setAutoStart((byte) 1, (byte) 22, (byte) 30, (byte) 0x7F, cb);
        assertEquals(false, result(Method.SET_AUTO_START)); // not connected
        login();
        // Enable, hour, minute and repeat mask reach the pillow as the four bytes checked below,
        // in that order.
        helper.setAutoStart((byte) 1, (byte) 22, (byte) 30, (byte) 0x7F, cb);
        assertEquals(true, result(Method.SET_AUTO_START));
        assertArrayEquals(new byte[] {1, 22, 30, 0x7F}, pillow.sleepRemind);
        // Six bytes are passed, but the pillow stores five: autoGet, autoMove, hour, minute and
        // week, here 1, 0, 6, 45, 0x1F. The leading 0 is not among them.
        helper.setAlarmTime((byte) 0, (byte) 1, (byte) 0, (byte) 6, (byte) 45, (byte) 0x1F, cb);
        assertEquals(true, result(Method.SET_ALARM_TIME));
        assertArrayEquals(new byte[] {1, 0, 6, 45, 0x1F}, pillow.alarm);
    }

    @Test
    public void firmwareIsSentInFramesAndChecked() throws Exception {
        // Bytes vary along the image, so a frame written at the wrong offset would change its
        // CRC32.
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        CRC32 crc = new CRC32();
        crc.update(image);
        List<Integer> progress = new ArrayList<>();
        UpgradeCallback upgrade = new UpgradeCallback() {
            public void onUpgrade(int process) { progress.add(process); }
            public void onResult(Method method, Object data) { cb.onResult(method, data); }
        };
        login();

        // Both failing attempts go through the synchronous form, which reports by its return
        // value. A missing file is refused first.
        assertFalse(helper.upgradeFirmware(1.05f, (int) crc.getValue(), 0, new File(file.getPath() + ".missing"), upgrade));
        // A CRC off by one is refused too. The version bytes are still {1, 2}, so no image was
        // taken.
        assertFalse(helper.upgradeFirmware(1.05f, (int) crc.getValue() + 1, 0, file, upgrade));
        assertArrayEquals(new byte[] {1, 2}, pillow.swVersion);

        progress.clear();
        // The threaded form answers through result(UPGRADE_FIRMWARE). A first frame of 512 bytes
        // gives 512 × 100 / 600 = 85.3, reported as 85.
        helper.upgradeFirmwareByThread(1.05f, (int) crc.getValue(), 0, file, upgrade);
        assertEquals(true, result(Method.UPGRADE_FIRMWARE));
        assertEquals(List.of(85, 100), progress); // 512 bytes, then the last 88
        assertArrayEquals(new byte[] {1, 5}, pillow.swVersion);
        // A second upgrade with the same image works without any reset, and 1.20 arrives as {1,
        // 20}.
        helper.upgradeFirmwareByThread(1.20f, (int) crc.getValue(), 0, file, upgrade);
        assertEquals(true, result(Method.UPGRADE_FIRMWARE));
        assertArrayEquals(new byte[] {1, 20}, pillow.swVersion);
    }
}
