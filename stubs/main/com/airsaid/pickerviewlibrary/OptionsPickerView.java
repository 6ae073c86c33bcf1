/*
 * Stand-in for com.airsaid.pickerviewlibrary.OptionsPickerView of the Airsaid "Android-PickerView-Library"
 * (com.airsaid.library:pickerview, served by no registry here). Only the members the app calls
 * (SettingsAdapter.doFlashOffSetup): one wheel (a NumberPicker) in a dialog with a confirm button.
 */
package com.airsaid.pickerviewlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;

public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context mContext;
    private ArrayList<T> mItems = new ArrayList<>();
    private String mLabel = "";
    private boolean mCyclic;
    private int mSelected;
    private OnOptionsSelectListener mListener;

    public OptionsPickerView(Context context) {
        mContext = context;
    }

    public void setPicker(ArrayList<T> items) {
        mItems = items;
    }

    public void setLabels(String label) {
        mLabel = label;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
    }

    public void setSelectOptions(int option1) {
        mSelected = option1;
    }

    public void setOnOptionsSelectListener(OnOptionsSelectListener listener) {
        mListener = listener;
    }

    public void show() {
        final NumberPicker wheel = new NumberPicker(mContext);
        String[] shown = new String[mItems.size()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = mItems.get(i) + " " + mLabel;
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(0, shown.length - 1));
        if (shown.length > 0) wheel.setDisplayedValues(shown);
        wheel.setWrapSelectorWheel(mCyclic);
        wheel.setValue(mSelected);
        new AlertDialog.Builder(mContext)
                .setView(wheel)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null && mItems.size() > 0)
                            mListener.onOptionsSelect(wheel.getValue(), 0, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
