package com.priderex.caesar.sdk.machine;

/**
 * Raw event data held as JSON array strings, which LoadPmml parses.
 */
public class Result {
    //事件信息
    public String inputInfo;//输入
    public String touchInfo;//触屏
    public String acceleInfo;//加速度
    public String gravityInfo;//作用力
    public String gyro;
    public String magn;
    public String orie;

    //评分 风险等级
    public String res;
}
