package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Also told when auto-detection on the audio jack starts and stops.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {
    void onDetectionStarted();

    void onDetectionStopped();
}
