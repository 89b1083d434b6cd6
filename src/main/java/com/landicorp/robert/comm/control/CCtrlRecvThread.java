/*
 * Turns decoded audio bytes into frames in a background loop. Each frame goes into an unpacker,
 * and each complete frame becomes a REQ_SUCC HandoutNotify on the controller's queue, where a
 * waiting CCtrlSendHandler looks for its reply. 'M' and 'D' frames also go to the listener. Each
 * 'D' frame is answered at once with an 'A' or 'N' played straight through the play thread. The
 * loop ends after Exit, and a final REQ_EXIT wakes any waiting sender.
 */
package com.landicorp.robert.comm.control;

import android.os.Message;

import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.IToolUnPack;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.util.Logger;

/**
 * The background receive thread
 * 
 * 接收解码缓存中的数据,解包处理,并存放应答/回复数据到发送队列
 */
public class CCtrlRecvThread extends Thread {
	/**
	 * RecvThread 退出标记
	 */
	protected boolean mExit = false;

	/**
	 * 接收缓存读取包为不超时.
	 */
	protected static final long PACK_WAIT_ALWAYSE = 0;

	/**
	 * 解包代码.
	 */
	protected PackageTool mUnPackageTool = new PackageTool();
	/**
	 * Replies are packed by a second tool, so resetting its context for an 'A' or 'N' leaves the
	 * unpacker's partial frame untouched.
	 */
	protected PackageTool mPackageTool = new PackageTool();
	protected IToolUnPack mToolUnPack = mUnPackageTool;
	protected IToolPackContext mToolUnPackContext = mUnPackageTool;
	protected IToolPack mToolPack = mPackageTool;
	protected IToolPackContext mToolPackContext = mPackageTool;

	private CCommController mController;

	protected CCtrlRecvThread(CCommController controller) {
		super();
		mController = controller;
	}

	/**
	 * 设置RecvThread线程结束标记,只在结束线程时使用.
	 */
	public void Exit() {
		// The loop tests mExit only at the end of each pass; the interrupt lets a pass blocked in
		// a wait that honours interruption finish and reach that test.
		mExit = true;
		interrupt();
	}

	/**
	 * Packs an empty frame of the given type and number and queues its packs straight to the play
	 * thread. This bypasses the send handler and its wait for replies.
	 */
	private void sendWithoutAck(byte type, short packNum, byte[] data) {
		Logger.shareInstance().writeLog(
				"I-CCommController.txt",
				"RecvThread SendDataWithoutACK [" + type + "][" + packNum
				+ "]");
		mToolPackContext.ResetContext();
		mToolPackContext.SetPackSize(mController.mSetting.getFrameMaxLength());
		mToolPackContext.SetPackNum(packNum);
		int packCount = mToolPack.PackData(type, null);
		for (int i = 0; i < packCount; i++) {
			mController.mPlayThread.Play(mToolPack.GetPackByIndex(i).getPackData());
		}
	}

	@Override
	public void run() {
		super.run();

		CommPackage pack = null;
		byte[] packArray = null;

		byte packType;
		short packNum;
		int iRtn;

		mController.mDecodeThread.Reset();

		do {
			/**
			 * . 读取解码的字节流
			 */
			packArray = mController.mDecodeThread
					.GetDataFromDecodeQueue(Long.valueOf(PACK_WAIT_ALWAYSE));
			// A continue inside a do-while jumps to the mExit test, so a null read still lets the
			// thread stop.
			if (packArray == null) {
				continue;
			}
			pack = new CommPackage(packArray);

			/**
			 * . Unpack current package
			 */
			iRtn = mToolUnPack.AddPack(pack);
			packType = pack.getFrameType();
			packNum = pack.getFrameNumber();
			pack.getFrameData();
			pack.getFrameLength();

			if (iRtn == 0) {
				packArray = mToolUnPack.UnPackData();
				CCommController.HandoutNotify status = new CCommController.HandoutNotify(
						mController, CCommController.HandoutNotify.REQ_SUCC,
						packType, packNum, packArray);

				Logger.shareInstance().writeLog("I-CCommController.txt",
						"RecvThread - FRAME_SUCCESS - " + packType);

				// Every complete frame, whatever its type, is offered to the send handler, which
				// matches replies by type and number.
				mController.mHandoutNotifyQueue.increase(status);
				Message msgRecv;
				if (packType == 'M') {
					msgRecv = mController.mListenHandler.obtainMessage(
							CCtrlListenHandler.LISTEN_CALLBACK_ONMESSAGE,
							packArray);
					msgRecv.sendToTarget();
				}
				/**
				 * . 如果收到读取数据命令,自动响应SUCC包
				 */
				else if (packType == 'D') {
					// The reply number is the frame number plus one, cast to short, so 32767 wraps
					// to -32768; the send handler expects exactly that value.
					sendWithoutAck((byte) 'A',
							(short) (packNum + 1), null);
					msgRecv = mController.mListenHandler.obtainMessage(
							CCtrlListenHandler.LISTEN_CALLBACK_ONDATA, packArray);
					msgRecv.sendToTarget();
				} else {
					Logger.shareInstance().writeLog(
							"I-CCommController.txt",
							"RecvThread - FRAME_SUCCESS - ??? "
									+ packType);
				}
			} else if ((-10 == iRtn)
					|| (-11 == iRtn)) {
				/** . 帧未结束或重复帧 . */
				Logger.shareInstance()
				.writeLog("I-CCommController.txt",
						"RecvThread - FRAME_NOT_OVER or REPEAT "
								+ iRtn);
				// Unfinished or repeated 'D' frames are still acknowledged, so the sender moves on
				// to its next sub-frame.
				if (pack.getFrameType() == 'D') {
					sendWithoutAck((byte) 'A',
							(short) (packNum + 1), null);
				}
			} else {

				Logger.shareInstance()
				.writeLog(
						"I-CCommController.txt",
						"RecvThread - FRAME_FAIL " + iRtn + " and SEND NAK "
								+ (packNum + 1));

				if (pack.getFrameType() == 'D') {
					sendWithoutAck((byte) 'N',
							(short) (packNum + 1), null);
					// we not send info to mHandoutNotifyQueue because the
					// sender will retry it in 2 sec
				}

				// Every unpack failure reports ERROR_CTRL_UNPACK, whatever the frame type, though
				// only 'D' frames get an 'N'.
				Message msgError = mController.mListenHandler
						.obtainMessage(
								CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
								CCommController.ERROR_CTRL_UNPACK, 0,
								CCommController.STR_ERROR_UNPACK);
				msgError.sendToTarget();
			}
		} while (!mExit);

		// Pushed on the way out, so a sender waiting for a reply returns instead of running out
		// its wait.
		mController.mHandoutNotifyQueue.increase(new CCommController.HandoutNotify(
				mController, CCommController.HandoutNotify.REQ_EXIT,
				CCommController.HandoutNotify.PARAM_INVALID,
				CCommController.HandoutNotify.PARAM_INVALID, null));
	}
}
