package com.dortefen.xxzl.ianus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * A see-through screen that asks for runtime permissions and tells the caller whether all were
 * granted. Permissions held already are answered at once.
 */
public class PermissionActivity extends Activity {
    private static Callback2 pending;

    public interface Callback2 {
        void onResult(boolean granted);
    }

    public static void request(Context context, String[] permissions, Callback2 callback) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onResult(true);
            return;
        }
        pending = callback;
        Intent intent = new Intent(context, PermissionActivity.class).putExtra("permissions", permissions);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Callback2 callback = pending;
        pending = null;
        finish();
        if (callback != null) {
            callback.onResult(granted);
        }
    }
}
