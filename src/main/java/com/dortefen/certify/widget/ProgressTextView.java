package com.dortefen.certify.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/** Text that is coloured from left to right over the given time, to pace reading it aloud. */
public class ProgressTextView extends TextView {

    private static final int COLOR = 0xFFFF552E;

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(final long duration) {
        final CharSequence text = getText().toString();
        final long start = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                float done = Math.min(1f, (System.currentTimeMillis() - start) / (float) duration);
                SpannableString span = new SpannableString(text);
                span.setSpan(new ForegroundColorSpan(COLOR), 0, Math.round(text.length() * done), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(span);
                if (done < 1f) {
                    postDelayed(this, 100);
                }
            }
        });
    }
}
