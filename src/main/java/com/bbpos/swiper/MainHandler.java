/*
 * Delivers reader events to SwiperApi on the main looper. A message with what 2 carries a
 * SwiperEvent ordinal in arg1 and an optional payload in obj, and it is mapped to a state reset
 * and a listener callback. Completion, failure and timeout events return the api to idle, while
 * recording and swipe-detected events only notify. The api is held weakly, so queued messages do
 * not keep it reachable.
 */
package com.bbpos.swiper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class MainHandler extends Handler
{
	private WeakReference apiRef;

	/**
	 * Binding to the main looper makes listener callbacks run on the UI thread, whichever thread
	 * posted the message.
	 */
	MainHandler(SwiperApi api) { super(Looper.getMainLooper()); this.apiRef = new WeakReference(api); }

	@SuppressWarnings("unchecked")
	public final void handleMessage(Message msg)
	{
		SwiperApi api = (SwiperApi) apiRef.get();
		// Once the api has been collected, queued messages are dropped without effect.
		if (api == null) { return; }

		// Messages with any other what value are ignored.
		if (msg.what == 2) {
			// arg1 must be a valid SwiperEvent ordinal, or the array lookup throws
			// ArrayIndexOutOfBoundsException.
			SwiperEvent swiperMsg = SwiperEvent.values()[msg.arg1];

			switch(swiperMsg) {
				case NO_FIRMWARE_VERSION_DETECTED:
				case DECODE_FIRMWARE_VERSION_SUCCESS:
				case DECODE_FIRMWARE_VERSION_FAIL:
				case SET_FID_FAILED:
				case DECODE_SET_FID_ACK_SUCCESS:
				case DECODE_SET_FID_ACK_FAIL:
					// No callback is sent for these events. The firmware value reaches readInfo as
					// the return value of startRecording instead.
					SwiperApi.logDebug("onGetInfoCompleted()");
					api.state = SwiperControllerState.STATE_IDLE;
					break;
				case RECORDING_CARD:
					SwiperApi.logDebug("onWaitingForCardSwipe()...");
					if (api.listener != null) api.listener.onWaitingForCardSwipe();
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case CARD_SWIPE_DETECTED:
					SwiperApi.logDebug("onCardSwipeDetected()");
					if (api.listener != null) api.listener.onCardSwipeDetected();
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case DECODE_CARD_FAIL:
				case DECODE_KSN_FAIL:
					// For decode failures obj is a map that must hold a DecodeResult under the key
					// decoderResult. That value is both logged and passed to onDecodeError.
					HashMap<String, Object> decoderResultFailDecodeData = (HashMap<String, Object>) msg.obj;
					DecodeResult decoderResultEnum = (DecodeResult) decoderResultFailDecodeData.get("decoderResult");
					api.state = SwiperControllerState.STATE_IDLE;
					SwiperApi.logDebug("onDecodeError() decoderResult=" + decoderResultEnum.name());
					if (api.listener != null) api.listener.onDecodeError(decoderResultEnum);
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case DECODE_CARD_SUCCESS:
					api.state = SwiperControllerState.STATE_IDLE;
					SwiperApi.logDebug("onDecodeCardCompleted()");
					// On success obj is the map of decoded card fields, and it is handed to the
					// listener unchanged.
					if (api.listener != null) api.listener.onDecodeCompleted((HashMap<String, String>) msg.obj);
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case DECODE_KSN_SUCCESS:
					api.state = SwiperControllerState.STATE_IDLE;
					SwiperApi.logDebug("onGetKsnCompleted()");
					if (api.listener != null) api.listener.onGetKsnCompleted((String) msg.obj);
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case NO_SWIPER_DETECTED:
				case SWIPER_OUTPUT_DETECTED:
					// Both events go to onSwiperHere, and only SWIPER_OUTPUT_DETECTED passes true.
					boolean isSwiperDetected = (swiperMsg == SwiperEvent.SWIPER_OUTPUT_DETECTED);
					api.state = SwiperControllerState.STATE_IDLE;
					SwiperApi.logDebug("onSwiperHere(): output=" + isSwiperDetected);
					if (api.listener != null) api.listener.onSwiperHere(isSwiperDetected);
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case NO_KSN_DETECTED:
					// notifyError resets the state to idle before the listener receives the
					// message.
					api.notifyError("Failed to get KSN");
					break;
				case TIMEOUT:
					api.state = SwiperControllerState.STATE_IDLE;
					SwiperApi.logDebug("onTimeout()");
					if (api.listener != null) api.listener.onTimeout();
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case INTERRUPTED:
					api.state = SwiperControllerState.STATE_IDLE;
					if (api.listener != null) { SwiperApi.logDebug("onInterrupted()"); api.listener.onInterrupted(); }
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
					break;
				case ERROR:
				case FAIL_TO_START:
					// For these two events obj is the error message string.
					api.notifyError((String) msg.obj);
					break;
				case NO_DEVICES_DETECTED:
					// Resets the state to idle and fires onNoDeviceDetected.
					api.notifyNoDeviceDetected();
					break;
			}
		}
	}
}
