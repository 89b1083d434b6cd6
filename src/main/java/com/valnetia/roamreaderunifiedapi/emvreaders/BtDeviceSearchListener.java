package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * Stops the scan only when a device matches both the name and the MAC from the audio reply. Either
 * stop path opens scanCondition so doInBackground wakes.
 */
final class BtDeviceSearchListener implements DeviceSearchListener {
    private BtPairingTask task;

    BtDeviceSearchListener(BtPairingTask task) {
        this.task = task;
    }

    @Override
    public final void discoverComplete() {
        LogUtils.write(RP450cDeviceManager.TAG, "discoverComplete");
        // Ending without a match still wakes the waiter. deviceMatched stays false, so the task
        // reports 2. The search has stopped already (only stopDiscovery reports completion); a
        // second stop would wait on the manager's lock, which the open after a match holds.
        this.task.scanCondition.open();
    }

    @Override
    public final void discoverOneDevice(DeviceInfo deviceInfo) {
        LogUtils.write(RP450cDeviceManager.TAG, "name=" + deviceInfo.getName() + ", mac=" + deviceInfo.getIdentifier());
        // Null names are skipped before equals. A name match with a different MAC keeps the scan
        // going.
        if (deviceInfo.getName() == null) {
            LogUtils.write(RP450cDeviceManager.TAG, "name=null");
        } else if (deviceInfo.getName().equals(this.task.btName)) {
            LogUtils.write(RP450cDeviceManager.TAG, "bt name match,btName=" + this.task.btName);
            if (deviceInfo.getIdentifier().equals(this.task.btMacAddress)) {
                LogUtils.write(RP450cDeviceManager.TAG, "bt mac match, btMacStr=" + this.task.btMacAddress);
                CommunicationManagerBase.stopSearchDevices();
                this.task.deviceMatched = true;
                this.task.scanCondition.open();
            } else {
                LogUtils.write(RP450cDeviceManager.TAG, "bt mac not match");
            }
        }
    }
}
