/*
 * Shows one or two linked NumberPicker columns in an AlertDialog; picking in the first column
 * refills the second from the matching sub-list, and the positive button reports both positions.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Stand-in for the Android-PickerView library, which no registry serves: only the members this
 * app calls. One or two columns of NumberPickers in a dialog; the second column follows the first.
 */
public class OptionsPickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int cancelColor;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final Builder builder;
    private final NumberPicker first, second;
    private final AlertDialog dialog;
    private List<List<String>> subs;
    private int select1, select2;

    private OptionsPickerView(final Builder builder) {
        this.builder = builder;
        LinearLayout columns = new LinearLayout(builder.context);
        first = new NumberPicker(builder.context);
        second = new NumberPicker(builder.context);
        columns.addView(first);
        columns.addView(second);
        first.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(second, subs == null ? null : subs.get(newVal), 0);
            }
        });
        dialog = new AlertDialog.Builder(builder.context).setView(columns).setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The third position is always 0 here because this stub has only two
                        // columns, while the library's setPicker also accepts a third list.
                        builder.listener.onOptionsSelect(first.getValue(), second.getValue(), 0, first);
                    }
                }).create();
    }

    public void setPicker(List<String> options) {
        setPicker(options, null);
    }

    /** Shows the options at the positions given to setSelectOptions before. */
    public void setPicker(List<String> options, List<List<String>> subOptions) {
        subs = subOptions;
        fill(first, options, select1);
        fill(second, subs == null ? null : subs.get(first.getValue()), select2);
    }

    /** Positions for the next setPicker. */
    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0);
    }

    public void setSelectOptions(int option1, int option2) {
        select1 = option1;
        select2 = option2;
    }

    public void show() {
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(builder.cancelColor);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private static void fill(NumberPicker column, List<String> items, int select) {
        column.setVisibility(items == null ? View.GONE : View.VISIBLE);
        if (items == null) return;
        column.setDisplayedValues(null);
        column.setMaxValue(items.size() - 1);
        column.setDisplayedValues(items.toArray(new String[items.size()]));
        column.setValue(select);
    }
}
