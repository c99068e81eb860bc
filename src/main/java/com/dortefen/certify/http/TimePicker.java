package com.dortefen.certify.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog. Submit hands the picked date to the listener; the cancel button runs the
 * cancel listener. Only the year, month and day of setType are shown.
 */
public class TimePicker {

    private final AlertDialog dialog;
    private final DatePicker datePicker;

    private TimePicker(final TimePickerBuilder builder) {
        datePicker = new DatePicker(builder.context);
        datePicker.setBackgroundColor(builder.backgroundColor);
        if (builder.date != null) {
            datePicker.updateDate(builder.date.get(Calendar.YEAR), builder.date.get(Calendar.MONTH), builder.date.get(Calendar.DAY_OF_MONTH));
        }
        if (builder.start != null) {
            datePicker.setMinDate(builder.start.getTimeInMillis());
            datePicker.setMaxDate(builder.end.getTimeInMillis());
        }
        dialog = new AlertDialog.Builder(builder.context).setTitle(builder.title).setView(datePicker)
                .setPositiveButton(builder.submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        builder.listener.onTimeSelect(picked.getTime(), datePicker);
                    }
                })
                .setNegativeButton(builder.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (builder.cancelListener != null) {
                            builder.cancelListener.onClick(datePicker);
                        }
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(builder.submitColor);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(builder.cancelColor);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public interface TimePickerListener {
        void onTimeSelect(Date date, View v);
    }

    public static class TimePickerBuilder {
        private final Context context;
        private final TimePickerListener listener;
        private View.OnClickListener cancelListener;
        private String cancelText = "取消", submitText = "确认", title = "";
        private int backgroundColor = Color.WHITE, submitColor, cancelColor;
        private Calendar date, start, end;

        public TimePickerBuilder(Context context, TimePickerListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Year, month, day, hour, minute, second: this picker shows dates only. */
        public TimePickerBuilder setType(boolean[] type) {
            return this;
        }

        public TimePickerBuilder setCancelListener(View.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public TimePickerBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public TimePickerBuilder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public TimePickerBuilder setSubmitText(String submitText) {
            this.submitText = submitText;
            return this;
        }

        public TimePickerBuilder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public TimePickerBuilder setSubmitColor(int color) {
            this.submitColor = color;
            return this;
        }

        public TimePickerBuilder setCancelColor(int color) {
            this.cancelColor = color;
            return this;
        }

        public TimePickerBuilder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public TimePickerBuilder setRangeDate(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        /** The picker is always a dialog here. */
        public TimePickerBuilder setDialog(boolean dialog) {
            return this;
        }

        public TimePicker build() {
            return new TimePicker(this);
        }
    }
}
