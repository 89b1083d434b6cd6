/*
 * Runnable that passes its ArrayList of applications unchanged to
 * service.listener.onRequestSelectEmvApp on whichever thread executes it.
 */
package com.gardazo.xpos;

import java.util.ArrayList;

/**
 * Sends EMV application list for selection to callback interface
 */
final class SelectEmvAppRunnable implements Runnable {

    private QPOSService service;
    private final ArrayList appList;

    SelectEmvAppRunnable(QPOSService service, ArrayList appList) {
        this.service = service;
        this.appList = appList;
    }

    @Override
    public final void run() {
        service.listener.onRequestSelectEmvApp(appList);
    }
}
