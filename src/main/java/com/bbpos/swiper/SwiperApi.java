/*
 * Runs one audio-jack card reader session. It tracks headset and swiper presence, guards each
 * command with a small state machine, starts an AudioSwiperReader with gain and timeout settings,
 * and relays results to a listener. A command moves the state from idle to waiting-for-device to
 * recording, and MainHandler, the notify methods and stopRecording move it back to idle.
 * HeadsetReceiver writes the presence flags and stops recording on unplug. Firmware, battery and
 * FID commands run the reader on the calling thread and return its value, while other commands run
 * it on a separate thread and report through the handler.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.bbpos.swiper.SwiperController.SwiperControllerState;
import com.bbpos.swiper.SwiperController.SwiperStateChangedListener;

import java.text.DecimalFormat;

final class SwiperApi
{
	private   Context               context;

	/**
	 * Every start method reads this state, and stopRecording, the notify methods and MainHandler
	 * reset it to idle.
	 */
	SwiperControllerState           state;
	SwiperStateChangedListener      listener;

	/**
	 * Set only through updateHeadsetState, and it gates the plug and unplug callbacks in
	 * HeadsetReceiver.
	 */
	boolean                      headsetConnected;
	boolean                      swiperDetected;
	/**
	 * Set by a becoming-noisy broadcast and cleared by the next plug broadcast. While it is set,
	 * isHeadsetWithMic reports false.
	 */
	boolean                      audioNoisy;

	// config variables
	private   boolean                   recordingEnabled;
	/**
	 * primaryGain drives card and firmware commands, and secondaryGain drives KSN reads.
	 */
	private   double                    primaryGain;
	private   double                    secondaryGain;
	private   double                    timeout;

	private   HeadsetReceiver           headsetReceiver;
	/**
	 * Kept even if loading defaults failed, and playData reloads or re-parses it.
	 */
	private   SettingsLoader            audioRouter;

	private   Thread                    recordingThread;
	private   AudioSwiperReader         recorder;

	@SuppressWarnings("HandlerLeak")
	private   MainHandler               handler = new MainHandler(this);

	private static boolean debugLogging = true;

	static void logDebug(String message)
	{
		if (debugLogging) Log.d("com.bbpos.swiper.SwiperAPI", "[Listener] " + message);
	}

	static void setDebugLogging(boolean isDebugLogging) { debugLogging = isDebugLogging; }

	/**
	 * The headset receiver is registered and volume control probed before default audio settings
	 * load. A failure while loading defaults is only logged, and audioRouter stays non-null, so
	 * startRecording does not reload it.
	 */
	public SwiperApi(Context context, SwiperStateChangedListener swiperStateChangedListener)
	{
		this.state = SwiperControllerState.STATE_IDLE;
		this.context = context;
		this.listener = swiperStateChangedListener;

		this.headsetConnected = false;
		this.swiperDetected = false;
		this.audioNoisy = false;

		primaryGain = 0.6;
		secondaryGain = 0.6;
		timeout = 120;
		recordingEnabled = true;

		registerHeadsetReceiver();
		// The result is discarded here, but the call still sets the music stream to its maximum
		// and then restores the earlier level.
		checkVolumeControl();

		audioRouter = new SettingsLoader();
		try { audioRouter.loadDefaults(); }
		catch (Exception e) { logDebug("error at setting phone settings: " + Log.getStackTraceString(e)); }
	}

	final void setListener(SwiperStateChangedListener listener) {
		this.listener = listener;
	}
	final double getPrimaryGain() { return primaryGain; }
	final void setPrimaryGain(double primaryGain) { this.primaryGain = primaryGain; }
	final double getSecondaryGain() { return secondaryGain; }
	final void setSecondaryGain(double secondaryGain) { this.secondaryGain = secondaryGain; }
	final double getTimeout() { return timeout; }
	final void setTimeout(double timeout) { this.timeout = timeout; }
	final boolean isRecordingEnabled() { return recordingEnabled; }
	final void setRecordingEnabled(boolean recordingEnabled) { this.recordingEnabled = recordingEnabled; }

	// public functions

	final void startCardSwipe()
	{
		// Card swipe starts only from idle, while decode and KSN reads also accept
		// waiting-for-device.
		if (state != SwiperControllerState.STATE_IDLE) { return; }
		notifyWaitingForDevice();

		// Without a headset that has a microphone, notifyNoDeviceDetected returns the state to
		// idle.
		if (!isHeadsetWithMic()) {
			notifyNoDeviceDetected();
			return;
		}

		// startRecording requires the waiting-for-device state that notifyWaitingForDevice set
		// above.
		startRecording(CommandType.CARD_SWIPE, "");
	}

	final void startDecodeCard()
	{
		if (state != SwiperControllerState.STATE_IDLE && state != SwiperControllerState.STATE_WAITING_FOR_DEVICE) { return; }
		notifyWaitingForDevice();

		if (!isHeadsetWithMic()) {
			notifyNoDeviceDetected();
			return;
		}

		startRecording(CommandType.DECODE_CARD, "");
	}

	final void startGetKsn()
	{
		if (state != SwiperControllerState.STATE_IDLE && state != SwiperControllerState.STATE_WAITING_FOR_DEVICE) { return; }

		notifyWaitingForDevice();

		if (!isHeadsetWithMic()) {
			notifyNoDeviceDetected();
			return;
		}

		startRecording(CommandType.GET_KSN, "");
	}

	final void stop() { stopRecording(); }

	final SwiperControllerState getState() { return state; }

	final boolean isHeadsetWithMic()
	{
		// A becoming-noisy broadcast overrides the sticky plug broadcast, which may still report a
		// plugged headset.
		if (audioNoisy) return false;

		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		// Registering a null receiver returns the last sticky headset-plug broadcast without
		// subscribing, and it returns null if none has been sent.
		Intent intent = context.registerReceiver(null, filter);

		if (intent == null) return false;
		if (intent.getExtras().getInt("state") == 1 && intent.getExtras().getInt("microphone") == 1) return true;
		return false;
	}

	final boolean isHeadsetConnected() { return headsetConnected; }

	final void updateHeadsetState(final boolean isDeviceConnected) {
		// swiperDetected is refreshed only on a false-to-true transition, and disconnecting leaves
		// it unchanged.
		if (headsetConnected != isDeviceConnected && isDeviceConnected) {
			swiperDetected = isHeadsetWithMic();
		}

		headsetConnected = isDeviceConnected;
	}

	// unregister the headset receiver and stop any running recording
	final void release() {
		if (headsetReceiver != null) {
			try {
				// An IllegalArgumentException from an unregistered receiver is ignored, so release
				// still goes on to stop recording.
				context.unregisterReceiver(headsetReceiver);
			} catch (IllegalArgumentException e) { }

			headsetReceiver = null;
		}

		stopRecording();
		System.gc();
	}

	// called in the constructor and when recording starts;
	// does nothing if the receiver is already registered
	private void registerHeadsetReceiver()
	{
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(headsetReceiver, filter);
		}
	}

	final String readInfo()
	{
		String copyright = "";

		// Runs only from idle and returns an empty string otherwise. The firmware command runs
		// synchronously, so the state is set back to idle as soon as it returns.
		if (state == SwiperControllerState.STATE_IDLE) {
			if (!isHeadsetWithMic()) copyright = "";
			else {
				state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;
				// startRecording returns null when it cannot start, so this method can return
				// null.
				copyright = (String) startRecording(CommandType.FIRMWARE_VERSION, "");
				state = SwiperControllerState.STATE_IDLE;
			}
		}
		return copyright;
	}

	/**
	 * Null arguments become empty strings. Type 1 sends the data as-is after "$01$". Any other
	 * type is padded to two digits and followed by dataLength, "$" and the Base64 of the
	 * hex-decoded data: type "5", data "0A0B" and length "02" give "$0502$" plus the Base64 of
	 * bytes 10 and 11. A non-numeric type or any encoding failure returns "".
	 */
	static String buildEncodedCommand(String commandType, String data, String dataLength)
	{
		String encodedCommand;
		if (commandType == null) commandType = "";
		if (data == null) data = "";
		if (dataLength == null) dataLength = "";

		try {
			int commandTypeInt = Integer.parseInt(commandType);

			if (commandTypeInt == 1) encodedCommand = "$01$" + data;
			else
			{
				commandType = new DecimalFormat("00").format(commandTypeInt);
				encodedCommand = "$" + commandType + dataLength + "$" + new String(Base64Coder.encode(hexToBytes(data)));
			}
			return encodedCommand;
		} catch (Exception e) { return ""; }
	}
	/**
	 * Reads two hex digits per byte, high nibble first, so "0A0B" becomes {10, 11}. An odd-length
	 * string throws on the last pair.
	 */
	private static byte[] hexToBytes(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
			                      + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	final void playData(String encodedData)
	{
		if (audioRouter == null) audioRouter = new SettingsLoader();
		// A null argument restores the default settings, and any other string is parsed into the
		// loader.
		if (encodedData == null) audioRouter.loadDefaults();
		else audioRouter.parse(encodedData);
	}

	private Object startRecording(int type, String key)
	{
		// Registers the receiver again when release has removed it.
		registerHeadsetReceiver();

		// Callers must set waiting-for-device first. readInfo does this directly, and the start
		// methods do it through notifyWaitingForDevice.
		if (state != SwiperControllerState.STATE_WAITING_FOR_DEVICE) return null;

		if (audioRouter == null) {
			audioRouter = new SettingsLoader();
			try { audioRouter.loadDefaults(); }
			catch (Exception e) {
				notifyError("Failed to start recorder.");
				return null;
			}
		}

		// KSN reads use secondaryGain. All other commands use primaryGain, which is doubled when
		// the model name contains Nexus 9, so 0.6 becomes 1.2 there.
		boolean isSecureTransaction = type != CommandType.GET_KSN;
		double volume = isSecureTransaction ? Build.MODEL.contains("Nexus 9") ? 2 * primaryGain : primaryGain : secondaryGain;
		recorder = new AudioSwiperReader(context, handler, type, recordingEnabled, volume, timeout, key, audioRouter);
		if (recorder == null) {
			notifyError("Failed to start recorder.");
			return null;
		}

		state = SwiperControllerState.STATE_RECORDING;

		// These three commands block the caller inside start and return the reader's result
		// directly, with no background thread.
		if (type == CommandType.FIRMWARE_VERSION) {
			recorder.start();
			return recorder.getFirmwareVersion();
		}

		if (type == CommandType.BATTERY_VOLTAGE) {
			recorder.start();
			return recorder.getBatteryVoltage();
		}

		if (type == CommandType.SET_FID) {
			recorder.start();
			return recorder.getSetFidResult();
		}

		// Other commands run on a background thread, and their results arrive through the handler.
		recordingThread = new Thread(recorder);
		recordingThread.start();
		return null;
	}

	final void stopRecording()
	{
		// Stops the reader, then waits for its thread to finish before resetting the state. The
		// join blocks the caller, and an interrupt during the wait is swallowed.
		if (recorder != null) recorder.stop();

		try {
			if (recordingThread != null && recordingThread.isAlive())
				recordingThread.join();
		}   catch (InterruptedException e) { }

		state = SwiperControllerState.STATE_IDLE;
	}

	final boolean checkVolumeControl()
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int streamType = AudioManager.STREAM_MUSIC;
		int currentStreamVolume = audioManager.getStreamVolume(streamType);
		int maxStreamVolume = audioManager.getStreamMaxVolume(streamType);
		// Sets the music stream to its maximum and checks whether the change took effect, then
		// restores the previous level. The method returns false when the volume stayed below
		// maximum.
		audioManager.setStreamVolume(streamType, maxStreamVolume, AudioManager.FLAG_VIBRATE);
		boolean volumeControllable = audioManager.getStreamVolume(streamType) == maxStreamVolume;
		audioManager.setStreamVolume(streamType, currentStreamVolume, AudioManager.FLAG_VIBRATE);
		return volumeControllable;
	}

	// callbacks

	private void notifyWaitingForDevice()
	{
		// Set first, so startRecording sees waiting-for-device after the listener has been told.
		state = SwiperControllerState.STATE_WAITING_FOR_DEVICE;
		logDebug("onWaitingForDevice()");
		if (listener != null) listener.onWaitingForDevice();
		else logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
	}

	final void notifyNoDeviceDetected()
	{
		// Reset before the callback, so a listener that starts a new command from it passes the
		// idle check.
		state = SwiperControllerState.STATE_IDLE;
		logDebug("onNoDeviceDetected()");
		if (listener != null) listener.onNoDeviceDetected();
		else logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
	}

	final void notifyError(String errorMessage)
	{
		// Reset before the callback, so a listener can issue a new command from onError.
		state = SwiperControllerState.STATE_IDLE;
		logDebug("onError(): " + errorMessage);
		if (listener != null) listener.onError(errorMessage);
		else logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
	}
}
