package com.android.gmacs.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The SDK's dialogs. Type 1 is a list of choices; a tap goes to the listener given to initDialog.
 */
public class GmacsDialog extends Dialog {
    public static final int TYPE_LIST = 1;

    public GmacsDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private final int type;
        private AdapterView.OnItemClickListener listener;
        private String[] listTexts = new String[0];
        private GmacsDialog dialog;

        public Builder(Context context, int type) {
            this.context = context;
            this.type = type;
        }

        public Builder initDialog(AdapterView.OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setListTexts(String[] texts) {
            listTexts = texts;
            return this;
        }

        public GmacsDialog create() {
            dialog = new GmacsDialog(context);
            if (type == TYPE_LIST) {
                ListView listView = new ListView(context);
                listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, listTexts));
                listView.setOnItemClickListener(listener);
                dialog.setContentView(listView);
            }
            return dialog;
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
