/*
 * Turns discovery broadcasts into calls on the manager's searchListener2. ACTION_DISCOVERY_STARTED
 * sets openState to START, which gates ACTION_FOUND handling. Each found device whose address is
 * not yet in deviceMap becomes a DeviceInfo holding channel, name, address and, when bondedDevices
 * is known, paired status, and is then stored as a name-to-address entry.
 * ACTION_DISCOVERY_FINISHED in START resets openState, may call discoverComplete, sets opening and
 * unregisters aclConnectReceiver. The three found-device branches repeat the same checks and
 * differ in which devices qualify and how the name is formed.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.landicorp.liu.comm.api.BluetoothLog;

final class DeviceFoundReceiver extends BroadcastReceiver {
    private BluetoothManager manager;
    
    DeviceFoundReceiver(BluetoothManager manager) {
          this.manager = manager;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Found devices are handled only while openState is START, which the started and finished
        // broadcasts below set and clear.
        if((manager.openState == ExchangeState.START) && BluetoothDevice.ACTION_FOUND.equals(action)) {
              BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
              BluetoothLog.w("BluetoothCommManager", new StringBuilder("find Device:").append(device.getName()).append(",address:").append(device.getAddress()).toString());
              // BluetoothDevice.getType exists only from API 18, so older platforms skip the type
              // filter and report every device under its plain name.
              if(Build.VERSION.SDK_INT >= 18) {
                  BluetoothLog.w("BluetoothCommManager", new StringBuilder(" api level>=18,level=:").append(Build.VERSION.SDK_INT).toString());
                  int bluetoothType = device.getType();
                  BluetoothLog.w("BluetoothCommManager", new StringBuilder(" device type:").append(bluetoothType).toString());
                  // LE-only devices are reported only in test mode, with a "-LE-4.0" suffix on the name
                  if(bluetoothType != BluetoothDevice.DEVICE_TYPE_CLASSIC && bluetoothType != BluetoothDevice.DEVICE_TYPE_UNKNOWN && bluetoothType != 3) {
                        BluetoothLog.w("BluetoothCommManager", new StringBuilder("isTestMode=").append(BluetoothManager.debugMode).toString());
                        if(BluetoothManager.debugMode) {
                            // The suffix marks the entry as LE. A device with no name gives
                            // "null-LE-4.0", because StringBuilder appends null as the text null.
                            String leDevName = new StringBuilder(String.valueOf("")).append(device.getName()).append("-LE-4.0").toString();
                            BluetoothLog.w("BluetoothCommManager", new StringBuilder("find Device:").append(leDevName).append(",address:").append(device.getAddress()).toString());
                            // Duplicates are found by scanning the map's values for the address.
                            // The same device seen again during a search is dropped even though
                            // its stored key is the suffixed name.
                            if(manager.deviceMap.containsValue(device.getAddress())) {
                                  BluetoothLog.e("BluetoothCommManager", new StringBuilder("Repeat find Device:").append(leDevName).toString());
                                  return;
                            }

                            // With no searchListener2 the device is neither reported nor recorded,
                            // so a later broadcast for the same address is handled again.
                            if(manager.searchListener2 != null) {
                                DeviceInfo devInfo = new DeviceInfo();
                                devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                                devInfo.setName(leDevName);
                                devInfo.setIdentifier(device.getAddress());
                                // A null bondedDevices leaves the paired status unset rather than
                                // reporting false.
                                if(manager.bondedDevices != null) {
                                    if(manager.bondedDevices.contains(device)) {
                                          devInfo.setBtPairedStatus(true);
                                          BluetoothLog.d("BluetoothCommManager", "this device paired");
                                    } else {
                                          devInfo.setBtPairedStatus(false);
                                          BluetoothLog.d("BluetoothCommManager", "this device not paired");
                                    }
                                } else {
                                    BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
                                }

                                // The listener is called before the map entry is written. If two
                                // devices share a name, put replaces the earlier entry, and the
                                // earlier address no longer counts as seen.
                                manager.searchListener2.discoverOneDevice(devInfo);
                                manager.deviceMap.put(leDevName, device.getAddress());
                            }
                        }
                  } else {
                        // Classic, dual-mode and unknown-type devices take this path. They are
                        // reported under getName() without a suffix, whatever debugMode is.
                        if(manager.deviceMap.containsValue(device.getAddress())) {
                            BluetoothLog.e("BluetoothCommManager", new StringBuilder("Repeat find Device:").append(device.getName()).toString());
                            return;
                        }

                        if(manager.searchListener2 != null) {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                            devInfo.setName(device.getName());
                            devInfo.setIdentifier(device.getAddress());
                            if(manager.bondedDevices != null) {
                              if(manager.bondedDevices.contains(device)) {
                                    devInfo.setBtPairedStatus(true);
                                    BluetoothLog.d("BluetoothCommManager", "this device paired");
                              } else {
                                    devInfo.setBtPairedStatus(false);
                                    BluetoothLog.d("BluetoothCommManager", "this device not paired");
                              }
                            } else {
                              BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
                            }

                            manager.searchListener2.discoverOneDevice(devInfo);
                            manager.deviceMap.put(device.getName(), device.getAddress());
                        }
                  }
              } else {
                  BluetoothLog.w("BluetoothCommManager", new StringBuilder(" api level<18,level=:").append(Build.VERSION.SDK_INT).toString());
                  if(manager.deviceMap.containsValue(device.getAddress())) {
                  	BluetoothLog.e("BluetoothCommManager", new StringBuilder("Repeat find Device:").append(device.getName()).toString());
                  	return;
                  }

                  if(manager.searchListener2 != null) {
                      DeviceInfo devInfo = new DeviceInfo();
                      devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                      devInfo.setName(device.getName());
                      devInfo.setIdentifier(device.getAddress());
                      if(manager.bondedDevices != null) {
                        if(manager.bondedDevices.contains(device)) {
                            devInfo.setBtPairedStatus(true);
                            BluetoothLog.d("BluetoothCommManager", "this device paired");
                        } else {
                            devInfo.setBtPairedStatus(false);
                            BluetoothLog.d("BluetoothCommManager", "this device not paired");
                        }
                      } else {
                        BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
                      }
                      manager.searchListener2.discoverOneDevice(devInfo);
                      manager.deviceMap.put(device.getName(), device.getAddress());
                  }
             }
        } else {
        	// Only this broadcast moves openState to START, and it is accepted in any state.
        	if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
        		BluetoothLog.e("BluetoothCommManager", "start search!");
                manager.openState = ExchangeState.START;
            } else if ((manager.openState == ExchangeState.START) && (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))) {
            	BluetoothLog.e("BluetoothCommManager", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
                manager.openState = ExchangeState.NOTSTART;
                // discoverComplete fires only while opening is false, and setOpening then sets it
                // to true. A later finished broadcast does not call the listener again while
                // opening stays true.
                if (manager.searchListener2 != null && !manager.opening) {
                	BluetoothLog.e("BluetoothCommManager", "complete search!");
                    manager.searchListener2.discoverComplete();
                    BluetoothManager.setOpening(manager, true);
                }
                
                if(manager.appContext == null) {
                  BluetoothLog.e("BluetoothCommManager", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                } else {
                	try {
                        // unregisterReceiver throws IllegalArgumentException when the receiver is
                        // not registered. That exception is caught and logged, as is any other, so
                        // the finished broadcast handling does not throw from here.
                        manager.appContext.unregisterReceiver(manager.aclConnectReceiver);
                 	} catch(IllegalArgumentException e) {
                 		BluetoothLog.w("BluetoothCommManager", "Receiver not registered--6--");
                	} catch(Exception e) {
                 		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--8--");
                	} 
                }
             }
        }
    }
}
