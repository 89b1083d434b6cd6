/*
 * Handles the result of a USB permission request. On a grant with a device it initializes USB on
 * the RalnoRo instance, sets Utilities.mPermission and picks a device name from the product ID; on
 * a denial it clears the permission and connection flags and shows a toast.
 */
package com.ralnoro.mpos.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.ralnoro.mpos.android.utils.Utilities;

final class UsbPermissionReceiver extends BroadcastReceiver {
	private RalnoRo ralnoRo;
	UsbPermissionReceiver( final RalnoRo im ) {
		ralnoRo = im;
	}

	@Override
	public final void onReceive( final Context context, final Intent intent ) {
		final String ACTION_USB_PERMISSION = "com.kanha.jio.usbTest.USB_PERMISSION";
		if ( ACTION_USB_PERMISSION.equals( intent.getAction() ) ) {
			synchronized ( this ) {
				UsbDevice device = intent.getParcelableExtra( UsbManager.EXTRA_DEVICE );
				// A missing extra counts as denied.
				if ( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) ) {
					if ( device != null ) {
						ralnoRo.initializeUSB( ralnoRo.mContext );

						Utilities.mPermission = true;

						// Product IDs other than 768 and 5137 leave deviceName as it was.
						if ( device.getProductId() == 768 ) {
							ralnoRo.deviceName = "RalnoRo2800";
						} else if ( device.getProductId() == 5137 ) {
							ralnoRo.deviceName = "RalnoRo3850";
						}

					}
				} else {
					Utilities.UsborBtConnected = false;
					Utilities.mPermission = false;
					Toast.makeText( context,
							String.valueOf( "Usb Permission Denied for device" ), Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
}
