/*
 * Static helpers that give the current UTC offset in hours and pull one field, such as the device
 * name, out of BLE advertising data by type.
 */
package com.renledex.pillowsdk.util;

import java.util.Calendar;
import java.util.TimeZone;

public class SleepUtil {

    public static float getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        // Raw offset plus the calendar's current daylight-saving offset, in milliseconds; float
        // division then gives hours, e.g. 19800000 ms becomes 5.5.
        float offset = tz.getRawOffset() + calendar.get(Calendar.DST_OFFSET);
        float result = offset / 1000 / 60 / 60;
        result = (int) (result * 100f) / 100f;
        return result;
    }

    public static boolean checkPillow(String deviceName) {
        return true;
    }

    /**
     * 根据类型从广播数据中解析 BLE 设备名称
     *
     * @param type 广播数据类型
     */
    public static String getBleDeviceName(int type, byte[] data) {

        byte[] name = null;
        int index = 0;
        int len = 0;
        int tp = 0;

        // Walks length-prefixed structures (length byte, type byte, length minus one data bytes);
        // e.g. {5, 9, 'A', 'B', 'C', 'D'} with type 9 yields "ABCD".
        while (index + 1 < data.length) {
            len = data[index] & 0xFF;
            tp = data[index + 1] & 0xFF;

            // A zero length or a structure ending past byte 31 stops the walk, and the method
            // returns null if no type matched.
            if ((index + len + 1) > 31 || len == 0) {
                break;
            }

            if (type == tp) {
                name = new byte[len - 1];

                for (int i = 0; i < len - 1; i++)
                    name[i] = data[index + 2 + i];
                break;
            }

            index += len + 1;
        }

        if (name != null)
            return new String(name);
        else
            return null;
    }
}
