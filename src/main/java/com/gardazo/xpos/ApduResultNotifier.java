/*
 * Captures an APDU outcome (success flag, response string and status code) at construction. When
 * run as a Runnable, it passes those three values unchanged to the service listener's
 * onReturnApduResult.
 */
package com.gardazo.xpos;

final class ApduResultNotifier implements Runnable {
    private QPOSService service;
    private final boolean success;
    private final String response;
    private final int statusCode;

    ApduResultNotifier(QPOSService service, boolean success, String response, int statusCode) {
        this.service = service;
        this.success = success;
        this.response = response;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        this.service.listener.onReturnApduResult(this.success, this.response, this.statusCode);
    }

}
