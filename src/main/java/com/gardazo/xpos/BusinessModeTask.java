/*
 * Starts the service command that matches a requested business mode. While the service is
 * connecting it polls every 30 ms, reporting UNKNOWN and stopping if the state turns to ERROR. A
 * busy service gets DEVICE_BUSY instead. Otherwise a pending command takes priority and runs as
 * code 30020 after a 500 ms pause. If none is pending, the mode picks a code that is both stored
 * with setCommandCode and passed to runCommand.
 */
package com.gardazo.xpos;

final class BusinessModeTask implements Runnable {
    private QPOSService service;
    private final BusinessMode mode;

    BusinessModeTask(QPOSService service, BusinessMode mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Only CONNECTING waits; any other state goes straight to the busy check. The wait has no
        // timeout and ends only on CONNECTED or ERROR.
        if (service.deviceState == DeviceState.CONNECTING) {
            while (service.deviceState != DeviceState.CONNECTED) {
                if (service.deviceState == DeviceState.ERROR) {
                    service.onError(QPOSService.Error.UNKNOWN);
                    return;
                }
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (service.busyState == BusyState.BUSY) {
            service.onError(QPOSService.Error.DEVICE_BUSY);
        } else {
            service.busyState = BusyState.IDLE;
            // The service is marked BUSY before the pending command is prepared, so a task
            // arriving during the 500 ms pause gets DEVICE_BUSY.
            if (service.hasPendingCommand()) {
                service.busyState = BusyState.BUSY;
                service.preparePendingCommand();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                service.setCommandCode(30020);
                service.runCommand(30020);
            } else {
                // The running flag is set before dispatch; a mode without a case below still sets
                // it but starts no command.
                service.setCommandRunning(true);
                switch (mode) {
                    case BusinessMode_DO_TRADE:
                        service.setCommandCode(30001);
                        service.runCommand(30001);
                        break;
                    case BusinessMode_GET_POS_ID:
                        service.setCommandCode(30005);
                        service.runCommand(30005);
                        break;
                    case BusinessMode_GET_POS_INFO:
                        service.setCommandCode(30006);
                        service.runCommand(30006);
                        break;
                    case BusinessMode_DO_TRADE_QF:
                        service.setCommandCode(30002);
                        service.runCommand(30002);
                        break;
                    case BusinessMode_UPDATE_FIRMWARE:
                        service.setCommandCode(30007);
                        service.runCommand(30007);
                        break;
                    case BusinessMode_SIGNATURE:
                        service.setCommandCode(30008);
                        service.runCommand(30008);
                        break;
                    case BusinessMode_GET_PIN:
                        service.setCommandCode(30009);
                        service.runCommand(30009);
                        break;
                    case BusinessMode_POWER_ON_ICC:
                        service.setCommandCode(30012);
                        service.runCommand(30012);
                        break;
                    case BusinessMode_POWER_OFF_ICC:
                        service.setCommandCode(30013);
                        service.runCommand(30013);
                        break;
                    case BusinessMode_SEND_APDU:
                        service.setCommandCode(30014);
                        service.runCommand(30014);
                }
            }
        }
    }
}
