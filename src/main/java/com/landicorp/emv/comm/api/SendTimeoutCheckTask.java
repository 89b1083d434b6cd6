/*
 * Runs on a Timer; when it fires during a master-slave exchange that is still sending or
 * receiving, it flushes pending sends, resets the state to IDLE and posts a timeout through
 * callBackHandler.
 */
package com.landicorp.emv.comm.api;

import java.util.TimerTask;

final class SendTimeoutCheckTask extends TimerTask
{
    private AudioJackManager manager;

    SendTimeoutCheckTask(AudioJackManager manager)
    {
        this.manager = manager;
    }

    // Abandons a pending master-slave exchange and reports the timeout to the callback.
    @Override
    public final void run()
    {
        // The state check, flush and reset run as one step with respect to other code that
        // synchronizes on manager.lock.
        synchronized (this.manager.lock)
        {
            // In any other state, or outside MODE_MASTERSLAVE, firing the timer changes nothing.
            if ((ExchangeConstants.RECEIVING == this.manager.state) || (ExchangeConstants.SENDING == this.manager.state))
                if (CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE == this.manager.communicationMode)
                {
                    this.manager.mCommController.flushSending();
                    this.manager.state = ExchangeConstants.IDLE;
                    // The state is reset to IDLE whether or not callBack and callBackHandler
                    // exist; both must be non-null for the timeout to be posted.
                    if ((this.manager.callBack != null) && (this.manager.callBackHandler != null))
                        this.manager.callBackHandler.PostMessageForTimeout(this.manager.callBack);
                }
        }
    }
}
