package com.dortefen.certify.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;

/** A list of choices shown at the bottom of the screen; a tap hands its index on and closes the sheet. */
public class ActionSheet {

    public static class ActionSheetBuilder {
        private final AlertDialog.Builder builder;

        public ActionSheetBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public ActionSheetBuilder setItems(String[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        public AlertDialog show() {
            AlertDialog dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            return dialog;
        }
    }
}
