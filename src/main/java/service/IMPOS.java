/*
 * Callback receiving the dongle identifier and response messages as strings.
 */
package service;

public interface IMPOS {
    void onReturnDongleId(String dongleId);
    void onResponse(String message);
}
