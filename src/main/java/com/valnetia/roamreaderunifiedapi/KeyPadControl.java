package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * Represents the keypad of the device.
 */
public abstract class KeyPadControl {
  /**
   * Which PIN encryption scheme the keypad is set up for; UNKNOWN means no scheme has been chosen
   * yet.
   */
  public enum PIN_TYPE {
    TDES_BLOCK_PIN,
    MASTER_SESSION_PIN,
    UNKNOWN
  }

  /**
   * Starts as UNKNOWN. In this class, only setPinType changes it.
   */
  protected KeyPadControl.PIN_TYPE pinType = KeyPadControl.PIN_TYPE.UNKNOWN;

  public KeyPadControl.PIN_TYPE getPinType() {
    return this.pinType;
  }

  /**
   * Accepts any value, including null. After a null, getPinType returns null rather than UNKNOWN.
   */
  public void setPinType(PIN_TYPE pinType) {
    this.pinType = pinType;
  }

  /**
   * Sets the click sound emitted by the device when a key is touched.
   *
   * @param keyBeepMinimum Minimum on time for the beep for the key
   * @param keyBeepMaximum Maximum on time for the beep for the key
   * @param callback handler receiving the device response
   */
  public abstract void setClickFrequency(Integer keyBeepMinimum, Integer keyBeepMaximum, DeviceResponseHandler callback);

  /**
   * Start the pin entry process with TDES Block Encryption
   * @param language language of the prompt
   * @param line1 First line of the pin entry prompt
   * @param line2 Second line of the pin entry prompt
   * @param pan Personal account number
   * @param keySlot Key store with key used to securely report the pin block
   * @param showAsterisks Whether the pin should be shown or not
   * @param delay Duration in milliseconds to perform pin bypass
   * @param callback handler receiving the device response
   */
  public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode language,
                                                          String line1,
                                                          String line2,
                                                          String pan,
                                                          String keySlot,
                                                          Boolean showAsterisks,
                                                          Integer delay,
                                                          DeviceResponseHandler callback);

  /**
   * Start the pin entry process with Master/Session Key Encryption
   * @param language language of the prompt
   * @param line1 First line of the pin entry prompt
   * @param line2 Second line of the pin entry prompt
   * @param pan Personal account number
   * @param showAsterisks Whether the pin should be shown or not
   * @param delay Duration in milliseconds to perform pin bypass
   * @param callback handler receiving the device response
   */
  public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode language,
                                                                 String line1,
                                                                 String line2,
                                                                 String pan,
                                                                 Boolean showAsterisks,
                                                                 Integer delay,
                                                                 DeviceResponseHandler callback);
}
