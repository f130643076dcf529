/*
 * Runs one app session against the SDK from start to end under Robolectric. It turns on the
 * Bluetooth LE feature and builds a PillowStandIn that holds one generated night. It then drives
 * PillowHelper through scan, connect, login, device queries, history download, native sleep
 * analysis, logout and disconnect, and prints each answer. Every asynchronous SDK call reports
 * through the shared callback cb into answers, and answer() runs the main looper while it waits.
 * Each call must therefore be followed by its own answer() before the next call is made, because
 * the queue's order alone pairs an answer with its request.
 */
package com.renledex.pillowsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renledex.jni.SleepAnalysis_Out;
import com.renledex.jni.SleepHelperJni;
import com.renledex.pillowsdk.bluetooth.PillowHelper;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.Summary;
import com.renledex.pillowsdk.interfs.BleScanListener;
import com.renledex.pillowsdk.interfs.ResultCallback;
import com.renledex.pillowsdk.stubs.PillowStandIn;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A short example of an app's use of the SDK: mvn -B -Pexample test. Robolectric is the Android
 * host, and the stand-in pillow from stubs/ holds one stored night.
 */
@RunWith(RobolectricTestRunner.class)
public class PillowExample {
    /**
     * Results in arrival order; nothing tags them, so the FIFO order alone ties each answer to the
     * request made just before it.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    /**
     * Keeps only data and drops method. The one-element array lets a null data still arrive as an
     * answer, since LinkedBlockingQueue throws on a null element.
     */
    private final ResultCallback cb = (method, data) -> answers.add(new Object[] {data});

    /** The SDK's next answer; the app's main looper runs meanwhile. */
    private Object answer() throws InterruptedException {
        // Gives up after 1500 rounds of a 10 ms poll, so after about 15 seconds plus the time
        // spent running the looper.
        for (int i = 0; i < 1500; i++) {
            // Under Robolectric's paused main looper, tasks the SDK posts there run only when this
            // thread idles it, so it is run before each poll.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) return answer[0];
        }
        // Reached only when every poll came back empty.
        throw new IllegalStateException("no answer");
    }

    /** Last night from 23:00, a sample a minute for eight hours. */
    private static PillowStandIn.Night lastNight() {
        // Starts from now, steps back one calendar day, then pins the clock to 23:00:00. The
        // leftover milliseconds vanish in the division to seconds below.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        PillowStandIn.Night night = new PillowStandIn.Night();
        // Epoch seconds, narrowed to the int the Night field holds.
        night.startTime = (int) (start.getTimeInMillis() / 1000);
        // 480 samples at 60 s each give the eight hours from 23:00.
        night.timeStep = 60;
        night.breathRate = new byte[480];
        night.heartRate = new short[480];
        night.status = new byte[480];
        // statusValue is never written in the loop, so it stays all zero.
        night.statusValue = new byte[480];
        for (int i = 0; i < 480; i++) {
            // Breath rate cycles 14, 15, 16.
            night.breathRate[i] = (byte) (14 + i % 3);
            // Heart rate repeats a 90-sample pattern: 56 for the first 30 samples, 62 for the next
            // 40 and 69 for the last 20.
            night.heartRate[i] = (short) (62 + (i % 90 < 30 ? -6 : i % 90 < 70 ? 0 : 7));
            // The tests run in order. The value is 4 for the first 15 samples and wherever i % 90
            // is 45; otherwise 6 where i % 120 is 60; otherwise 5 for samples 200 to 202;
            // otherwise 0. So i = 135 gives 4 and i = 180 gives 6.
            night.status[i] = (byte) (i < 15 || i % 90 == 45 ? 4 : i % 120 == 60 ? 6 : i >= 200 && i < 203 ? 5 : 0);
        }
        return night;
    }

    @Test
    public void run() throws Exception {
        // The host's part: an application with Bluetooth LE, and a pillow in reach.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The pillow registers itself as the gatt connection target for this address, so
        // connDevice below reaches it.
        PillowStandIn pillow = new PillowStandIn(app, "ab1234567890", "AB-1234567890", "00:11:22:33:44:55");
        pillow.nights.add(lastNight());

        // The app's part.
        PillowHelper helper = PillowHelper.getInstance(app);
        // Bluetooth must be on before scanning: with it off, a scan finishes without reporting any
        // device.
        helper.openBluetooth();
        System.out.println("Bluetooth LE supported: " + helper.isSupportBle() + ", open: " + helper.isBluetoothOpen());

        // Carries devices from the scan listener to the wait below.
        BlockingQueue<BleDevice> found = new LinkedBlockingQueue<>();
        helper.scanBleDevice(new BleScanListener() {
            public void onBleScanStart() {}
            public void onBleScan(BleDevice device) { found.add(device); }
            public void onBleScanFinish() {}
        });
        // advertise() reaches only the scan callbacks registered at the moment it runs, so the
        // loop waits until the SDK's scan has registered before the pillow advertises.
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        while (shadowOf(bluetooth.getAdapter()).getLeScanCallbacks().isEmpty()) Thread.sleep(10);
        pillow.advertise();
        // Waits up to five seconds. On timeout device is null, and connDevice then answers false.
        BleDevice device = found.poll(5, TimeUnit.SECONDS);
        helper.stopScan();
        System.out.println("Found: " + device);

        // Each call below is followed at once by its answer, which keeps the answers queue in step
        // with the requests.
        helper.connDevice(device, cb);
        System.out.println("Connected: " + answer());
        // Login code 1. Code 0 is refused even when connected.
        helper.loginDevice(device, 1, cb);
        System.out.println("Logged in: " + answer());
        helper.getDeviceId(cb);
        System.out.println("Device id: " + answer());
        helper.getDeviceVersion(cb);
        System.out.println("Firmware version: " + answer());
        helper.getDevicePower(cb);
        System.out.println("Battery: " + answer() + "%");

        int now = (int) (System.currentTimeMillis() / 1000);
        // Asks for nights starting in the last 2 × 86400 seconds, both ends included. Yesterday's
        // 23:00 start always lies between 1 and 48 hours before now, so lastNight is returned.
        helper.queryHistorySummary(now - 2 * 86400, now, cb);
        @SuppressWarnings("unchecked")
        List<Summary> summaries = (List<Summary>) answer();
        // Only one night is stored, so the first summary is that night.
        Summary summary = summaries.get(0);
        System.out.println("Nights: " + summaries.size() + "; first from " + summary.startTime + ", "
                + summary.recordCount + " samples every " + summary.timeStep + " s");
        // The summary carries the start time and record count the detail download needs.
        helper.queryHistoryDetail(summary, cb);
        Detail detail = (Detail) answer();
        System.out.println("Detail: " + detail.heartRate.length + " heart rates, first " + detail.heartRate[0]
                + ", breath rate " + detail.breathRate[0]);

        // Passes the summary's start time, its float timezone cut to an int (so 5.5 would become
        // 5), the record count and the four downloaded arrays.
        SleepAnalysis_Out sleep = SleepHelperJni.analysis(summary.startTime, (int) summary.timezone, 1, 0,
                summary.recordCount, detail.breathRate, detail.heartRate, detail.status, detail.statusValue);
        System.out.println("Sleep on " + sleep.dataDate + ": heart " + sleep.MdAverHeartRate + ", breath "
                + sleep.MdAverBreathRate + ", deep " + sleep.MdDeepAllTime + " min, light " + sleep.MdLightAllTime
                + " min, REM " + sleep.MdRemAllTime + " min, awake " + sleep.MdWakeAllTime + " min, turned over "
                + sleep.MdTurnOverCnt + " times, left bed " + sleep.MdLeaveBedCnt + " times, score " + sleep.sleepScore);

        helper.logout(cb);
        System.out.println("Logged out: " + answer());
        // disconnect takes no callback, so the state is read directly afterwards.
        helper.disconnect();
        System.out.println("Connection state: " + helper.getConnectState());
    }
}
