/*
 * Captures a TransactionResult at construction; running it forwards that same object to the
 * service listener's onRequestTransactionResult on whichever thread executes it.
 */
package com.gardazo.xpos;

final class TransactionResultNotifier implements Runnable {
    private QPOSService service;
    private final QPOSService.TransactionResult result;

    TransactionResultNotifier(QPOSService service, QPOSService.TransactionResult transactionResult) {
        this.service = service;
        this.result = transactionResult;
    }

    @Override
    public final void run() {
        this.service.listener.onRequestTransactionResult(this.result);
    }

}
