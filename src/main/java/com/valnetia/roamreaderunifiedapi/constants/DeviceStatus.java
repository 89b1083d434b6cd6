package com.valnetia.roamreaderunifiedapi.constants;

import com.bbpos.swiper.SwiperController.SwiperControllerState;

/**
 * DeviceStatus simply updates user with what the device is doing at the
 * moment
 *
 */
public enum DeviceStatus {
    /**
     * Idle
     */
    STATE_IDLE (SwiperControllerState.STATE_IDLE),

    /**
     * Waiting for device
     */
    STATE_WAITING_FOR_DEVICE (SwiperControllerState.STATE_WAITING_FOR_DEVICE),

    /**
     * Recording
     */
    STATE_RECORDING (SwiperControllerState.STATE_RECORDING),

    /**
     * Decoding
     */
    STATE_DECODING (SwiperControllerState.STATE_DECODING);


    /**
     * Each constant holds one SDK state. getReaderState compares by identity, which is exact for
     * enum constants.
     */
    private SwiperControllerState swiperControllerState = null;

    DeviceStatus(SwiperControllerState swiperControllerState) {
        this.swiperControllerState = swiperControllerState;
    }

    /**
     * Get the corresponding reader state based on the given SDK swiper controller state
     *
     * @param swiperControllerState the SDK SwiperController state
     * @return the {@link DeviceStatus} or null if not found
     */
    public static DeviceStatus getReaderState(SwiperControllerState swiperControllerState) {
        // Returns null for an SDK state with no matching constant, and for null input, since no
        // constant holds null.
        for (DeviceStatus readerState : DeviceStatus.values()) {
            if (readerState.swiperControllerState == swiperControllerState) {
                return readerState;
            }
        }

        return null;
    }
}
