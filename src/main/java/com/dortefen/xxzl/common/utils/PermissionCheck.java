package com.dortefen.xxzl.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks runtime permissions and asks for the missing ones through a headless fragment.
 */
public class PermissionCheck {

	public interface PermissionCallback {
		void onResult(boolean granted);
	}

	public static void checkAndrequestPermission(Context context, PermissionCallback callback, String... permissions) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			callback.onResult(true);
		} else if (context instanceof FragmentActivity) {
			RequestFragment fragment = new RequestFragment();
			fragment.callback = callback;
			fragment.permissions = missing.toArray(new String[missing.size()]);
			((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
					.add(fragment, "permission" + System.currentTimeMillis()).commitAllowingStateLoss();
		} else {
			callback.onResult(false);
		}
	}

	public static class RequestFragment extends Fragment {
		private PermissionCallback callback;
		private String[] permissions;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (permissions != null) {
				requestPermissions(permissions, 1);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (callback != null) {
				callback.onResult(granted);
			}
		}
	}
}
