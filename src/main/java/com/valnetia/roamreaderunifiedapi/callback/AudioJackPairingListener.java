package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Steps of pairing a reader; onPairConfirmation asks the user to compare the code.
 */
public interface AudioJackPairingListener {
    void onPairConfirmation(String pairingCode, String deviceName);

    void onPairSucceeded();

    void onPairFailed();

    void onPairNotSupported();
}
