/*
 * Drives one exchange with an audio-jack card reader on the calling thread. It raises the music
 * stream volume and opens a 44.1 kHz mono recorder. It then plays a command tone, or for a card
 * swipe streams a looping intro through a PlaybackTask, and feeds fixed-size sample blocks into a
 * CryptoUtil detector until a packet arrives, a limit passes or a stop is seen. The packet is
 * decoded by CardPacketParser, and each outcome reaches the Handler as a SwiperEvent message.
 * Every return path of start() goes through finish(); stop() may be called from another thread and
 * is seen through the volatile running and state fields.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.HashMap;
import java.util.Locale;

final class AudioSwiperReader implements Runnable
{
	/**
	 * The what value of every message notifyState posts; the event itself travels as its ordinal
	 * in arg1 and arg2.
	 */
	private static final int AUDIO_SWIPER_STATUS_INFORMATION = 2;
	/**
	 * The last event sent, or INTERRUPTED set by stop(). It is volatile because stop() writes it
	 * from another thread, and recordAndDecode checks it after its loop.
	 */
	private volatile SwiperEvent state;
	/**
	 * Cleared by stop() and finish(). The read loops test it around each blocking read, so a stop
	 * takes effect within about one read block.
	 */
	private volatile boolean running;
	private final int sampleRate = AudioConfig.DEFAULT;
	private int decoderMode = DetectorMode.DEFAULT;
	private int detectionLevel = 0;
	private CryptoUtil signalDetector = null;

	private Context context;
	private Handler handler;
	private AudioManager audioManager;
	private AudioRecord audioRecord;
	AudioTrack audioTrack;
	private PlaybackTask playbackTask;
	private Thread thread;
	/**
	 * Chunk size PlaybackTask uses when writing intro and outro data, and the buffer size of the
	 * streaming track built for card swipes.
	 */
	static int minTrackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
	private int originalVolume;
	/**
	 * The stream maximum plus the first setting, which is added as an offset; start() refuses to
	 * run unless the stream actually reaches this value.
	 */
	private int targetVolume;
	private boolean useAlternateInput;
	private int commandType;
	private boolean suppressFeedback;
	/**
	 * Measured in read blocks, not seconds. The constructor multiplies seconds by gainScale, so
	 * 1.5 s at 50 reads per second becomes 75.
	 */
	private int startOffset;
	/**
	 * Same unit as startOffset. For card swipes it is the read limit, and zero or less means
	 * waiting until a signal or a stop.
	 */
	private int timeoutSamples;
	private int fixedId;
	private byte[] setFidBuffer;
	private byte[] wakeupBuffer;
	/**
	 * Package-visible so PlaybackTask can stream them; start() builds them only for commands other
	 * than the tone commands and SET_FID.
	 */
	byte[] introBuffer;
	byte[] outroBuffer;

	private String firmwareVersion = "";
	private double batteryVoltage = -1;
	private String setFidResult = "";
	private String ksn = "";
	/**
	 * Filled in place by CardPacketParser.fillFields on a successful card decode and sent as the
	 * result object.
	 */
	private HashMap<String, String> cardData = new HashMap<String, String>();
	private SwiperController.DecodeResult decodeResult;
	private String decodeResultText;
	/**
	 * Set when the detector first reports a signal. It switches recordAndDecode's end condition
	 * from the read limit to the detector returning to idle.
	 */
	private boolean cardDetected = false;

	// number of recorder reads per second
	private static final int gainScale = (Build.VERSION.SDK_INT == 7 || android.os.Build.MODEL.equalsIgnoreCase("XT702") || (Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")))
			? 10
			: 50;
	private static final double PREAMBLE_SEC = 0.65;
	private static final double SILENCE_SEC = 0.02;
	/**
	 * One read block holds 1/gainScale second of 44.1 kHz audio: 882 samples at 50 reads per
	 * second, 4410 at 10.
	 */
	private static final int READ_BUFFER_SIZE = 44100/gainScale;
	/**
	 * Preamble length in read blocks: (int)(0.65*50) = 32, or 6 when gainScale is 10.
	 */
	private static final int PREAMBLE_SAMPLES = (int)(PREAMBLE_SEC*gainScale);
	private static final int SILENCE_SAMPLES = (int)(SILENCE_SEC*gainScale);
	private static final String deviceModel = android.os.Build.MODEL.toUpperCase(Locale.US);

	/**
	 * Converts second-based timing arguments to read blocks and fixes the target volume and
	 * detector settings; no audio object is opened until start().
	 */
	public AudioSwiperReader(Context context, Handler handler, int commandType, boolean suppressFeedback, double startOffset, double timeoutSamples, String fixedId, SettingsLoader sl) {
		this.context = context;
		this.handler = handler;
		this.commandType = commandType;
		this.suppressFeedback = suppressFeedback;
		this.startOffset = (int)(startOffset * gainScale);
		this.timeoutSamples = (int)(timeoutSamples * gainScale);
		// An empty id means 0. Any other text must parse as an int, or Integer.parseInt throws
		// NumberFormatException.
		this.fixedId = (!"".equals(fixedId)) ? Integer.parseInt(fixedId) : 0;

		running = true;
		state = SwiperEvent.IDLE;

		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Captured before start() changes the volume, so finish() can put it back.
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.targetVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + sl.getSetting1();
		useAlternateInput = sl.isSetting2();

		decoderMode = sl.getSetting3();
		detectionLevel = sl.getSetting4();
		signalDetector = new CryptoUtil(sampleRate, decoderMode, detectionLevel);
	}


	/**
	 * Only sets flags. The reading thread sees them after its current read and then calls finish()
	 * itself, so nothing is released here.
	 */
	final void stop() {
		running = false;
		state = SwiperEvent.INTERRUPTED;
	}

	@Override
	public final void run() {
		start();
	}

	/**
	 * Runs the whole exchange on the calling thread in a fixed order: volume, recorder, waveform,
	 * start recording, start playback, skip the offset blocks, decode.
	 */
	public final void start() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		boolean volumeOk = true;
		// If the first set misses the target, the call is repeated with FLAG_SHOW_UI so the system
		// volume panel appears. volumeOk stays false, though, so this run still ends with
		// FAIL_TO_START.
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != targetVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_VIBRATE);
			volumeOk = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == targetVolume);
			if (volumeOk == false) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, AudioManager.FLAG_SHOW_UI);
			}
		}
		if (volumeOk == false) {
			finish(SwiperEvent.FAIL_TO_START, "Volume warning not accepted");
			return;
		}

		// Releases a recorder left from an earlier start() on the same object before opening a new
		// one.
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
		}
		// 16-bit mono capture at 44.1 kHz with a 220500-byte internal buffer, which is 110250
		// samples or 2.5 s of audio.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 220500);
		boolean audioRecordOk = true;
		if (audioRecord == null) {
			audioRecordOk = false;
		} else if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			audioRecordOk = false;
		}
		if (audioRecordOk == false) {
			finish(SwiperEvent.FAIL_TO_START, "Failed to create audio recorder");
			return;
		}

		if (commandType == CommandType.SET_FID) {
			// Offsets go back to seconds for the generator, for example 75 blocks / 50 = 1.5 s.
			setFidBuffer = WaveformGenerator.createSetFidWave(fixedId, (double)startOffset / gainScale);
		}
		else if (commandType == CommandType.GET_KSN || commandType == CommandType.DETECT_SWIPER || commandType == CommandType.GET_FIRMWARE_VERSION
			|| commandType == CommandType.GET_BATTERY_VOLTAGE) {
			wakeupBuffer = WaveformGenerator.createCommandWave((double)startOffset / gainScale, (double)PREAMBLE_SAMPLES / gainScale, useAlternateInput);
		}
		else {
			introBuffer = WaveformGenerator.createIntroWave(useAlternateInput);
			outroBuffer = WaveformGenerator.createOutroWave();
		}

		// start audio input
		boolean succeed = true;
		if (audioRecord == null) {
			succeed = false;
		} else if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			succeed = false;
		} else {
			// Recording starts before any tone plays, so the reply that follows the tone is
			// captured.
			audioRecord.startRecording();
		}
		if (succeed == false) {
			finish(SwiperEvent.FAIL_TO_START, "Failed to start audio recorder");
			return;
		}

		int startDelay;
		if (commandType == CommandType.GET_KSN || commandType == CommandType.DETECT_SWIPER || commandType == CommandType.GET_FIRMWARE_VERSION
			|| commandType == CommandType.GET_BATTERY_VOLTAGE) {
			// play wakeup tone and read wakeup tone and response
			if (playBuffer(wakeupBuffer) == false) {
				finish(SwiperEvent.FAIL_TO_START, "Failed to start audio player");
				return;
			}
			// Blocks to pass before watching for a reply: with startOffset 75 and PREAMBLE_SAMPLES
			// 32, 107 blocks (about 2.14 s at 50 per second).
			startDelay = startOffset + PREAMBLE_SAMPLES;
		}
		else if (commandType == CommandType.SET_FID) {
			if (playBuffer(setFidBuffer) == false) {
				finish(SwiperEvent.FAIL_TO_START, "Failed to start audio player");
				return;
			}
			startDelay = startOffset;
		}
		else if (commandType == CommandType.SWIPE_CARD) {
			releaseTrack();
			// A streaming track sized to one chunk. One device model routes it to the voice-call
			// stream instead of music.
			audioTrack = new AudioTrack(deviceModel.equalsIgnoreCase("SM-T530NU") ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minTrackBufferSize, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1.0f, 1.0f);
			boolean audioTrackOk = true;
			if (audioTrack == null) {
				audioTrackOk = false;
			} else if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.release();
				audioTrack = null;
				audioTrackOk = false;
			}
			if (audioTrackOk == false) {
				finish(SwiperEvent.FAIL_TO_START, "Failed to create audio player");
				return;
			}
			// INTRO with repeat count -1 loops until recordAndDecode switches to the outro or
			// stopPlayback ends it.
			boolean trackStarted = startPlayback(TrackType.INTRO, -1);
			if (trackStarted == false) {
				finish(SwiperEvent.FAIL_TO_START, "Failed to start audio track");
				return;
			}
			startDelay = startOffset;
		}
		else {
			finish(SwiperEvent.FAIL_TO_START, "Unknown command");
			return;
		}

		// The skipped blocks still pass through processSamples, so detector state carries into
		// recordAndDecode; a packet completed here is not kept.
		boolean preambleRead = readFrames(startDelay);
		if (!preambleRead) {
			if (state == SwiperEvent.INTERRUPTED) {
				finish(state, "Interrupted");
			} else {
				finish(state, "Record failed");
			}
			return;
		}

		// read cmd response
		recordAndDecode();
	}

	/**
	 * Reads exactly frames blocks into one reused buffer. A failed or empty read sets ERROR and a
	 * stop seen after a read sets INTERRUPTED; both return false without calling finish(). Zero
	 * frames succeeds at once.
	 */
	private boolean readFrames(int frames) {
		if (frames == 0) {
			return true;
		}
		short[] samples = new short[READ_BUFFER_SIZE];
		for (int n=0; n<frames; ++n) {
			int samplesRead = audioRecord.read(samples, 0, READ_BUFFER_SIZE);
			if (samplesRead <= 0) {
				state = SwiperEvent.ERROR;
				return false;
			}
			if (!running) {
				state = SwiperEvent.INTERRUPTED;
				return false;
			}
			processSamples(samples);
		}
		return true;
	}

	/**
	 * Reads blocks until the detector yields a packet, the limit passes or a stop is seen. It then
	 * turns the decoded packet into a final event and result object and hands them to finish().
	 */
	private void recordAndDecode() {
		short[] samples = new short[READ_BUFFER_SIZE];
		int frameCount = 0;
		int limit = timeoutSamples;
		SwiperEvent notifyState;
		if (commandType == CommandType.SET_FID) {
			// The limit covers tone playback plus the reply. The 8-bit stereo buffer plays 88200
			// bytes per second, so a 44100-byte buffer adds 0.5 s; with a 1.0 s response time the
			// limit is (0.5 + 1.0 + 0.02) * 50 = 76 blocks.
			limit = (int)((setFidBuffer.length / 88200.0 + CardFormat.FORMAT_ID_SET_FID.getResponseTime() + SILENCE_SEC) * gainScale);
		}
		else if (commandType == CommandType.GET_KSN || commandType == CommandType.DETECT_SWIPER || commandType == CommandType.GET_FIRMWARE_VERSION
			|| commandType == CommandType.GET_BATTERY_VOLTAGE) {
			limit = (int)((wakeupBuffer.length / 88200.0 + CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getResponseTime() + SILENCE_SEC) * gainScale);
		}
		if (commandType == CommandType.SET_FID || commandType == CommandType.GET_FIRMWARE_VERSION
			|| commandType == CommandType.GET_BATTERY_VOLTAGE) {
			// DETECT_SWIPER sends no recording event. RECORDING_CARD also enables
			// CARD_SWIPE_DETECTED in processSamples.
			notifyState(SwiperEvent.RECORDING_INFO, "");
		}
		else if (commandType == CommandType.GET_KSN) {
			notifyState(SwiperEvent.RECORDING_KSN, "");
		}
		else if (commandType == CommandType.SWIPE_CARD) {
			notifyState(SwiperEvent.RECORDING_CARD, "");
		}

		cardDetected = false;
		while (true) {
			if (!running) {
				finish(SwiperEvent.INTERRUPTED, "Interrupted.");
				return;
			}
			int samplesRead = audioRecord.read(samples, 0, READ_BUFFER_SIZE);
			if (samplesRead <= 0) {
				finish(SwiperEvent.ERROR, "Record failed.");
				return;
			}

			++frameCount;
			byte[] packetData = processSamples(samples);

			// Once a signal has been seen, the run ends on a block with no packet while the
			// detector is idle. Before that, it ends after limit blocks, unless limit is zero or
			// less.
			boolean timesUp =
				(cardDetected && packetData.length == 0 && signalDetector.getState() == SignalState.IDLE)
				|| (!cardDetected && limit > 0 && frameCount >= limit);
			if (timesUp) {
				if (commandType == CommandType.SET_FID) {
					finish(SwiperEvent.SET_FID_FAILED, "");
				}
				else if (commandType == CommandType.GET_FIRMWARE_VERSION) {
					finish(SwiperEvent.NO_FIRMWARE_VERSION_DETECTED, "");
				}
				else if (commandType == CommandType.GET_BATTERY_VOLTAGE) {
					finish(SwiperEvent.NO_BATTERY_VOLTAGE_DETECTED, "");
				}
				else if (commandType == CommandType.DETECT_SWIPER) {
					finish(SwiperEvent.NO_SWIPER_DETECTED, "");
				}
				else if (commandType == CommandType.GET_KSN) {
					finish(SwiperEvent.NO_KSN_DETECTED, "");
				}
				else {
					finish(SwiperEvent.TIMEOUT, "Timeout.");
				}
				return;
			}

			if (packetData.length > 0) {
				// done reading cmd response
				if (commandType == CommandType.SWIPE_CARD) {
					// On this device model CARD_SWIPE_DETECTED is sent here, when the packet
					// completes, instead of at first signal in processSamples.
					if (android.os.Build.MODEL.contains("Nexus 9")) {
						notifyState(SwiperEvent.CARD_SWIPE_DETECTED, "");
					}
					if (suppressFeedback == false) {
						// Swaps the looping intro for the outro played twice; for other commands
						// the static tone track is stopped and released.
						startPlayback(TrackType.OUTRO, 2);
					}
				}
				else {
					stopPlayback();
				}

				byte[] decodedData = CardPacketParser.decode(packetData);
				decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
				decodeResultText = "";

				// More than one decoded byte counts as a response to parse. Null or shorter data
				// goes to the failure branches below, and each of them leaves the loop with a
				// failure event.
				if (decodedData != null && decodedData.length > 1) {
					// valid response received
				} else {
					decodeResult = CardPacketParser.getDecodeResult(decodedData);
					decodeResultText = CardPacketParser.getAsciiPayload(decodedData);
					if (commandType != CommandType.SWIPE_CARD  &&
						(decodedData == null || decodedData.length == 0)) {
						notifyState = SwiperEvent.DECODE_CARD_FAIL;
						break;
					}
					else if(commandType != CommandType.SWIPE_CARD  &&
						(CardPacketParser.isTapFailure(decodedData) || CardPacketParser.isCardNotSupported(decodedData)
							|| CardPacketParser.isSwipeFailure(decodedData))){
						// For non-swipe commands a tap, swipe or unsupported-card status becomes a
						// communication error; the per-command failure event is still chosen
						// below.
						decodeResult = SwiperController.DecodeResult.DECODE_COMM_ERROR;
					}
					if (commandType == CommandType.GET_FIRMWARE_VERSION) {
						notifyState = SwiperEvent.DECODE_FIRMWARE_VERSION_FAIL;
						break;
					}
					if (commandType == CommandType.GET_BATTERY_VOLTAGE) {
						notifyState = SwiperEvent.DECODE_BATTERY_VOLTAGE_FAIL;
						break;
					}
					else if (commandType == CommandType.SET_FID) {
						notifyState = SwiperEvent.DECODE_SET_FID_ACK_FAIL;
						break;
					}
					else if (commandType == CommandType.GET_KSN || commandType == CommandType.DETECT_SWIPER) {
						notifyState = SwiperEvent.DECODE_KSN_FAIL;
						break;
					}
					else if (commandType == CommandType.SWIPE_CARD) {
						notifyState = SwiperEvent.DECODE_CARD_FAIL;
						break;
					}
				}
				if (commandType == CommandType.SWIPE_CARD) {
					// Full-length swipe data can still carry a tap failure or unsupported-card
					// status; its parser result and text are then sent with DECODE_CARD_FAIL.
					if (CardPacketParser.isTapFailure(decodedData) ||CardPacketParser.isCardNotSupported(decodedData)){
						decodeResult = CardPacketParser.getDecodeResult(decodedData);
						decodeResultText = CardPacketParser.getAsciiPayload(decodedData);
						notifyState = SwiperEvent.DECODE_CARD_FAIL;
						break;
					}
				}
				// success
				decodeResult = SwiperController.DecodeResult.DECODE_SUCCESS;
				if (commandType == CommandType.GET_FIRMWARE_VERSION) {
					// Version parts are joined as first.second.third; an empty array counts as a
					// failure.
					String[] ver = CardPacketParser.getVersionParts(decodedData);
					if (ver.length == 0) {
						decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
						notifyState = SwiperEvent.DECODE_FIRMWARE_VERSION_FAIL;
					}
					else {
						firmwareVersion = new String(ver[0]+"."+ver[1]+"."+ver[2]);
						notifyState = SwiperEvent.DECODE_FIRMWARE_VERSION_SUCCESS;
					}
				}
				else if (commandType == CommandType.GET_BATTERY_VOLTAGE) {
					batteryVoltage = CardPacketParser.getBatteryVoltage(decodedData);
					// A voltage of -1, the field's starting value, is treated as failure.
					if (batteryVoltage == -1) {
						decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
						notifyState = SwiperEvent.DECODE_BATTERY_VOLTAGE_FAIL;
					}
					else {
						notifyState = SwiperEvent.DECODE_BATTERY_VOLTAGE_SUCCESS;
					}
				}
				else if (commandType == CommandType.SET_FID) {
					// For SET_FID the ASCII payload is the result text; an empty payload counts as
					// a failure.
					String error = CardPacketParser.getAsciiPayload(decodedData);
					if ("".equals(error)) {
						decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
						notifyState = SwiperEvent.DECODE_SET_FID_ACK_FAIL;
					}
					else {
						setFidResult = error;
						notifyState = SwiperEvent.DECODE_SET_FID_ACK_SUCCESS;
					}
				}
				else if (commandType == CommandType.GET_KSN || commandType == CommandType.DETECT_SWIPER) {
					ksn = CardPacketParser.getKsn(decodedData);
					if ("".equals(ksn)) {
						decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
						notifyState = SwiperEvent.DECODE_KSN_FAIL;
					}
					else {
						notifyState = SwiperEvent.DECODE_KSN_SUCCESS;
					}
				}
				else if (CardPacketParser.isKsnFormat(decodedData)) {
					ksn = CardPacketParser.getKsn(decodedData);
					if ("".equals(ksn)) {
						decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
						notifyState = SwiperEvent.DECODE_KSN_FAIL;
					}
					else {
						notifyState = SwiperEvent.DECODE_KSN_SUCCESS;
					}
				}
				else {
					CardPacketParser.fillFields(decodedData, cardData);
					CardPacketParser.isKnownFormat(decodedData);
					notifyState = SwiperEvent.DECODE_CARD_SUCCESS;
				}
				break;
			}
		}

		// record stopped
		if (state == SwiperEvent.INTERRUPTED) {
			finish(SwiperEvent.INTERRUPTED, "Interrupted.");
			return;
		}

		// swiper output detected
		if (commandType == CommandType.DETECT_SWIPER) {
			// For DETECT_SWIPER only whether a KSN decoded matters; the KSN itself is not sent.
			if (notifyState == SwiperEvent.DECODE_KSN_SUCCESS) {
				this.finish(SwiperEvent.SWIPER_OUTPUT_DETECTED, "");
			} else {
				this.finish(SwiperEvent.NO_SWIPER_DETECTED, "");
			}

			return;
		}

		if (commandType == CommandType.SWIPE_CARD &&
			(decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL
				|| decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL
				|| decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED)){
			// Swipe, tap and unsupported-card failures send the keys decodeResultString and
			// decoderResult, so the listener gets the parser's text and result.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("decodeResultString", decodeResultText);
			map.put("decoderResult", decodeResult);
			finish(notifyState, map);
		}
		else {
			// finish audio record
			Object obj = null;
			// These successes send null; the listener reads the values through getFirmwareVersion,
			// getBatteryVoltage or getSetFidResult.
			if (notifyState ==  SwiperEvent.DECODE_FIRMWARE_VERSION_SUCCESS ||
				notifyState == SwiperEvent.DECODE_BATTERY_VOLTAGE_SUCCESS ||
				notifyState == SwiperEvent.DECODE_SET_FID_ACK_SUCCESS) {
			}
			else if (notifyState == SwiperEvent.DECODE_KSN_SUCCESS) {
				obj = ksn;
			} else if (notifyState == SwiperEvent.DECODE_CARD_SUCCESS) {
				obj = cardData;
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("decodeResultString", decodeResultText);
				map.put("decoderResult", decodeResult);
				obj = map;
			}

			if (commandType == CommandType.SWIPE_CARD && (suppressFeedback == false)) {
				// Lets the outro drain before finish() stops the track. The playback head is
				// polled every 100 ms, and the wait ends once it stops moving, the track is gone
				// or any exception occurs.
				int currentPos = 0;
				try {
					while (true) {
						if (audioTrack == null) {
							break;
						}
						int pos = audioTrack.getPlaybackHeadPosition();
						if (pos != currentPos) {
							currentPos = pos;
							Thread.sleep(100);
						} else {
							break;
						}
					}
				} catch (Exception e) {
				}
			}
			finish(notifyState, obj);
		}
	}

	/**
	 * Feeds samples one at a time and returns the packet as soon as one completes; later samples
	 * in the block are not fed. An empty array means no packet yet.
	 */
	private byte[] processSamples(short[] samples) {
		for (short sample : samples) {
			if (signalDetector.processSample(sample) == true) {
				// got valid signal return.
				return signalDetector.getPacket();
			}
			if (!cardDetected && signalDetector.isSignalDetected()) {
				// Sent at most once per decode phase, at first signal, and only while recording a
				// card.
				if (state == SwiperEvent.RECORDING_CARD && !android.os.Build.MODEL.contains("Nexus 9")) {
					notifyState(SwiperEvent.CARD_SWIPE_DETECTED, "");
				}
				cardDetected = true;
			}
		}
		return new byte[0];
	}

	/**
	 * Sets running false, joins and releases playback, stops and releases the recorder and
	 * restores the volume. Only then does it send the final event, so the listener sees the
	 * hardware already released.
	 */
	private void finish(SwiperEvent state, Object obj) {
		running = false;
		stopPlayback();

		if (audioRecord != null) {
			// Skips stop() on an uninitialized recorder, where AudioRecord.stop throws
			// IllegalStateException.
			if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
				audioRecord.stop();
			}
			audioRecord.release();
			audioRecord = null;
		}
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
		}
		notifyState(state, obj);
	}

	private void notifyState(SwiperEvent state, Object obj) {
		// Storing the event first lets the read loops and the post-loop check see it.
		this.state = state;
		Message msg = handler.obtainMessage(AUDIO_SWIPER_STATUS_INFORMATION, this.state.ordinal(), this.state.ordinal(), obj);
		handler.sendMessage(msg);
	}

	/**
	 * Replaces any current track with a static track holding the whole buffer, which plays once.
	 * It returns false for a null buffer, an uninitialized track or a track not playing after
	 * play().
	 */
	private boolean playBuffer(byte[] buffer) {
		if (buffer == null) {
			return false;
		}
		if (audioTrack != null) {
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.stop();
			}
			audioTrack.release();
			audioTrack = null;
		}
		// The buffer size equals the data length because a static track must hold the whole clip
		// before play().
		audioTrack = new AudioTrack(deviceModel.equalsIgnoreCase("SM-T530NU") ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, buffer.length, AudioTrack.MODE_STATIC);
		audioTrack.write(buffer, 0, buffer.length);
		audioTrack.setStereoVolume(1.0f, 1.0f);
		if (audioTrack == null) {
			return false;
		}
		if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			audioTrack.release();
			audioTrack = null;
			return false;
		}
		audioTrack.play();

		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			return false;
		}
		return true;
	}

	/**
	 * Called from both threads; once the field is null, a later call does nothing.
	 */
	final void releaseTrack() {
		if (audioTrack != null) {
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.stop();
			}
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * One PlaybackTask and thread are reused. The first call creates and starts them; later calls
	 * only switch the task's track, so the outro replaces the intro on the thread already writing.
	 */
	private boolean startPlayback(int currentType, int secondaryType) {
		if (audioTrack == null) {
			return false;
		}
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			return false;
		}
		if (playbackTask == null) {
			playbackTask = new PlaybackTask(this, currentType, secondaryType);
		} else {
			playbackTask.updateTrack(currentType, secondaryType);
		}
		if (thread == null) {
			thread = new Thread(playbackTask);
			thread.start();
		}
		return true;
	}

	/**
	 * Asks the task to end, waits for its thread, then clears both so a later startPlayback makes
	 * new ones. It also releases any remaining track, including the static tone track.
	 */
	private void stopPlayback() {
		if (playbackTask != null) {
			playbackTask.stopRunning();
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			playbackTask = null;
			thread = null;
		}
		releaseTrack();
	}

	/**
	 * Set by recordAndDecode; meaningful after the matching success event.
	 */
	final String getFirmwareVersion() {
		return firmwareVersion;
	}

	final double getBatteryVoltage() {
		return batteryVoltage;
	}

	final String getSetFidResult() {
		return setFidResult;
	}
}
