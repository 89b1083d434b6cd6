package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;

import java.util.Map;

/**
 * Allows for sending commands and listening to physical card swipes.
 */
public interface TransactionManager {
  /**
   * Starts background listener to wait for user to physically swipe a card.
   *
   * @param callback callback to call when user swipes a card
   */
  void waitForMagneticCardSwipe(DeviceResponseHandler callback);

  /**
   * Stops the background listener waiting for user to physically swipe a card.
   */
  void stopWaitingForMagneticCardSwipe();

  /**
   * Sends the specified command to the device.
   * @param commandData command parameters used to execute the command.
   * @param callback handler receiving the device response
   */
  public void sendCommand(Map commandData, DeviceResponseHandler callback);

  /**
   * Takes no callback, so the outcome of the cancel is not reported through this method.
   */
  public void cancelLastCommand();
}
