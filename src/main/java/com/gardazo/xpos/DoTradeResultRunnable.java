/*
 * Runnable that forwards a DoTradeResult and its Hashtable to service.listener.onDoTradeResult on
 * whichever thread runs it.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Sends payment result with associated data to callback interface
 */
final class DoTradeResultRunnable implements Runnable {

    private QPOSService service;
    private final QPOSService.DoTradeResult tradeResult;
    /**
     * The reference is kept as given, so changes the creator makes before run are seen by the
     * listener.
     */
    private final Hashtable data;

    DoTradeResultRunnable(QPOSService service, QPOSService.DoTradeResult tradeResult, Hashtable data) {
        this.service = service;
        this.tradeResult = tradeResult;
        this.data = data;
    }

    @Override
    public final void run() {
        service.listener.onDoTradeResult(tradeResult, data);
    }
}
