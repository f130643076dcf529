/*
 * Shared SDK constants: config file name, version string, the pillow device type and byte codes
 * for sleep status.
 */
package com.renledex.pillowsdk;

public class Constants {

    public static final String CONFIG_FILENAME = "pillowSdkConfig";

    public static final String SDK_VERSION    = "1.0.0";

    public static final short DEVICE_TYPE_PILLOW = 0x03;         // 枕头设备类型

    public static class SleepStatusType {
        /**
         * Written as a byte, 0xFF is stored as -1, so compare it against byte values, not against
         * int 255.
         */
        public static final byte SLEEP_INVALID = (byte) 0xFF;// 无效

        public static final byte SLEEP_OK = 0x00;            // 正常

        public static final byte SLEEP_INIT = 0x01;          // 初始化

        public static final byte SLEEP_B_STOP = 0x02;        // 呼吸暂停

        public static final byte SLEEP_H_STOP = 0x03;        // 心率暂停

        public static final byte SLEEP_BODYMOVE = 0x04;      // 体动

        public static final byte SLEEP_LEAVE = 0x05;         // 离床

        public static final byte SLEEP_TURN_OVER = 0x06;     // 翻身

        public static final byte SLEEP_BODYMOVE_TEMP = 0x07; // 体动
    }
}
