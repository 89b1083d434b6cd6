/*
 * Turns headset broadcasts into flag changes on the shared SwiperApi. A becoming-noisy broadcast
 * marks audio as noisy and stops recording. A plug broadcast clears that mark and recomputes
 * whether a swiper is attached, and it fires plug or unplug callbacks only on a change and only
 * while headsetConnected is set.
 */
package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

final class HeadsetReceiver extends BroadcastReceiver
{
	private SwiperApi swiperApi;

	HeadsetReceiver(SwiperApi swiperApi) { this.swiperApi = swiperApi; }

	public final void onReceive(Context context, Intent intent)
	{
		if( AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) ) {
			swiperApi.audioNoisy = true;
			swiperApi.stopRecording();
		}

		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ) {
			swiperApi.audioNoisy = false;

			// A device counts as a swiper only when the extras report both state 1 and microphone
			// 1, so headphones without a microphone read as unplugged.
			boolean currentSwiperDetected = intent.getExtras().getInt("state") == 1 && intent.getExtras().getInt("microphone") == 1;
			// Repeated plug broadcasts with an unchanged result return here, so each transition
			// fires one callback.
			if(currentSwiperDetected == swiperApi.swiperDetected) return;
			swiperApi.swiperDetected = currentSwiperDetected;

			if( swiperApi.swiperDetected ) {
				SwiperApi.logDebug("onDevicePlugged()");
				if(swiperApi.headsetConnected) {
					if (swiperApi.listener != null) swiperApi.listener.onDevicePlugged();
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
				}

			} else {
				SwiperApi.logDebug("onDeviceUnplugged()");
				if(swiperApi.headsetConnected) {
					if (swiperApi.listener != null) swiperApi.listener.onDeviceUnplugged();
					else SwiperApi.logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
				}
				// Unplugging stops recording even when headsetConnected is false, which also
				// resets the state to idle.
				swiperApi.stopRecording();
			}
		}
	}
}
