package com.dortefen.certify.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows an image full size: a "drawable:///<id>" resource, or a photo file. A photo can be
 * deleted, which answers the fragment's request 789 with RESULT_OK.
 */
public class ImageDisplayer {

    public static final int REQUEST_DISPLAY = 789;
    private static final String DRAWABLE = "drawable:///";

    public Dialog display(final Fragment fragment, String uri, View anchor) {
        ImageView image = new ImageView(fragment.getContext());
        image.setAdjustViewBounds(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext()).setView(image).setNegativeButton("关闭", null);
        if (uri.startsWith(DRAWABLE)) {
            image.setImageResource(Integer.parseInt(uri.substring(DRAWABLE.length())));
        } else {
            image.setImageBitmap(BitmapFactory.decodeFile(uri));
            builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fragment.onActivityResult(REQUEST_DISPLAY, Activity.RESULT_OK, null);
                }
            });
        }
        return builder.show();
    }
}
