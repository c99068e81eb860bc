package com.dortefen.certify.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/** A search box that hands each change of its text to the listener. */
public class SearchView extends EditText {

    private SearchChangeListener listener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onTextChange(s.toString().trim());
                }
            }
        });
    }

    public void setChangeListener(SearchChangeListener listener) {
        this.listener = listener;
    }

    public interface SearchChangeListener {
        boolean onTextChange(String text);
    }
}
