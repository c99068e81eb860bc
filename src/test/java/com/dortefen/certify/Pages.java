package com.dortefen.certify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Opens certification pages as TransActivity and CertifyRouter do, and waits for the server. */
final class Pages {
    private Pages() {}

    static ActivityController<CertifyActivity> open(String page, String q, Bundle bundle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CertifyActivity.class)
                .setData(new Uri.Builder().scheme("wubacer").path("main.com").fragment(page).build());
        if (q != null) intent.putExtra("q", q);
        if (bundle != null) intent.putExtra("bundle", bundle);
        return Robolectric.buildActivity(CertifyActivity.class, intent).setup();
    }

    static Fragment top(CertifyActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_certify);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** An 18-character ID number with its right check character. */
    static String idNumber(String first17) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (first17.charAt(i) - '0') * w[i];
        return first17 + "10X98765432".charAt(sum % 11);
    }
}
