/*
 * Runs queued commands one at a time on the send thread, using the message code as the packet type
 * 'P', 'D', 'C' or 'S'. Each command is packed into sub-frames numbered from a running counter.
 * Each sub-frame is encoded to audio, played at maximum volume and then awaited on the shared
 * notify queue until CCtrlRecvThread supplies a matching reply; failed waits are retried up to
 * mRetryTimes. Once every sub-frame is accepted, the listener gets onSend and, for 'P', 'C' and
 * 'S', the reply data. Errors, exit or a missing device end the command early.
 */
package com.landicorp.robert.comm.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

/**
 * The Send Handler
 * 
 * 接收所有的发送命令，先打包，然后等待发送，在发送中进行播放，然后等待上一个子帧的ack，最后更新到主线程回调
 * 
 */
public class CCtrlSendHandler extends Handler {

	/**
	 * 控制发送线程运行状态，只在退出时使用
	 */
	private boolean mExit = false;

	/**
	 * 帧包号
	 */
	private short mFrameNum = 0;

	/**
	 * 最大重发次数.
	 */
	private int mRetryTimes = 3;

	/**
	 * 发送接收包打包代码
	 */
	private PackageTool packageTool = new PackageTool();

	private IToolPack packTool = packageTool;
	private IToolPackContext packContext = packageTool;

	private CCommController mController;

	/**
	 * With 3, a sub-frame can be played four times, because the error fires only when retryTime
	 * passes 3 after the fourth failed wait. With 0, the first failed wait ends the command.
	 */
	public void enableRetry(boolean enable) {
		if (enable) {
			mRetryTimes = 3;
		} else {
			mRetryTimes = 0;
		}
	}

	public CCtrlSendHandler(CCommController controller, Looper looper) {
		super(looper);
		mController = controller;
	}

	public void Exit() {
		// Sets the flag that is checked after every wait, interrupts the send thread, and posts
		// REQ_EXIT so a thread waiting on the notify queue returns.
		mExit = true;
		getLooper().getThread().interrupt();

		mController.mHandoutNotifyQueue.increase(new CCommController.HandoutNotify(
				mController, CCommController.HandoutNotify.REQ_EXIT,
				CCommController.HandoutNotify.PARAM_INVALID,
				CCommController.HandoutNotify.PARAM_INVALID, null));

		Logger.shareInstance().writeLog(
				"I-CCommController.txt",
				"curThreadID = " + getLooper().getThread().getId()
				+ " name:" + getLooper().getThread().getName());
	}

	/**
	 * 执行发送命令
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// After Exit, every remaining message is ignored.
		if (mExit) {
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"SendHandler - mExit is true,return and loss all msgs");
			return;
		}

		// obj is the copied payload from Send; it is null for 'C' and 'S'.
		byte[] data = (byte[]) msg.obj;
		byte[] hinData = null;

		switch (msg.what) {

		case 'P':
		case 'D':
		case 'C':
		case 'S':
			byte pt = (byte) msg.what;
			int packCount = 0;
			short[] frameData = null;
			int nSendTotalTime = 0;
			// The steps below reset the pack tool, pack the data starting at mFrameNum, and then
			// move mFrameNum to the tool's pack number plus 8 as a short. For example, 32765
			// becomes -32763 after wrapping.
			int nSendInterval = 0;

			/** .  Update the frame package */ 

			/** .  Reset Package Tool with the contexts */ 
			packContext.ResetContext();

			/** .  Set the package size */ 
			packContext.SetPackSize(mController.mSetting.getFrameMaxLength());

			/** .  Set the package number */ 
			packContext.SetPackNum(mFrameNum);

			/** .  Pack the raw data to package array */ 
			packCount = packTool.PackData(pt, data);

			/** .  Update the seed of the frame number */ 
			mFrameNum = (short) (packContext.GetPackNum() + 8);

			int i;

			/**
			 * . 发送前确认设备已经连接.
			 */
			if (!mController.checkDeviceExist()) {
				Logger.shareInstance()
				.writeLog(
						"I-CCommController.txt",
						"SendHandler - Ready send but isDevicePresent = false,return");
				return;
			}

			/** . 清空通知队列. . */
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready clear NotifyQueue.");
			// Clears old replies, and the REQ_EXIT left by an earlier flush, so none of them is
			// taken as the answer to this command.
			mController.mHandoutNotifyQueue.clear();

			Logger.shareInstance().writeLog("I-CCommController.txt",
					"clear NotifyQueue complete.");

			/** . 轮询发送每一个SubFrame . */ 
			for (i = 0; i < packCount; i++) {
				int retryTime = 0;
				/** .  Encode the package to audio signals */ 
				frameData = mController.mPlayThread.EncodeData(packTool
						.GetPackByIndex(i).getPackData());
				nSendTotalTime = mController.mPlayThread.PlayTime(frameData);
				// The wait is the play duration plus 2000. For example, a PlayTime of 300 gives a
				// wait of 2300 before the sub-frame counts as unanswered.
				nSendInterval = nSendTotalTime + 2000;

				Logger.shareInstance()
				.writeLog(
						"I-CCommController.txt",
						"SendHandler - sub frame data ["
								+ i
								+ "]:"
								+ StringUtil.byte2HexStr(packTool
										.GetPackByIndex(i).getPackData(),
										true));

				// Each attempt, retries included, sets the volume to maximum and checks the device
				// again before replaying the same encoded sub-frame.
				do/** . 重发当前SubFrame . */ 
				{
					/** . 设置音量为最大. */ 
					mController.initSysMediaVolumn();

					/**
					 * . 发送前再次确认设备已经连接.
					 */
					if (!mController.checkDeviceExist()) {
						Logger.shareInstance()
						.writeLog(
								"I-CCommController.txt",
								"SendHandler - Sending but isDevicePresent = false,return");
						return;
					}

					Logger.shareInstance()
					.writeLog(
							"I-CCommController.txt",
							"ready play ["
									+ i
									+ "]"
									+ packTool.GetPackByIndex(i));

					/** .  Add the frame to play queue */
					mController.mPlayThread.Play(frameData, pt, packTool
							.GetPackByIndex(i).getFrameNumber());

					Logger.shareInstance().writeLog(
							"I-CCommController.txt", "play ok to queue");
					if (pt == 'A'
							|| pt == 'N') {
						break;
					}
					CCommController.HandoutNotify notify = null;
					/**
					 * . Notify主要是解码线程传过来的，等待的过程中，通过队列进行等待
					 */
					/** . 等待通知发出 . */
					notify = (CCommController.HandoutNotify) mController.mHandoutNotifyQueue
							.decrease(nSendInterval);
					if (mExit) {
						Logger.shareInstance()
						.writeLog("I-CCommController.txt",
								"SendHandler - mExit is true,return");
						return;
					}

					if (notify != null) {
						if (notify.GetRequest() == CCommController.HandoutNotify.REQ_EXIT) {
							Logger.shareInstance()
							.writeLog(
									"I-CCommController.txt",
									"SendHandler - HanoutNotify.REQ_EXIT");
							return;
						} else if (notify.GetRequest() == CCommController.HandoutNotify.REQ_SUCC) {
							// Three replies are accepted. For 'D', an 'A' numbered one past this
							// sub-frame. For 'P', 'C' or 'S', any frame of the same type, whose
							// data is kept for the listener. For the last 'D' sub-frame, an
							// incoming 'D' or 'M' frame. Any other REQ_SUCC notice counts as a
							// failed attempt.
							if (pt == 'D'
									&& notify.GetPackType() == 'A'
									&& notify.GetPackNum() == ((short) (packTool
											.GetPackByIndex(i)
											.getFrameNumber() + 1))) {
								Logger.shareInstance()
								.writeLog("I-CCommController.txt",
										"SendHandler - HanoutNotify.REQ_SUCC recv ACK");
								break;
							} else if (pt != 'D'
									&& pt == notify.GetPackType()) {
								hinData = notify.GetPackData();
								Logger.shareInstance()
								.writeLog(
										"I-CCommController.txt",
										"SendHandler - HanoutNotify.REQ_SUCC recv "
												+ pt);
								break;
							} else if (pt == 'D'
									&& (notify.GetPackType() == 'D' || notify
											.GetPackType() == 'M')
											&& ((packCount - i) <= 1)) {
								Logger.shareInstance()
								.writeLog(
										"I-CCommController.txt",
										"SendHandler - HanoutNotify.REQ_SUCC recv D/M "
												+ notify.GetPackType());
								break;
							}
						} else if (notify.GetRequest() == CCommController.HandoutNotify.REQ_WRITE_FAIL) {
							// A write failure reports ERROR_CTRL_AUDIOTRACK_WRITE and abandons the
							// command without retrying.
							Message msgSendError = mController.mListenHandler
									.obtainMessage(
											CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
											CCommController.ERROR_CTRL_AUDIOTRACK_WRITE, 0,
											CCommController.STR_ERROR_AUDIOTRACK_WRITE);
							msgSendError.sendToTarget();
							Logger.shareInstance()
							.writeLog("I-CCommController.txt",
									"SendHandler - HanoutNotify.REQ_WRITE_FAIL");
							return;
						} else {
							// REQ_READ_FAIL and any other result fall through to the retry count.
							Logger.shareInstance().writeLog(
									"I-CCommController.txt",
									"SendHandler - HanoutNotify.FAIL");
						}
					}

					/**
					 * decrease 如果会调是因为收到通知或者被中断，通知处理可以参考上面
					 * 仍需要考虑中断的处理，一般中断的时候 notify是为空，并且mExit = true
					 */
					else {
						if (mExit) {
							Logger.shareInstance()
							.writeLog(
									"I-CCommController.txt",
									"SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
							return;
						} else {
							Logger.shareInstance()
							.writeLog(
									"I-CCommController.txt",
									"SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
						}
					}

					/**
					 * 统计重发次数，超过mRetryTimes则回调错误
					 */
					retryTime++;
					// Once over the limit, the last wait decides the error. A timeout reports
					// ERROR_CTRL_SEND_DATA_TIMEOUT, and an unmatched notice reports
					// ERROR_CTRL_SEND_DATA_FAIL.
					if (retryTime > mRetryTimes) {
						if (notify == null) {
							Logger.shareInstance()
							.writeLog(
									"I-CCommController.txt",
									"SendHandler - resend max times - timeout");
							Message errMScBusy = mController.mListenHandler
									.obtainMessage(
											CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
											CCommController.ERROR_CTRL_SEND_DATA_TIMEOUT,
											0,
											CCommController.STR_ERROR_SEND_WAIT_ACK_TIIMEOUT);
							errMScBusy.sendToTarget();
						} else {
							Logger.shareInstance()
							.writeLog(
									"I-CCommController.txt",
									"SendHandler - resend max times - ACK ERROR");
							Message errResp = mController.mListenHandler
									.obtainMessage(
											CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
											CCommController.ERROR_CTRL_SEND_DATA_FAIL,
											0,
											CCommController.STR_ERROR_SEND_DEAL_ACK_ERROR);
							errResp.sendToTarget();
						}
						return;
					} else {
						Logger.shareInstance().writeLog(
								"I-CCommController.txt",
								"SendHandler - resend - " + retryTime);
					}
				} while (true);
			}

			/**
			 * 封装成通知类，带了相应的事件,分发到监听该数据的回调处理
			 */
			Message snd = mController.mListenHandler.obtainMessage(
					CCtrlListenHandler.LISTEN_CALLBACK_ONSEND, pt, 0);
			snd.sendToTarget();
			int listenerEvent;
			// 'D' stops after onSend, since CCtrlRecvThread delivers device data itself. 'P', 'C'
			// and 'S' also get the data of their matching reply.
			switch (pt) {
			case 'P':
				listenerEvent = CCtrlListenHandler.LISTEN_CALLBACK_ONPARAMETER;
				break;
			case 'C':
				listenerEvent = CCtrlListenHandler.LISTEN_CALLBACK_ONCANCEL;
				break;
			case 'S':
				listenerEvent = CCtrlListenHandler.LISTEN_CALLBACK_ONSHUTDOWN;
				break;
			default:
				return;
			}

			Message listenCb = mController.mListenHandler.obtainMessage(listenerEvent,
					hinData);

			listenCb.sendToTarget();

			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"SendHandler - send to ListenHandler - "
							+ listenerEvent);
			return;
		default:
			return;
		}
	}
}
