package com.bbpos.swiper;

import android.content.Context;

import java.util.HashMap;

/**
 * The public face of the audio-jack swiper. One instance per process, made by createInstance and
 * dropped by deleteSwiper; every call is handed on to the package's SwiperApi.
 */
public final class SwiperController
{
	public enum SwiperControllerState { STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING }

	public enum DecodeResult { DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_TAP_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_CARD_NOT_SUPPORTED, DECODE_UNKNOWN_ERROR }

	/** Callbacks arrive on the main thread. */
	public interface SwiperStateChangedListener
	{
		void onWaitingForDevice();
		void onNoDeviceDetected();
		void onError(String message);
		void onWaitingForCardSwipe();
		void onCardSwipeDetected();
		void onDecodeError(DecodeResult decodeResult);
		void onDecodeCompleted(HashMap<String, String> decodedData);
		void onGetKsnCompleted(String ksn);
		void onSwiperHere(boolean isHere);
		void onTimeout();
		void onInterrupted();
		void onDevicePlugged();
		void onDeviceUnplugged();
	}

	private static final String API_VERSION = "1.0.0";
	private static SwiperController instance;

	private final SwiperApi api;

	private SwiperController(SwiperApi api) { this.api = api; }

	/** A second call keeps the existing instance and gives it the new listener. */
	public static synchronized void createInstance(Context context, SwiperStateChangedListener listener)
	{
		if (instance == null) instance = new SwiperController(new SwiperApi(context, listener));
		else instance.api.setListener(listener);
	}

	public static synchronized SwiperController getInstance() { return instance; }

	/** "major.minor.patch" */
	public static String getSwiperAPIVersion() { return API_VERSION; }

	public static String packEncTrackData(String formatID, String encTrack, String partialTrack)
	{
		return SwiperApi.buildEncodedCommand(formatID, encTrack, partialTrack);
	}

	public final void startSwiper() { api.startCardSwipe(); }

	public final void stopSwiper() { api.stop(); }

	public final void deleteSwiper()
	{
		api.release();
		synchronized (SwiperController.class) { if (instance == this) instance = null; }
	}

	/** The KSN arrives in onGetKsnCompleted. */
	public final void getSwiperKsn() { api.startGetKsn(); }

	/** Blocks while the swiper answers; "" when it is busy, absent or silent. */
	public final String getSwiperFirmwareVersion() { return api.readInfo(); }

	/** The answer arrives in onSwiperHere. */
	public final void isSwiperHere() { api.startDecodeCard(); }

	public final SwiperControllerState getSwiperControllerState() { return api.getState(); }

	public final boolean isDevicePresent() { return api.isHeadsetWithMic(); }

	/** True makes plug and unplug events reach the listener. */
	public final void setDetectDeviceChange(boolean detect) { api.updateHeadsetState(detect); }

	/** Seconds; zero or less waits for a swipe without end. */
	public final void setSwipeTimeout(double seconds) { api.setTimeout(seconds); }

	/** Seconds of charge tone before a command. */
	public final void setChargeUpTime(double seconds) { api.setPrimaryGain(seconds); }

	/** Seconds of charge tone before the KSN command. */
	public final void setKsnChargeUpTime(double seconds) { api.setSecondaryGain(seconds); }

	public final void setFskRequired(boolean required) { api.setRecordingEnabled(required); }
}
