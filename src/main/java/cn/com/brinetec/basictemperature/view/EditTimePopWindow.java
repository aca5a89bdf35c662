/*
 * Shows the time-editing layout, and on dismiss asks the registered SaveTimeSetting to save before
 * the base class closes the popup.
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.com.brinetec.basictemperature.R;

/**
 * 编辑时间对话框
 */
public class EditTimePopWindow extends BasePopWindow {

    private SaveTimeSetting mSaveTimeSetting;

    public EditTimePopWindow(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // The save runs before super.dismiss; with no saver registered, the popup simply closes.
        if (mSaveTimeSetting != null)
            mSaveTimeSetting.saveTimeSetting();
        super.dismiss();
    }

    @Override
    protected View initPopWindow() {
        return ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pop_window_edit_time, null);
    }

    public void setSaveTimeSetting(SaveTimeSetting saveTimeSetting) {
        mSaveTimeSetting = saveTimeSetting;
    }
}
