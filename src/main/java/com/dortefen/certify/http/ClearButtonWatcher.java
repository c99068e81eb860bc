package com.dortefen.certify.http;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a clear button at the end of a field while the field's validator holds a value (the
 * validator watches the field before this watcher, so it has read the new text); a tap on the
 * button empties the field.
 */
public class ClearButtonWatcher implements TextWatcher, View.OnTouchListener {

    private final EditText editText;
    private final InputValidator validator;
    private final Drawable clearButton;
    private final Drawable endDrawable;

    public ClearButtonWatcher(EditText editText, InputValidator validator) {
        this.editText = editText;
        this.validator = validator;
        int size = Math.round(editText.getTextSize());
        clearButton = ContextCompat.getDrawable(editText.getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setBounds(0, 0, size, size);
        endDrawable = editText.getCompoundDrawables()[2];
        editText.setOnTouchListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Drawable[] drawables = editText.getCompoundDrawables();
        editText.setCompoundDrawables(drawables[0], drawables[1],
                validator.getValue().isEmpty() ? endDrawable : clearButton, drawables[3]);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (editText.getCompoundDrawables()[2] == clearButton
                && event.getX() >= v.getWidth() - v.getPaddingRight() - clearButton.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                editText.setText("");
            }
            return true;
        }
        return false;
    }
}
