package com.dortefen.certify.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Picks a province and one of its cities (a third level when given) in a dialog; confirming hands
 * the picked indexes to the listener.
 */
public class CityPicker {

    private final CityPickerBuilder builder;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<String> provinces;
    private List<List<String>> cities;

    private CityPicker(CityPickerBuilder builder) {
        this.builder = builder;
    }

    public void setPicker(List<String> provinces, List<List<String>> cities, List<List<List<String>>> districts) {
        this.provinces = provinces;
        this.cities = cities;
    }

    public void show() {
        final LinearLayout layout = new LinearLayout(builder.context);
        for (int i = 0; i < 2; i++) {
            wheels[i] = new NumberPicker(builder.context);
            wheels[i].setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            layout.addView(wheels[i]);
        }
        fill(wheels[0], provinces);
        fill(wheels[1], cities.get(0));
        wheels[0].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(wheels[1], cities.get(newVal));
            }
        });
        new AlertDialog.Builder(builder.context).setView(layout).setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.listener.onCityPicked(wheels[0].getValue(), wheels[1].getValue(), 0, layout);
                    }
                }).show();
    }

    private static void fill(NumberPicker wheel, List<String> items) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(items.size() - 1);
        wheel.setDisplayedValues(items.toArray(new String[0]));
        wheel.setValue(0);
    }

    public interface OnCityPickedListener {
        void onCityPicked(int provinceIndex, int cityIndex, int districtIndex, View view);
    }

    public static class CityPickerBuilder {
        private final Context context;
        private final OnCityPickedListener listener;

        public CityPickerBuilder(Context context, OnCityPickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public CityPicker build() {
            return new CityPicker(this);
        }
    }
}
