/*
 * Stand-in for the pillow device. No pillow can be had here, so this class plays the device's side
 * of the Bluetooth LE link with Robolectric's Bluetooth shadows: it advertises its name to the LE
 * scan callbacks, answers connectGatt for its address with the pillow's services, joins what the
 * SDK writes into packets and answers them, and posts live data, raw samples and status reports
 * when its caller asks. It is not the device's firmware, only a plain stand-in that lets the SDK's
 * code run.
 */
package com.renledex.pillowsdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renledex.pillowsdk.bluetooth.DataPacket;
import com.renledex.pillowsdk.bluetooth.DataPacket.BasePacket;
import com.renledex.pillowsdk.bluetooth.DataPacket.DeviceStatus;
import com.renledex.pillowsdk.bluetooth.DataPacket.DeviceStatus.DeviceStatusItem;
import com.renledex.pillowsdk.bluetooth.DataPacket.DeviceStatusType;
import com.renledex.pillowsdk.bluetooth.DataPacket.ErrType;
import com.renledex.pillowsdk.bluetooth.DataPacket.HistoryQuery;
import com.renledex.pillowsdk.bluetooth.DataPacket.HistorySummary;
import com.renledex.pillowsdk.bluetooth.DataPacket.MonitorType;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgDeviceStatusReport;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgHistoryDownRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgHistoryQueryRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgLoginRequest;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgNoticeReport;
import com.renledex.pillowsdk.bluetooth.DataPacket.MsgRealUpReport;
import com.renledex.pillowsdk.bluetooth.DataPacket.NoticeType;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketBody;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketHead;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketMsgType;
import com.renledex.pillowsdk.bluetooth.DataPacket.PacketType;
import com.renledex.pillowsdk.bluetooth.DataPacket.StructureDesc;
import com.renledex.pillowsdk.bluetooth.DataPacket.StructureDesc.FieldDesc;
import com.renledex.pillowsdk.bluetooth.DataPacket.UpdateMsgType;
import com.renledex.pillowsdk.domain.RealTimeData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays the pillow's end of a Bluetooth LE link on Robolectric's shadows: the constructor hooks
 * connectGatt for its address, and connect offers the write and notify services and puts Link
 * between the Android stack and the SDK's gatt callback. Chunks the SDK writes gather in incoming
 * until the length in the packet head is reached. Each whole packet is checked, and notices or
 * requests are answered through send, which notifies nothing until the SDK has enabled the notify
 * descriptor. Notices turn the realtime and raw streams on or off, which postRealtime and postRaw
 * need, while the public fields hold device state for the caller to set and read.
 */
public class PillowStandIn {
    public static final UUID WRITE_SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The most history rows one response carries. */
    public static final int MAX_ROWS = 64;

    /** One stored night: a sample every timeStep seconds from startTime. */
    public static class Night {
        public int startTime;
        public short timeStep;
        public byte stopMode;
        public byte[] breathRate;
        public short[] heartRate;
        public byte[] status;
        public byte[] statusValue;
    }

    public final String name;
    public final String deviceId;
    public final String address;
    public volatile byte[] hwVersion = {1, 2};
    public volatile byte[] swVersion = {1, 2};
    public volatile int battery = 80;
    public volatile boolean collecting;
    public volatile boolean lowPower;
    public final List<Night> nights = new ArrayList<>();
    /** enable, hour, minute, repeat as last set; null until set. */
    public volatile byte[] sleepRemind;
    /** autoGet, autoMove, hour, minute, week as last set; null until set. */
    public volatile byte[] alarm;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic notifier;
    private volatile boolean notifying;
    private volatile boolean realtimeOn;
    private volatile boolean rawOn;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private byte postSequence;
    private int rawIndex;

    // Firmware image being received, from the upgrade summary on.
    private byte[] image;
    private int imageCrc;
    private byte[] imageVersion;

    public PillowStandIn(Context context, String name, String deviceId, String address) {
        this.name = name;
        this.deviceId = deviceId;
        this.address = address;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /** Hands each LE scan callback registered now this pillow and its scan record. */
    public void advertise() {
        byte[] record = new byte[31];
        byte[] n = name.getBytes();
        ByteBuffer.wrap(record).put(new byte[] {2, 0x01, 0x06, (byte) (n.length + 1), (byte) 0xFF}).put(n);
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Each call reports the same signal strength of -60, unlike a real radio, where the
            // value reported varies from one scan result to the next.
            cb.onLeScan(device, -60, record);
        }
    }

    private void connect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService write = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notify = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notify.addCharacteristic(n);
        shadow.addDiscoverableService(write);
        shadow.addDiscoverableService(notify);
        shadow.allowCharacteristicNotification(n);
        synchronized (this) {
            gatt = newGatt;
            sdk = shadow.getGattCallback();
            notifier = n;
            notifying = false;
            incoming.reset();
        }
        shadow.setGattCallback(new Link(sdk));
        // Reported once connectGatt has returned and the SDK holds the gatt.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** The device's end of the link: sees the SDK's writes and passes the rest on to the SDK. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback sdk;

        /**
         * Callbacks not overridden here, such as onMtuChanged, onCharacteristicRead or
         * onDescriptorRead, fall to BluetoothGattCallback's empty defaults and so never reach the
         * SDK, whereas Android hands each of them to the app's own callback.
         */
        Link(BluetoothGattCallback sdk) {
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (NOTIFY_DESCRIPTOR.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            sdk.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (WRITE_CHARACTERISTIC.equals(c.getUuid())) {
                receive(c.getValue());
            }
        }
    }

    private void receive(byte[] chunk) {
        byte[] packet;
        synchronized (incoming) {
            incoming.write(chunk, 0, chunk.length);
            byte[] all = incoming.toByteArray();
            if (all.length < PacketHead.SIZE) return;
            int length = ByteBuffer.wrap(all).getShort(2) & 0xFFFF;
            if (all.length < length) return;
            packet = Arrays.copyOf(all, length);
            incoming.reset();
            incoming.write(all, length, all.length - length);
        }
        ByteBuffer in = ByteBuffer.wrap(packet);
        PacketHead head = new PacketHead();
        if (!head.parse(Arrays.copyOf(packet, PacketHead.SIZE)) || !DataPacket.check(in)) return;
        in.position(PacketHead.SIZE);
        byte type = in.get();
        short sequence = in.getShort();
        in.limit(packet.length - 4);
        ByteBuffer out = ByteBuffer.allocate(1024);
        if (head.type == PacketType.FA_POST && type == PacketMsgType.MSG_NOTICE) {
            notice(in);
            send(PacketType.FA_ACK, head.senquence, new PacketBody(type, sequence, bytes(out.put(ErrType.MSG_ERROR_OK))));
        } else if (head.type == PacketType.FA_REQUEST && answer(type, in, out)) {
            send(PacketType.FA_RESPONSE, head.senquence, new PacketBody(type, sequence, bytes(out)));
        }
    }

    private void notice(ByteBuffer in) {
        MsgNoticeReport notice = new MsgNoticeReport();
        notice.parseBuffer(in);
        for (MsgNoticeReport.NoticeItem item : notice.items) {
            switch (item.type) {
            case NoticeType.NOTICE_GEBIN_REAL: realtimeOn = true; break;
            case NoticeType.NOTICE_END_REAL: realtimeOn = false; break;
            case NoticeType.NOTICE_GEBIN_REAL_RAW: rawOn = true; break;
            case NoticeType.NOTICE_END_REAL_RAW: rawOn = false; break;
            case NoticeType.NOTICE_CLEAR_STATUS: lowPower = false; break;
            default: break;
            }
        }
    }

    /** Writes the response payload for a request into out; false when the request is not one it serves. */
    private boolean answer(byte type, ByteBuffer in, ByteBuffer out) {
        int now = (int) (System.currentTimeMillis() / 1000);
        switch (type) {
        case PacketMsgType.MSG_LOGIN: {
            MsgLoginRequest login = new MsgLoginRequest();
            login.parseBuffer(in);
            if (deviceId.equals(new String(login.deviceId))) out.put(ErrType.MSG_ERROR_OK).putInt(now);
            else out.put(ErrType.MSG_ERROR_DEVICEID);
            return true;
        }
        case PacketMsgType.MSG_LOGOUT:
            out.put(ErrType.MSG_ERROR_OK).putInt(now);
            return true;
        case PacketMsgType.MSG_HISTORY_DATA_QUERY: {
            MsgHistoryQueryRequest request = new MsgHistoryQueryRequest();
            request.parseBuffer(in);
            HistoryQuery range = (HistoryQuery) request.queryMsg;
            List<HistorySummary> found = new ArrayList<>();
            for (Night night : nights) {
                if (night.startTime >= range.startTime && night.startTime <= range.endTime) {
                    HistorySummary summary = new HistorySummary();
                    summary.startTime = night.startTime;
                    summary.timeStep = night.timeStep;
                    summary.recordCount = night.breathRate.length;
                    summary.stopMode = night.stopMode;
                    found.add(summary);
                }
            }
            out.put(ErrType.MSG_ERROR_OK).put(request.type).putShort((short) found.size());
            for (HistorySummary summary : found) summary.fillBuffer(out);
            return true;
        }
        case PacketMsgType.MSG_HISTORY_DATA_DOWN:
            historyDown(in, out);
            return true;
        case PacketMsgType.MSG_DEVICE_VERSION:
            out.put(ErrType.MSG_ERROR_OK).put(hwVersion).put(swVersion);
            return true;
        case PacketMsgType.MSG_UPDATE_UP:
            upgrade(in, out);
            return true;
        case PacketMsgType.MSG_DEVICE_SET_SAMPLING:
            in.getInt();
            collecting = in.get() == DataPacket.SamplingStatusType.SAMPLING_ING;
            out.put(ErrType.MSG_ERROR_OK);
            return true;
        case PacketMsgType.MSG_DEVICE_GET_SAMPLING:
            out.put(ErrType.MSG_ERROR_OK).put(collecting ? DataPacket.SamplingStatusType.SAMPLING_ING
                    : DataPacket.SamplingStatusType.SAMPLING_NONE);
            return true;
        case PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO:
            // result, four bytes and an int the SDK skips, then the 13-byte device id
            out.put(ErrType.MSG_ERROR_OK).put(new byte[4]).putInt(0).put(Arrays.copyOf(deviceId.getBytes(), 13));
            return true;
        case PacketMsgType.MSG_DEVICE_GET_POWER_STATUS:
            out.put(ErrType.MSG_ERROR_OK).put((byte) 0).put((byte) battery);
            return true;
        case PacketMsgType.MSG_SET_SLEEP_REMIND:
            sleepRemind = remaining(in);
            out.put(ErrType.MSG_ERROR_OK);
            return true;
        case PacketMsgType.MSG_SET_ALARM:
            alarm = remaining(in);
            out.put(ErrType.MSG_ERROR_OK);
            return true;
        default:
            return false;
        }
    }

    private void historyDown(ByteBuffer in, ByteBuffer out) {
        MsgHistoryDownRequest request = new MsgHistoryDownRequest();
        request.parseBuffer(in);
        Night night = null;
        for (Night n : nights) {
            if (n.startTime == request.startTime) night = n;
        }
        if (night == null || request.startIndex < 0 || request.startIndex >= night.breathRate.length) {
            out.put(ErrType.MSG_ERROR_PARAMETER);
            return;
        }
        int rows = Math.min(MAX_ROWS, Math.min(request.count & 0xFFFF, night.breathRate.length - request.startIndex));
        out.put(ErrType.MSG_ERROR_OK).putInt(night.startTime).putInt(request.startIndex).putShort((short) rows);
        request.desc.fillBuffer(out);
        for (int i = request.startIndex; i < request.startIndex + rows; i++) {
            for (FieldDesc field : request.desc.descs) {
                int value = 0;
                switch (field.type) {
                case MonitorType.MONITOR_DESC_BR: value = night.breathRate[i]; break;
                case MonitorType.MONITOR_DESC_HR: value = night.heartRate[i]; break;
                case MonitorType.MONITOR_DESC_BR_HR_STATUS: value = night.status[i]; break;
                case MonitorType.MONITOR_DESC_STATUS_VALUE: value = night.statusValue[i]; break;
                default: break;
                }
                put(out, field.len, value);
            }
        }
    }

    private void upgrade(ByteBuffer in, ByteBuffer out) {
        byte type = in.get();
        if (type == UpdateMsgType.U_UP_SUMMARY) {
            in.getShort(); // hardware version
            imageVersion = new byte[] {in.get(), in.get()};
            image = new byte[in.getInt()];
            in.getInt(); // description CRC32
            imageCrc = in.getInt();
            out.put(ErrType.MSG_ERROR_OK).putShort((short) 1);
            return;
        }
        int start = in.getInt();
        int count = in.getShort() & 0xFFFF;
        if (type != UpdateMsgType.U_UP_DETAIL || image == null || start + count > image.length || count != in.remaining()) {
            out.put(ErrType.MSG_ERROR_INVALID_DATA);
            return;
        }
        in.get(image, start, count);
        if (start + count == image.length) {
            CRC32 crc = new CRC32();
            crc.update(image);
            if ((int) crc.getValue() != imageCrc) {
                out.put(ErrType.MSG_ERROR_UPDATE_CHECK);
                return;
            }
            swVersion = imageVersion;
        }
        out.put(ErrType.MSG_ERROR_OK).putShort((short) count);
    }

    /** Posts a realtime report of one sample, while the realtime stream is on. */
    public boolean postRealtime(RealTimeData data) {
        if (!realtimeOn) return false;
        MsgRealUpReport report = new MsgRealUpReport();
        report.time = (int) (System.currentTimeMillis() / 1000);
        report.count = 1;
        report.desc = new StructureDesc(new FieldDesc[] {
                new FieldDesc(MonitorType.MONITOR_DESC_BR, (byte) 2),
                new FieldDesc(MonitorType.MONITOR_DESC_HR, (byte) 2),
                new FieldDesc(MonitorType.MONITOR_DESC_BR_HR_STATUS, (byte) 1),
                new FieldDesc(MonitorType.MONITOR_DESC_RAW, (byte) 4),
                new FieldDesc(MonitorType.MONITOR_DESC_BREATH_RAW, (byte) 4),
                new FieldDesc(MonitorType.MONITOR_DESC_HEART_RAW, (byte) 4),
                new FieldDesc(MonitorType.MONITOR_DESC_SLEEP, (byte) 1),
                new FieldDesc(MonitorType.MONITOR_DESC_WAKE, (byte) 1) });
        report.values = new int[][] {{data.breathRate, data.heartRate, data.status, data.raw, data.breathRaw,
                data.heartRaw, data.sleepFlag, data.wakeFlag}};
        return post(PacketMsgType.MSG_REALTIME_DATA_UP, report);
    }

    /** Posts raw samples (unsigned 16-bit), while the raw stream is on. */
    public boolean postRaw(int... samples) {
        if (!rawOn) return false;
        ByteBuffer out = ByteBuffer.allocate(8 + samples.length * 2);
        out.putInt(rawIndex).putShort((short) 0).putShort((short) samples.length);
        rawIndex += samples.length;
        for (int sample : samples) out.putShort((short) sample);
        return post(PacketMsgType.MSG_RAWDATA_POST, bytes(out));
    }

    /** Enters the low-power state and posts a device status report saying so. */
    public boolean postLowPower() {
        lowPower = true;
        DeviceStatus status = new DeviceStatus(new DeviceStatusItem[] {
                new DeviceStatusItem(DeviceStatusType.DEV_LOW_POWER, (byte) 1) });
        return post(PacketMsgType.MSG_DEVICE_STATUS, new MsgDeviceStatusReport(status));
    }

    private boolean post(byte type, BasePacket content) {
        byte sequence;
        synchronized (this) {
            sequence = postSequence++;
        }
        return send(PacketType.FA_POST, sequence, new PacketBody(type, sequence, content));
    }

    /** Frames one packet and notifies it to the SDK in pieces of at most 20 bytes, one packet at a time. */
    private synchronized boolean send(byte headType, byte headSequence, PacketBody body) {
        if (!notifying || sdk == null) return false;
        DataPacket pack = new DataPacket();
        pack.msg = body;
        pack.fill(headType, headSequence);
        byte[] wire = Arrays.copyOf(pack.buffer.array(), pack.buffer.limit());
        for (int offset = 0; offset < wire.length; offset += DataPacket.MAX_WRITE_SIZE) {
            byte[] piece = Arrays.copyOfRange(wire, offset, Math.min(wire.length, offset + DataPacket.MAX_WRITE_SIZE));
            notifier.setValue(piece);
            sdk.onCharacteristicChanged(gatt, notifier, piece);
        }
        return true;
    }

    private static void put(ByteBuffer out, int len, int value) {
        switch (len) {
        case 1: out.put((byte) value); break;
        case 2: out.putShort((short) value); break;
        case 4: out.putInt(value); break;
        default: break;
        }
    }

    private static byte[] remaining(ByteBuffer in) {
        byte[] data = new byte[in.remaining()];
        in.get(data);
        return data;
    }

    /** A payload already laid out in bytes. */
    private static BasePacket bytes(ByteBuffer laidOut) {
        byte[] data = Arrays.copyOf(laidOut.array(), laidOut.position());
        return new BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buffer) {
                return buffer.put(data);
            }
        };
    }
}
