package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Runnable used to deliver a progress message to a response handler.
 */
final class ProgressRunnable implements Runnable {
    /**
     * The handler may be null; the two message values are passed on exactly as given.
     */
    private DeviceResponseHandler deviceResponseHandler;
    private ProgressMessage progressMessage;
    private String additionalMessage;

    /**
     * Constructor to initialize the runnable that delivers a progress message
     * @param reader {@link LandiReader} for which progress message is related
     * @param deviceResponseHandler  {@link DeviceResponseHandler} which would be notified once progress message is available
     * @param progressMessage {@link ProgressMessage}  message code identifying the progress event.
     * @param additionalMessage {@link String} providing additional information regarding the message code
     */
    ProgressRunnable(LandiReader reader, DeviceResponseHandler deviceResponseHandler, ProgressMessage progressMessage, String additionalMessage){
        this.deviceResponseHandler = deviceResponseHandler;
        this.progressMessage = progressMessage;
        this.additionalMessage = additionalMessage;
    }

    @Override
    public void run() {
        // A null handler makes this a no-op, so progress can be posted when no listener was
        // supplied.
        if(null != this.deviceResponseHandler) {
            this.deviceResponseHandler.onProgress(this.progressMessage, this.additionalMessage);
        }
    }
}
