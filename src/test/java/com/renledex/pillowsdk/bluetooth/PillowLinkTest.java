/*
 * Covers how PillowHelper reaches a pillow: whether Bluetooth LE is supported and on, scanning
 * with its start, found and finish events, connecting to a given device or to the first one a scan
 * finds, the connect timeout, and the link dropped from either side. scanListener writes each
 * event as a string into scanEvents, so the order of events can be asserted. Connect answers go
 * through PillowHost's cb and result().
 */
package com.renledex.pillowsdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.BleScanListener;
import com.renledex.pillowsdk.interfs.BleStateChangedListener;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.stubs.PillowStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Bluetooth readiness, scan, connect, scan and connect, disconnect. */
public class PillowLinkTest extends PillowHost {
    /**
     * Events as strings: "start", "finish", or name@address for each pillow found.
     */
    private final BlockingQueue<String> scanEvents = new LinkedBlockingQueue<>();
    private final BleScanListener scanListener = new BleScanListener() {
        public void onBleScanStart() { scanEvents.add("start"); }
        public void onBleScan(BleDevice device) { scanEvents.add(device.deviceName + "@" + device.address); }
        public void onBleScanFinish() { scanEvents.add("finish"); }
    };

    private String nextScanEvent() throws InterruptedException {
        // Gives null after five seconds without an event, which then fails the equality check.
        return scanEvents.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void bluetoothReadinessComesFromTheHost() {
        assertTrue(helper.isSupportBle());
        // The answer changes when the feature is turned off after the helper was made, so the
        // feature is read at each call.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(helper.isSupportBle());

        // Bluetooth is off in this host until openBluetooth.
        assertFalse(helper.isBluetoothOpen());
        helper.openBluetooth();
        assertTrue(helper.isBluetoothOpen());
    }

    @Test
    public void scanReportsEachPillowThenFinishes() throws Exception {
        helper.scanBleDevice(scanListener);
        assertEquals("finish", nextScanEvent()); // Bluetooth off

        helper.openBluetooth();
        // A second pillow at another address; both advertise to the same scan.
        PillowStandIn second = new PillowStandIn(app, "cd0987654321", "CD-0987654321", "00:11:22:33:44:66");
        helper.scanBleDevice(scanListener);
        assertEquals("start", nextScanEvent());
        // Without this wait, advertise() could run before the SDK's callback is registered and
        // reach no one.
        awaitScan();
        pillow.advertise();
        second.advertise();
        // Devices are reported in advertise order, each once.
        assertEquals("AB-1234567890@" + ADDRESS, nextScanEvent());
        assertEquals("CD-0987654321@00:11:22:33:44:66", nextScanEvent());
        // Five seconds of main-looper time fire the SDK's scan stop timer, which ends the scan
        // with finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("finish", nextScanEvent());

        helper.scanBleDevice(scanListener);
        assertEquals("start", nextScanEvent());
        // stopScan ends a running scan with finish.
        helper.stopScan();
        assertEquals("finish", nextScanEvent());
    }

    @Test
    public void connectsAfterServiceDiscovery() throws Exception {
        List<Integer> states = new ArrayList<>();
        // Records each state change in order.
        BleStateChangedListener listener = states::add;
        helper.addBleStateChangedListener(listener);

        helper.connDevice(device(DEVICE_ID, ADDRESS), cb);
        assertEquals(false, result(Method.CONNECT_DEVICE)); // Bluetooth off
        helper.openBluetooth();
        helper.connDevice(null, cb);
        assertEquals(false, result(Method.CONNECT_DEVICE));

        connect();
        assertEquals(PillowHelper.STATE_CONNECTED, helper.getConnectState());
        // Exactly CONNECTING then CONNECTED: the refused attempts above reported no state.
        assertEquals(List.of(PillowHelper.STATE_CONNECTING, PillowHelper.STATE_CONNECTED), states);

        // Removed before disconnect, so states must stay at two entries for the rest of the test.
        helper.removeBleStateChangedListener(listener);
        helper.disconnect();
        helper.connDevice(device(DEVICE_ID, "00:11:22:33:44:77"), cb); // nothing answers there
        // Taken while the SDK still holds the pending gatt, so it can be checked as closed later.
        BluetoothGatt pending = gatt();
        // Twelve seconds of main-looper time let the SDK's connect timeout fire, which answers
        // false and closes that gatt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(false, result(Method.CONNECT_DEVICE));
        assertEquals(2, states.size());
        assertEquals(PillowHelper.STATE_DISCONNECTED, helper.getConnectState());
        assertTrue(shadowOf(pending).isClosed());
        connect(); // not refused as still connecting
    }

    @Test
    public void connectsToTheFirstPillowFound() throws Exception {
        helper.openBluetooth();
        // With only a callback, connDevice scans and connects to the first pillow found.
        helper.connDevice(cb);
        awaitScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // no pillow advertises
        // The scan ended with no pillow found, so the connect answers false.
        assertEquals(false, result(Method.CONNECT_DEVICE));

        helper.connDevice(cb);
        awaitScan();
        pillow.advertise();
        assertEquals(true, result(Method.CONNECT_DEVICE));
        assertEquals(PillowHelper.STATE_CONNECTED, helper.getConnectState());
    }

    @Test
    public void disconnectEndsTheJobs() throws Exception {
        connect();
        BluetoothGatt dropped = gatt();
        shadowOf(dropped).notifyDisconnection(ADDRESS); // the pillow ends the link
        // A link dropped by the pillow sets the state and closes the SDK's gatt without any call
        // from the app.
        assertEquals(PillowHelper.STATE_DISCONNECTED, helper.getConnectState());
        assertTrue(shadowOf(dropped).isClosed());

        connect();
        helper.disconnect();
        assertEquals(PillowHelper.STATE_DISCONNECTED, helper.getConnectState());

        // After disconnect, each request answers with its failure value: -1 for status and power,
        // false for collect and null for the version. getDeviceId is null too.
        helper.getDeviceStatus(cb);
        assertEquals(-1, result(Method.GET_DEVICE_STATUS));
        helper.getDevicePower(cb);
        assertEquals(-1, result(Method.GET_DEVICE_POWER));
        helper.startCollect(cb);
        assertEquals(false, result(Method.START_COLLECT));
        helper.getDeviceVersion(cb);
        assertNull(result(Method.GET_DEVICE_VERSION));
        assertNull(helper.getDeviceId());
    }
}
