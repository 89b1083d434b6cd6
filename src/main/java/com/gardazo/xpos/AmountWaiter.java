/*
 * Blocks a caller until another thread confirms or cancels an amount entry. waitSetAmount asks the
 * service to prompt for an amount, then polls a shared volatile state every 20 ms until
 * confirmWaitSetAmount or cancelWaitSetAmount changes it.
 */
package com.gardazo.xpos;

public class AmountWaiter {
    private volatile String amountState = "WAITING_AMOUNT";
    private QPOSService service;

    protected AmountWaiter(QPOSService service) {
        this.service = service;
    }

    /**
     * If a confirmation is already recorded, this returns true at once without prompting. A
     * confirmed wait resets the state, so the next call prompts again.
     */
    protected boolean waitSetAmount() {
        if (amountState.equals("SET_AMOUNT")) {
            return true;
        }

        amountState = "WAITING_AMOUNT";

        service.onRequestSetAmount();

        while (true) {
            if (!amountState.trim().equals("WAITING_AMOUNT")) {
                SdkLog.logDebug("getWaitSetAmountState = "
                        + amountState);
                if (amountState.equals("CANCEL_AMOUNT")) {
                    return false;
                } else if (amountState.equals("SET_AMOUNT")) {
                    amountState = "WAITING_AMOUNT";
                    return true;
                } else {
                    return false;
                }
            }


            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    protected void cancelWaitSetAmount() {

        SdkLog.logDebug("cancelWaitSetAmount");

        amountState = "CANCEL_AMOUNT";
    }

    protected void confirmWaitSetAmount() {

        SdkLog.logDebug("confirmWaitSetAmount");

        amountState = "SET_AMOUNT";
    }
}
