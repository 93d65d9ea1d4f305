/*
 * Checks and requests the BLUETOOTH_CONNECT runtime permission, which exists only from Android 12
 * (API 31). On older versions the check reports the permission as granted and the request does
 * nothing.
 */
package pl.pw.btool.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AppPermissionsHelper {

	private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
			Manifest.permission.BLUETOOTH_CONNECT
	};

	public static boolean isBluetoothConnectGranted(Activity ctx) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
				|| ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
				== PackageManager.PERMISSION_GRANTED;

	}

	public static void requestBluetoothPermissions(Activity ctx, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The answer arrives in the activity's onRequestPermissionsResult with the same
			// requestCode.
			ActivityCompat.requestPermissions(
					ctx,
					ANDROID_12_BLE_PERMISSIONS,
					requestCode);
		}
	}
}
