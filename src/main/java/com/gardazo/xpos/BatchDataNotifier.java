/*
 * Holds a batch-data string captured at construction and, when run, passes it unchanged to the
 * service listener's onRequestBatchData.
 */
package com.gardazo.xpos;

final class BatchDataNotifier implements Runnable {
    private QPOSService service;
    private final String batchData;

    BatchDataNotifier(QPOSService service, String tlv) {
        this.service = service;
        this.batchData = tlv;
    }

    @Override
    public final void run() {
        this.service.listener.onRequestBatchData(this.batchData);
    }

}
