package com.dortefen.certify.http;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;

/**
 * Watches a field and tells whether its text is valid. As an InputFilter it lets every edit
 * through unless a subclass limits it.
 */
public abstract class InputValidator implements TextWatcher, InputFilter {

    private String value = "";
    private boolean valid;

    protected abstract boolean check(String value);

    public boolean isValid() {
        return valid;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        value = s.toString().trim();
        valid = check(value);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return null;
    }
}
