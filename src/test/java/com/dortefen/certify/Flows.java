package com.dortefen.certify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Random;
import java.util.UUID;

/** Starts the certification flows as JS does, through TransActivity, and plays the user's part. */
public final class Flows {
    private Flows() {}

    private static final Random RANDOM = new Random();

    /** Logs a new user in and answers its id. */
    static String login() {
        String user = UUID.randomUUID().toString();
        CertifyApp.getInstance().config("YOUR_APP_ID", user, user);
        return user;
    }

    public static String newId() {
        // a birth date and sequence of their own, so that no two tests of a run share a number (the server keeps one account per number)
        return Pages.idNumber(String.format("110105%04d%02d%02d%03d", 1950 + RANDOM.nextInt(56), 1 + RANDOM.nextInt(12),
                1 + RANDOM.nextInt(28), RANDOM.nextInt(1000)));
    }

    /** CertifyApp.startCertify(type, url) from a caller, then the page that TransActivity opens after the item's index. */
    static CertifyActivity start(String type, String url) throws Exception {
        Activity caller = Robolectric.setupActivity(Activity.class);
        CertifyApp.startCertify(caller, type, url, null);
        Intent trans = shadowOf(caller).getNextStartedActivityForResult().intent;
        TransActivity router = Robolectric.buildActivity(TransActivity.class, trans).setup().get();
        Pages.await(() -> shadowOf(router).peekNextStartedActivityForResult() != null);
        return open(shadowOf(router).getNextStartedActivityForResult().intent);
    }

    static CertifyActivity open(Intent intent) {
        return Robolectric.buildActivity(CertifyActivity.class, intent).setup().get();
    }

    static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog other than before (and other than a loading one) to show. */
    static Dialog dialog(Dialog before) throws InterruptedException {
        Pages.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's button (DialogInterface.BUTTON_*). */
    static void press(Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
}
