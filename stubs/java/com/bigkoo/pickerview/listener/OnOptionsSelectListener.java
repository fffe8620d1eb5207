// Replacement for Android-PickerView's OnOptionsSelectListener, written for this project from
// its call sites: the picked index of each wheel (0 for a wheel that is not there) and the view
// that confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
