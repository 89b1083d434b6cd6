/*
 * Keeps the log text given at construction and, when run, delivers it unchanged to the service
 * listener's onRequestTransactionLog.
 */
package com.gardazo.xpos;

final class TransactionLogNotifier implements Runnable {
    private QPOSService service;
    private final String logText;

    TransactionLogNotifier(QPOSService service, String logText) {
        this.service = service;
        this.logText = logText;
    }

    @Override
    public final void run() {
        this.service.listener.onRequestTransactionLog(this.logText);
    }
}
