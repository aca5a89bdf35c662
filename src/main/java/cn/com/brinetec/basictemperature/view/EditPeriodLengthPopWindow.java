/*
 * Shows one wheel of cycle lengths from "26天" to "35天" and reports the chosen string with
 * Editor.PERIOD_LENGTH. setSelected positions the wheel from a stored number, and the wheel
 * listener reports later scrolls.
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.util.CallBack;
import cn.com.brinetec.basictemperature.view.UserInfoPopWindow.Editor;

import java.util.Arrays;

/**
 * 编辑周期时长对话框
 */
public class EditPeriodLengthPopWindow extends BasePopWindow {
    private WheelView setPeriodLength;

    /**
     * Index i holds (i + 26)天, so index 2 is "28天".
     */
    private static final String[] periodLengthList = new String[10];

    private CallBack cb;

    static {
        for (int i = 0; i < periodLengthList.length; i++) {
            periodLengthList[i] = String.format("%d天", i + 26);
        }
    }

    public void setCallBack(CallBack cb) {
        this.cb = cb;
    }

    public EditPeriodLengthPopWindow(Context context) {
        super(context);
    }

    /**
     * Takes the number without its suffix and appends 天 to compare; for example, "30" matches
     * index 4. An unmatched item falls back to index 2 ("28天"), and null selects index 0 ("26天").
     * Each path reports the suffixed entry.
     */
    public void setSelected(String item) {
        if (item != null) {
            for (int i = 0; i < periodLengthList.length; i++) {
                if (periodLengthList[i].equals(item + "天")) {
                    setPeriodLength.setSelection(i);
                    if (cb != null) {
                        cb.call(periodLengthList[i], Editor.PERIOD_LENGTH);
                    }
                    return;
                }
            }
            setPeriodLength.setSelection(2);
            cb.call(periodLengthList[2], Editor.PERIOD_LENGTH);
        } else {
            setPeriodLength.setSelection(0);
            cb.call(periodLengthList[0], Editor.PERIOD_LENGTH);
        }
    }

    @Override
    protected View initPopWindow() {
        // Reuses the height layout and its set_height wheel id.
        View popWindow = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pop_window_edit_height, null);
        setPeriodLength = popWindow.findViewById(R.id.set_height);
        setPeriodLength.setItems(Arrays.asList(periodLengthList));
        setPeriodLength.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                if (cb != null) {
                    cb.call(item, Editor.PERIOD_LENGTH);
                }
            }
        });
        return popWindow;
    }
}
