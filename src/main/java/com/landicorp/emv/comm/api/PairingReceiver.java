/*
 * Handles two Bluetooth broadcasts, and only when they concern the device held in the static
 * BluetoothManager.connectedDevice2. For a pairing request it sets the manager's pairing flag. It
 * passes any reported passkey to the static passkeyCb on a separate thread. It then answers the
 * request through ClsUtils, using the manager's pinCode or a pin taken from the device name. For a
 * bond state change it records the state through setBondState. It opens pairCondition on success,
 * on a user break, while pairing, or once createBond retries reach their limit; otherwise it
 * retries bonding on manager.connectedDevice.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;

/**
 * Handles pairing-request and bond-state broadcasts, acting only for the device held in
 * BluetoothManager.connectedDevice2; broadcasts for any other device are ignored.
 */
final class PairingReceiver extends BroadcastReceiver {
	/**
	 * The manager's connected, userBreak, pairing, bondAttempts, pinCode and pairCondition are
	 * read and updated through this reference. connectedDevice2, passkeyCb and mPassKey are static
	 * and are reached through the class instead.
	 */
	private BluetoothManager manager;

	PairingReceiver(BluetoothManager manager) {
		this.manager = manager;
	}

	/**
	 * The device checks come first, then the action decides the branch. A broadcast with any other
	 * action passes both checks and then does nothing.
	 */
	public final void onReceive(Context context, Intent intent) {
		BluetoothLog
				.e("BluetoothCommManager",
						"receive PairingRequest Broadcast:"
								+ intent.getAction());
		// getParcelableExtra returns null when the intent has no device extra, and that case is
		// logged and dropped below.
		BluetoothDevice device = (BluetoothDevice) intent
				.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
		if (device == null) {
			BluetoothLog.w("BluetoothCommManager", "device is null");
			return;
		}
		BluetoothLog.e("BluetoothCommManager", "BluetoothDevice="
				+ device);
		BluetoothLog.e("BluetoothCommManager", "btDeviceCmp="
				+ BluetoothManager.connectedDevice2);
		// only events for the device currently being paired are handled
		if (BluetoothManager.connectedDevice2 == null) {
			BluetoothLog.e("BluetoothCommManager",
					"btDeviceCmp==null,user close, so exit");
			return;
		}
		// An event from a device other than the stored one returns here, so only one device's
		// pairing is ever answered.
		if (!BluetoothManager.connectedDevice2.equals(device)) {
			BluetoothLog.e("BluetoothCommManager",
					"BluetoothDevice is not equal last,exit");
			return;
		}
		BluetoothLog.w("BluetoothCommManager",
				"BluetoothDevice equal last,coutinue...");
		if (intent.getAction().equals(
				"android.bluetooth.device.action.PAIRING_REQUEST")) {
			BluetoothLog.w("BluetoothCommManager", "PairingRequest");
			// The flag is set before the variant is read, so it is raised for every matched
			// pairing request, including one that later fails in the catch block below.
			BluetoothManager.setPairingFlag(this.manager, true);
			// Integer.MIN_VALUE marks a missing variant. It matches none of 0 to 5, so in either
			// pin branch it ends at the Incorrect pairing type log.
			int variant = intent
					.getIntExtra(
							BluetoothManager.EXTRA_PAIRING_VARIANT,
							Integer.MIN_VALUE);
			BluetoothLog.w("BluetoothCommManager", "Pair type=" + variant);
			// A passkey is looked up only for variants 2 and 4, first under PASSKEY and then under
			// PAIRING_KEY, with MIN_VALUE again meaning the extra is absent.
			if ((variant == 2) || (variant == 4)) {
				int passkey = intent.getIntExtra(
						"android.bluetooth.device.extra.PASSKEY",
						Integer.MIN_VALUE);
				if (passkey == Integer.MIN_VALUE) {
					BluetoothLog
							.w("BluetoothCommManager",
									"android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
					passkey = intent
							.getIntExtra(
									"android.bluetooth.device.extra.PAIRING_KEY",
									Integer.MIN_VALUE);
					if (passkey == Integer.MIN_VALUE) {
						BluetoothLog
								.w("BluetoothCommManager",
										"android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
					} else {
						// %06d pads to six digits, so 1234 becomes 001234. The string is only
						// logged; the callback receives the raw int.
						String strPasskey = String.format("%06d",
								new Object[] { Integer.valueOf(passkey) });
						BluetoothLog.w("BluetoothCommManager",
								"strPasskey=" + strPasskey);
						if (BluetoothManager.passkeyCb != null) {
							// The value is stored in the static field before start() because the
							// callback thread reads it from there, not from its constructor.
							BluetoothManager.mPassKey = passkey;
							new PasskeyCallbackThread(this)
									.start();
						} else {
							BluetoothLog.w("BluetoothCommManager",
									"passkeyCb=null");
						}
					}
				} else {
					String strPasskey = String.format("%06d",
							new Object[] { Integer.valueOf(passkey) });
					BluetoothLog.w("BluetoothCommManager",
							"strPasskey=" + strPasskey);
					if (BluetoothManager.passkeyCb != null) {
						// This is the same hand-off as the PAIRING_KEY path, but for a passkey
						// found directly under PASSKEY.
						BluetoothManager.mPassKey = passkey;
						new PasskeyCallbackThread2(this)
								.start();
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"passkeyCb=null");
					}
				}
			}
			// Any exception thrown in this block is caught below, logged as PAIRING failed and
			// printed. The bond-state branch is not reached for this broadcast either way.
			try {
				// When connected, the manager's pinCode is used; otherwise a pin is set only if
				// isInputLocked allows it.
				if (this.manager.connected) {
					String strPwd = this.manager.pinCode;
					BluetoothLog.w("BluetoothCommManager",
							"needSetpin=true--user ready setpin");
					// Variants 2 and 3 are answered with a confirmation of true and ignore strPwd.
					// Variants 0, 1 and 5 pass strPwd to setPin, setPasskey or
					// setRemoteOutOfBandData. A false result from any of them is only logged.
					if (variant == 0) {
						boolean success = ClsUtils.setPin(device
								.getClass(), device, strPwd);
						if (!success) {
							BluetoothLog.e("BluetoothCommManager",
									"setPin fail");
						}
					} else if (variant == 1) {
						boolean success = ClsUtils.setPasskey(
								device.getClass(),
								device, strPwd);
						if (!success) {
							BluetoothLog.e("BluetoothCommManager",
									"setPasskey fail");
						}
					} else if (variant == 2) {
						boolean success = ClsUtils.setPairingConfirmation(
								device.getClass(),
								device, true);
						if (!success) {
							BluetoothLog.e("BluetoothCommManager",
									"setPairingConfirmation fail");
						}
					} else if (variant == 3) {
						boolean success = ClsUtils.setPairingConfirmation(
								device.getClass(),
								device, true);
						if (!success) {
							BluetoothLog.e("BluetoothCommManager",
									"setPairingConfirmation fail");
						}
					} else if (variant == 4) {
						// nothing is set for this pairing variant
					} else if (variant == 5) {
						boolean success = ClsUtils.setRemoteOutOfBandData(
								device.getClass(),
								device, strPwd);
						if (!success) {
							BluetoothLog.e("BluetoothCommManager",
									"setRemoteOutOfBandData fail");
						}
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"Incorrect pairing type received");
					}
				} else {
					if (BluetoothManager.isInputLocked(this.manager)) {
						// the default pin is the last four characters of the device name
						String strPin = device
								.getName()
								.substring(
										device.getName()
												.length() - 4);
						// For example, a device named Reader5678 has length 10, so substring(6)
						// yields 5678. The variant dispatch then matches the connected branch,
						// with strPin in place of pinCode.
						BluetoothLog.w("BluetoothCommManager",
								"defaultNeedSetpin=true--ready setpin");
						if (variant == 0) {
							boolean success = ClsUtils.setPin(
									device.getClass(),
									device, strPin);
							if (!success) {
								BluetoothLog.e("BluetoothCommManager",
										"setPin fail");
							}
						} else if (variant == 1) {
							boolean success = ClsUtils.setPasskey(
									device.getClass(),
									device, strPin);
							if (!success) {
								BluetoothLog.e("BluetoothCommManager",
										"setPasskey fail");
							}
						} else if (variant == 2) {
							boolean success = ClsUtils
									.setPairingConfirmation(
											device.getClass(),
											device, true);
							if (!success) {
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");
							}
						} else if (variant == 3) {
							boolean success = ClsUtils
									.setPairingConfirmation(
											device.getClass(),
											device, true);
							if (!success) {
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");
							}
						} else if (variant == 4) {
							// nothing is set for this pairing variant
						} else if (variant == 5) {
							boolean success = ClsUtils
									.setRemoteOutOfBandData(
											device.getClass(),
											device, strPin);
							if (!success) {
								BluetoothLog.e("BluetoothCommManager",
										"setRemoteOutOfBandData fail");
							}
						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Incorrect pairing type received");
						}
					} else {
						BluetoothLog
								.w("BluetoothCommManager",
										"defaultNeedSetpin=false--not setpin");
					}
				}
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"PAIRING failed");
				e.printStackTrace();
			}
		} else if (intent.getAction().equals(
				"android.bluetooth.device.action.BOND_STATE_CHANGED")) {
			// The switch uses device.getBondState() rather than a bond-state extra of the intent.
			BluetoothLog.w(
					"BluetoothCommManager",
					"ACTION_BOND_STATE_CHANGED--device.getBondState()="
							+ device.getBondState());
			switch (device.getBondState()) {
			case BluetoothDevice.BOND_NONE:
				BluetoothLog
						.w("BluetoothCommManager",
								"BOND_NONE--no bonded");
				// The values 10, 11 and 12 passed to setBondState equal the framework's BOND_NONE,
				// BOND_BONDING and BOND_BONDED.
				BluetoothManager.setBondState(this.manager, 10);
				// On a user break the wait ends at once: pairCondition is opened and no bonding
				// retry is made.
				if (this.manager.userBreak) {
					BluetoothLog
							.w("BluetoothCommManager",
									"BOND_NONE--no bonded--isBreakOpenProcess="
											+ this.manager.userBreak);
					if (this.manager.pairCondition != null) {
						this.manager.pairCondition.open();
						BluetoothLog.w("BluetoothCommManager",
								"BOND_NONE--mSetupBondCondition.open");
					}
				} else {
					BluetoothLog.w("BluetoothCommManager",
							"BOND_NONE--no bonded--isBreakOpenProcess="
									+ this.manager.userBreak);
					// This one-second sleep blocks onReceive itself before the pairing flag is
					// read. An interrupt only cuts the sleep short.
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager",
							"BOND_NONE--no bonded--pairing="
									+ this.manager.pairing);
					// If no pairing is under way, createBond is retried while bondAttempts is
					// below 6. Starting from 0, six retries raise it to 6, and the next BOND_NONE
					// opens pairCondition instead.
					if (!this.manager.pairing) {
						BluetoothLog.w("BluetoothCommManager",
								"BOND_NONE--no bonded--creatBondCount="
										+ this.manager.bondAttempts);

						if (this.manager.bondAttempts < 6) {
							try {
								BluetoothLog
										.w("BluetoothCommManager",
												"BOND_NONE--no bonded--createBond again...");
								BluetoothManager manager = this.manager;
								manager.bondAttempts = (manager.bondAttempts + 1);
								// The retry bonds manager.connectedDevice, not the
								// connectedDevice2 matched above. A false result or an exception
								// is only logged, and the next step waits for the next broadcast.
								boolean success = ClsUtils.createBond(
										this.manager.connectedDevice
												.getClass(),
										this.manager.connectedDevice);
								if (!success) {
									BluetoothLog
											.e("BluetoothCommManager",
													"ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
								}
							} catch (Exception e) {
								e.printStackTrace();
								BluetoothLog
										.e("BluetoothCommManager",
												"BOND_NONE--no bonded--ClsUtils.createBond Exception e");
							}
						} else {
							if (this.manager.pairCondition != null) {
								this.manager.pairCondition.open();
								BluetoothLog.w("BluetoothCommManager",
										"BOND_NONE--mSetupBondCondition.open");
							}
						}
					} else {
						// While the pairing flag is set, no retry is made and pairCondition is
						// opened with the recorded state left at 10.
						BluetoothLog
								.w("BluetoothCommManager",
										"BOND_NONE--no bonded--pairing, no createBond again");
						if (this.manager.pairCondition != null) {
							this.manager.pairCondition.open();
							BluetoothLog.w("BluetoothCommManager",
									"BOND_NONE--mSetupBondCondition.open");
						}
					}
				}
				break;
			case BluetoothDevice.BOND_BONDING:
				BluetoothLog.w("BluetoothCommManager",
						"BOND_BONDING--is bonding......");
				// The intermediate state is only recorded, and pairCondition is left as it is.
				BluetoothManager.setBondState(this.manager, 11);
				break;
			case BluetoothDevice.BOND_BONDED:
				BluetoothLog.w("BluetoothCommManager",
						"BOND_BONDED--finish bonding");
				BluetoothManager.setBondState(this.manager, 12);
				// Bonding is complete here, so pairCondition is opened, the same release used for
				// a user break, an active pairing and exhausted retries.
				if (this.manager.pairCondition != null) {
					this.manager.pairCondition.open();
					BluetoothLog.w("BluetoothCommManager",
							"BOND_BONDED--mSetupBondCondition.open");
				}
			}
		}
	}
}
