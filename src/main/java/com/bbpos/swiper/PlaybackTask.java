/*
 * Streams the reader's intro or outro buffer into its shared streaming AudioTrack on a separate
 * thread, chunk by chunk. updateTrack switches buffers mid-stream and stopRunning ends the loop;
 * both are seen between chunk writes, and this thread releases the track on exit.
 */
package com.bbpos.swiper;

final class PlaybackTask implements Runnable {

	private AudioSwiperReader reader;
	private volatile boolean running;
	private volatile boolean trackChanged;
	private int trackType;
	private int repeatCount;

	public PlaybackTask(AudioSwiperReader reader, int currentType, int secondaryType) {
		this.reader = reader;
		running = false;
		trackChanged = false;
		trackType = currentType;
		repeatCount = secondaryType;
	}

	public final void stopRunning() {
		running = false;
	}

	public final void updateTrack(int currentType, int secondaryType) {
		trackChanged = true;
		trackType = currentType;
		repeatCount = secondaryType;
	}

	@Override
	public final void run() {
		running = true;
		reader.audioTrack.play();
		int set = 0;
		byte[] current = null;
		int size = 0;
		int repeats = repeatCount;

		// A repeat count of -1 loops until stopped; 2 plays the buffer twice.
		while (running && (repeats == -1 || repeats > 0)) {
			if (set != trackType || trackChanged) {
				trackChanged = false;
				if (trackType == TrackType.INTRO) {
					current = reader.introBuffer;
				} else if (trackType == TrackType.OUTRO) {
					current = reader.outroBuffer;
				}
				set = trackType;
				size = current.length;
				repeats = repeatCount;
			}
			for (int i = 0; i < size; i += AudioSwiperReader.minTrackBufferSize) {
				// With size 10000 and chunk 3000, the writes are 3000, 3000, 3000 and then 1000.
				int len = (i + AudioSwiperReader.minTrackBufferSize >= size) ? size - i : AudioSwiperReader.minTrackBufferSize;
				reader.audioTrack.write(current, i, len);
				if (trackChanged == true) {
					reader.audioTrack.flush();
					break;
				}
				if (!running) {
					reader.releaseTrack();
					return;
				}
			}
			if (repeats != -1) {
				--repeats;
			}
		}
		reader.releaseTrack();
	}
}
