package com.renledex.pillowsdk.interfs;

/**
 * Tags each ResultCallback.onResult call with the request it answers. Reordering constants changes
 * their ordinal() values.
 */
public enum Method {
    CONNECT_DEVICE,              // 连接Pillow
    LOGIN,                       //登陆操作
    LOGOUT,                      //退出操作
    GET_DEVICE_VERSION,          //查看枕头固件版本信息
    GET_DEVICE_STATUS,           //查看枕头当前状态
    START_COLLECT,               //开始采集
    STOP_COLLECT,                //停止采集
    SEE_REALTIME_DATA,           //实时查看
    CLOSE_REALTIME_DATA,         //关闭实时查看
    SEE_RAW_DATA,
    CLOSE_RAW_DATA,
    QUERY_HISTORY_SUMMARY,       //获取概要
    QUERY_HISTORY_DETAIL,        //获取详情
    GET_DEVICE_POWER,            //获取电量
    CLOSE_LOWPOWER_WARNING,      //关闭低电量报警
    SET_AUTO_START,              //设置开启自动采集
    SET_ALARM_TIME,              //设置闹钟时间
    GET_DEVICE_ID,               //获取设备ID
    UPGRADE_FIRMWARE;            //固件升级
}
