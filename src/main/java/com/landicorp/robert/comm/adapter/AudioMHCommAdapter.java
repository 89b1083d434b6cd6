/*
 * Searches for audio link settings that work for the PRJ_COMM_MH project by trying a fixed list of
 * parameter sets in order, stopping at the first that passes a data exchange test.
 * initTestEnvironment() must run first, since it builds the test frame, the sample rate list and
 * the parameter list, and sizes the progress bar. For each set, overallTestTask() calls tryOpen(),
 * tryOpenDevice() and tryExchangeDataOverallTest(). onData() records whether the controller's
 * reply looks accepted and then calls signalfor().
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioMHCommAdapter extends AudioCommAdapter {
    /**
     * Used as the frame length on every parameter set before opening; matches the FrameLength
     * default of MHCommTestParam.
     */
    protected static final short TEST_RECV_SIZE_MAX = 236;
    protected static final short TEST_SEND_SIZE_MAX = 100;
    protected static final short TEST_SUPPORT_SIZE_MAX = 236;
    /**
     * Parameter sets in the order they are tried; a raw List of MHCommTestParam, so
     * overallTestTask() casts each item.
     */
    protected List mMHCommTestParamList;
    protected byte[] mTestSendData;

    public AudioMHCommAdapter(CCommController aController, Context aContext) {
        super(aController, aContext);
    }

    @Override
    protected void initTestEnvironment() {
        this.mTestSendData = new byte[TEST_SEND_SIZE_MAX];
        // Random filler seeded by the clock, so the frame body differs between runs; only the
        // first three bytes are then fixed.
        new Random(System.currentTimeMillis()).nextBytes(this.mTestSendData);
        this.mTestSendData[0] = -27;
        this.mTestSendData[1] = 3;
        this.mTestSendData[2] = 'a';
        // Appended in this order, which is the order tryOpen() tries them; once an open succeeds
        // the list is cut to that single rate.
        this.mSampleFrequencyList.add(44100);
        this.mSampleFrequencyList.add(48000);
        this.mSampleFrequencyList.add(22050);
        this.mSampleFrequencyList.add(96000);
        this.mSampleFrequencyList.add(50000);
        this.mSampleFrequencyList.add(32000);
        this.mSampleFrequencyList.add(47250);
        this.mSampleFrequencyList.add(50400);
        // Fourteen sets, each starting from the PARAM_1 defaults. The first six pair send baud
        // 2500 at volume 0.4 or 3675 at volume 1.0 with voltages 0 to 2. The next six keep the
        // default send side and set receive baud 2500 or 1800 with voltages 0 to 2. The last two
        // use voltage 3.
        this.mMHCommTestParamList = new ArrayList();
        MHCommTestParam mhParam1 = new MHCommTestParam(this);
        mhParam1.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
        mhParam1.SendVolume = 0.4f;
        mhParam1.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
        this.mMHCommTestParamList.add(mhParam1);
        MHCommTestParam mhParam2 = new MHCommTestParam(this);
        mhParam2.SendBaud = 3675;
        mhParam2.SendVolume = 1.0f;
        mhParam2.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
        this.mMHCommTestParamList.add(mhParam2);
        MHCommTestParam mhParam3 = new MHCommTestParam(this);
        mhParam3.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
        mhParam3.SendVolume = 0.4f;
        mhParam3.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
        this.mMHCommTestParamList.add(mhParam3);
        MHCommTestParam mhParam4 = new MHCommTestParam(this);
        mhParam4.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
        mhParam4.SendVolume = 0.4f;
        mhParam4.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
        this.mMHCommTestParamList.add(mhParam4);
        MHCommTestParam mhParam5 = new MHCommTestParam(this);
        mhParam5.SendBaud = 3675;
        mhParam5.SendVolume = 1.0f;
        mhParam5.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
        this.mMHCommTestParamList.add(mhParam5);
        MHCommTestParam mhParam6 = new MHCommTestParam(this);
        mhParam6.SendBaud = 3675;
        mhParam6.SendVolume = 1.0f;
        mhParam6.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
        this.mMHCommTestParamList.add(mhParam6);
        MHCommTestParam mhParam7 = new MHCommTestParam(this);
        mhParam7.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
        mhParam7.RecvBaud = 2500;
        this.mMHCommTestParamList.add(mhParam7);
        MHCommTestParam mhParam8 = new MHCommTestParam(this);
        mhParam8.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
        mhParam8.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
        this.mMHCommTestParamList.add(mhParam8);
        MHCommTestParam mhParam9 = new MHCommTestParam(this);
        mhParam9.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
        mhParam9.RecvBaud = 2500;
        this.mMHCommTestParamList.add(mhParam9);
        MHCommTestParam mhParam10 = new MHCommTestParam(this);
        mhParam10.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
        mhParam10.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
        this.mMHCommTestParamList.add(mhParam10);
        MHCommTestParam mhParam11 = new MHCommTestParam(this);
        mhParam11.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
        mhParam11.RecvBaud = 2500;
        this.mMHCommTestParamList.add(mhParam11);
        MHCommTestParam mhParam12 = new MHCommTestParam(this);
        mhParam12.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
        mhParam12.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
        this.mMHCommTestParamList.add(mhParam12);
        MHCommTestParam mhParam13 = new MHCommTestParam(this);
        mhParam13.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
        this.mMHCommTestParamList.add(mhParam13);
        MHCommTestParam mhParam14 = new MHCommTestParam(this);
        mhParam14.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
        mhParam14.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
        mhParam14.SendVolume = 0.4f;
        this.mMHCommTestParamList.add(mhParam14);
        this.mCurrentTestProgress = 0;
        this.mOneTestProgress = 22;
        // Each set gets 22 steps, so with 14 sets the total is 14 * 22 + 1 = 309; a run that fails
        // every set ends at 308 of 309.
        this.mTotalTestProgress = (this.mMHCommTestParamList.size() * this.mOneTestProgress) + 1;
    }

    @Override
    protected int overallTestTask() {
        // Stays -1 if the list is empty; otherwise the result of the last set tried is returned.
        int retValue = -1;
        this.mIsLaunchFlag = true;
        for (Object item : this.mMHCommTestParamList) {
            MHCommTestParam mhParam = (MHCommTestParam) item;
            // Every field is rewritten on each pass, so no setting carries over from the previous
            // set; the int values all fit in a short.
            this.mCommParam.XCP_setSendBaud((short) mhParam.SendBaud);
            this.mCommParam.XCP_setVoltage((short) mhParam.Voltage);
            this.mCommParam.XCP_setSendVolume((float) mhParam.SendVolume);
            this.mCommParam.XCP_setRecvBaud((short) mhParam.RecvBaud);
            this.mCommParam.XCP_setFrameLength((short) TEST_RECV_SIZE_MAX);
            retValue = tryOpen(this.mCommParam);
            // For a set starting at progress 44, the handler reports 45 here, 46 after
            // tryOpenDevice(), 64 after the exchange test and 66 when the set ends; a failed open
            // goes straight from 45 to 66.
            this.mCommAdaptListenHandler.SendMessageForProgress((this.mCurrentTestProgress + 1), this.mTotalTestProgress);
            if (retValue == 0) {
                retValue = tryOpenDevice(this.mCommParam);
                this.mCommAdaptListenHandler.SendMessageForProgress((this.mCurrentTestProgress + 2), this.mTotalTestProgress);
                if (retValue == 0) {
                    // Cleared once both opens succeed, before the exchange test; it is set again
                    // only at the start of the next overallTestTask() call.
                    this.mIsLaunchFlag = false;
                    retValue = tryExchangeDataOverallTest(this.mCommParam);
                    if (retValue == 0) {
                        // The first success ends the search; the remaining sets are not tried and
                        // mCurrentTestProgress is not advanced.
                        return 0;
                    }
                }
            }
            this.mCurrentTestProgress += this.mOneTestProgress;
            this.mCommAdaptListenHandler.SendMessageForProgress(this.mCurrentTestProgress, this.mTotalTestProgress);
            // An interrupt from any step stops the search at once, while any other failure moves
            // on to the next set.
            if (-2 == retValue) {
                return retValue;
            }
        }
        return retValue;
    }

    @Override
    protected int tryOpen(AudioCommParam commParam) {
        for (Integer iSampleFrequency : (List<Integer>) this.mSampleFrequencyList) {
            // Checked before each rate, so an interrupt takes effect between open attempts.
            if (this.mInterrupted) {
                return -2;
            }
            // Integer division: a rate qualifies only if it is at least twice the send baud. With
            // send baud 3675, 22050 / 3675 = 6 passes; every listed rate passes for the bauds 2500
            // and 3675 used here.
            if (iSampleFrequency.intValue() / commParam.XCP_getSendBaud() >= 2) {
                commParam.XCP_setPlaySampleFrequency(iSampleFrequency);
                commParam.XCP_setRecordSampleFrequency(iSampleFrequency);
                this.mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", commParam.clone());
                if (this.mController.Open(commParam, this.mContext, this, CCommController.CommProject.PRJ_COMM_MH) == 0) {
                    this.mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", commParam.clone());
                    Logger.shareInstance().writeLog("W-AudioMHCommAdapter.txt", "try open success." + iSampleFrequency);
                    // Later sets try only this rate. The loop is left right after, so the iterator
                    // never steps over the changed list.
                    this.mSampleFrequencyList.clear();
                    this.mSampleFrequencyList.add(iSampleFrequency);
                    return 0;
                }
            }
        }
        // Reached when no rate opened, including when none met the ratio test.
        this.mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", commParam.clone());
        return -1;
    }

    @Override
    protected int tryExchangeDataOverallTest(AudioCommParam commParam) {
        TestParam testParam = new TestParam();
        testParam.mAudioCommParam = commParam.clone();
        Logger.shareInstance().writeLog("W-AudioMHCommAdapter.txt", "tryExchangeDataOverallTest:test frame len = " + this.mTestSendData.length);
        this.mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", commParam.clone());
        int retValue = tryExchangeDataTest(this.mTestSendData, testParam);
        this.mCommAdaptListenHandler.SendMessageForProgress((this.mCurrentTestProgress + 20), this.mTotalTestProgress);
        // Codes -2, -1 and 0 each get their own info message. Any other code is only logged and
        // passed back to overallTestTask(), which treats it as a failure and moves on.
        switch (retValue) {
            case -2:
                this.mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + testParam.toString(), testParam.mAudioCommParam.clone());
                return retValue;
            case -1:
                this.mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + testParam.toString(), testParam.mAudioCommParam.clone());
                return retValue;
            case 0:
                this.mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + testParam.toString(), testParam.mAudioCommParam.clone());
                return retValue;
            default:
                Logger.shareInstance().writeLog("W-AudioMHCommAdapter.txt", "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + retValue);
                return retValue;
        }
    }

    @Override
    public void onData(byte[] data) {
        Logger.shareInstance().writeLog("W-AudioMHCommAdapter.txt", "onData");
        // Replies that arrive while mWaitFlag is false are ignored; the lock covers both the flag
        // check and the result update.
        synchronized (this.mWaitLock) {
            if (this.mWaitFlag) {
                Logger.shareInstance().writeLog("W-AudioMHCommAdapter.txt", "onData len = " + data.length);
                // Reset before the check, so a reply of two bytes or fewer, or with other leading
                // bytes, reports failure.
                this.mDataFlag = false;
                if (data != null && data.length > 2 && data[0] == -112 && data[1] == 0) {
                    Logger.shareInstance().writeLog("W-AudioMHCommAdapter.txt", "onData : response ok");
                    this.mDataFlag = true;
                }
                // Called for every reply received while waiting, whether or not it passed.
                signalfor();
            }
        }
    }

    /**
     * One candidate setting. A new instance holds the PARAM_1 defaults (baud 3675 both ways,
     * volume 1.0, voltage 0) and frame length 236, and initTestEnvironment() overrides fields from
     * there.
     */
    public static class MHCommTestParam {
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

        protected MHCommTestParam(AudioMHCommAdapter aAdapter) {
            this.SendVolume = PARAM_1_SEND_VOLUME;
            this.SendBaud = 3675;
            this.Voltage = 0;
            this.RecvBaud = 3675;
            this.FrameLength = 236;
        }
    }
}
