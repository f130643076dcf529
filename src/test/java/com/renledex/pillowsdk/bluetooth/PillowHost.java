/*
 * Gives each SDK test a fresh Robolectric application with the Bluetooth LE feature on, a new
 * PillowHelper and one PillowStandIn at ADDRESS. It also supplies helpers to connect, log in,
 * reach into the helper's gatt and wait for results. All asynchronous answers go through cb into
 * results, and result() pairs the next one with the method expected, so a subclass must take each
 * answer before making the next call. login() builds on connect(), and connect() turns Bluetooth
 * on first.
 */
package com.renledex.pillowsdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;
import com.renledex.pillowsdk.stubs.PillowStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the SDK's tests: an application with Bluetooth LE and one stand-in pillow. */
@RunWith(RobolectricTestRunner.class)
public abstract class PillowHost {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String DEVICE_ID = "AB-1234567890";

    protected Application app;
    protected PillowHelper helper;
    protected PillowStandIn pillow;
    /**
     * Each entry is {method, data}. The array lets a null data through, since LinkedBlockingQueue
     * refuses null elements.
     */
    protected final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    protected final ResultCallback cb = (method, data) -> results.add(new Object[] {method, data});

    @Before
    public void startHost() throws Exception {
        // PillowHelper keeps the first Context for the process; each test has a new Application.
        Field instance = PillowHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes getInstance below build a helper around this test's
        // application.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        helper = PillowHelper.getInstance(app);
        // Made after the helper. It registers itself for ADDRESS on this application's Bluetooth
        // adapter.
        pillow = new PillowStandIn(app, "ab1234567890", DEVICE_ID, ADDRESS);
    }

    protected static BleDevice device(String deviceId, String address) {
        BleDevice device = new BleDevice();
        device.deviceId = deviceId;
        // The name is the id as well; the other BleDevice fields keep their defaults.
        device.deviceName = deviceId;
        device.address = address;
        return device;
    }

    /** The gatt the SDK holds now. */
    protected BluetoothGatt gatt() throws ReflectiveOperationException {
        // Reads the private mBluetoothGatt by reflection, so renaming that field breaks these
        // tests.
        Field field = PillowHelper.class.getDeclaredField("mBluetoothGatt");
        field.setAccessible(true);
        return (BluetoothGatt) field.get(helper);
    }

    /** The next result, which must answer method; the main looper runs while it waits. */
    protected Object result(Method method) throws InterruptedException {
        // A 15-second limit; the main looper is idled every round so that SDK callbacks posted to
        // it can run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                // A result for another method fails here, which catches a stray or out-of-order
                // callback.
                assertEquals(method, result[0]);
                return result[1];
            }
        }
        throw new AssertionError("no result for " + method);
    }

    /** Waits until the SDK's scan has registered its callback (and set its stop timer). */
    protected void awaitScan() throws InterruptedException {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        long end = System.currentTimeMillis() + 5000;
        // advertise() reaches only callbacks registered at that moment, and registration can come
        // after scanBleDevice returns, so this polls every 10 ms for up to five seconds.
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no scan started");
            Thread.sleep(10);
        }
    }

    protected void connect() throws InterruptedException {
        helper.openBluetooth();
        // With Bluetooth off, connDevice answers false, so openBluetooth must come first.
        helper.connDevice(device(DEVICE_ID, ADDRESS), cb);
        assertEquals(true, result(Method.CONNECT_DEVICE));
    }

    protected void login() throws InterruptedException {
        connect();
        // Code 7 with the pillow's own id; code 0 or an unknown id is refused.
        helper.loginDevice(device(DEVICE_ID, ADDRESS), 7, cb);
        assertEquals(true, result(Method.LOGIN));
    }
}
