package com.landicorp.robert.comm.adapter;

public class AudioMHCommAdapter$MHCommTestParam {
    public static final int PARAM_1_OUTPUT_VOLTAGE = 0;
    public static final int PARAM_1_RECV_BAUDRATE = 3675;
    public static final int PARAM_1_SEND_BAUDRATE = 3675;
    public static final float PARAM_1_SEND_VOLUME = 1.0f;
    public static final int PARAM_2_OUTPUT_VOLTAGE = 1;
    public static final int PARAM_2_RECV_BAUDRATE = 2500;
    public static final int PARAM_2_SEND_BAUDRATE = 2500;
    public static final float PARAM_2_SEND_VOLUME = 0.4f;
    public static final int PARAM_3_OUTPUT_VOLTAGE = 2;
    public static final int PARAM_3_RECV_BAUDRATE = 1800;
    public static final int PARAM_4_OUTPUT_VOLTAGE = 3;
    public final int FrameLength;
    public int RecvBaud;
    public int SendBaud;
    public float SendVolume;
    public int Voltage;

    /**
     * The defaults equal the PARAM_1 values. The frame length of 236 matches TEST_RECV_SIZE_MAX.
     */
    protected AudioMHCommAdapter$MHCommTestParam(AudioMHCommAdapter aAdapter) {
        this.SendVolume = PARAM_1_SEND_VOLUME;
        this.SendBaud = 3675;
        this.Voltage = 0;
        this.RecvBaud = 3675;
        this.FrameLength = 236;
    }
}
