/*
 * Shows one wheel of menstrual lengths from "3天" to "7天" and reports the chosen string with
 * Editor.MENSTRUAL_LENGTH. setSelected positions the wheel, and show reports whatever is selected
 * once the popup appears.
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
 * 编辑经期时长对话框
 */
public class EditMenstrualLengthPopWindow extends BasePopWindow {
    private WheelView setMenstrualLength;

    /**
     * Index i holds (i + 3)天, so index 4 is "7天".
     */
    private static String[] menstrualLengthList = new String[5];

    private CallBack cb;

    static {
        for (int i = 0; i < menstrualLengthList.length; i++) {
            menstrualLengthList[i] = String.format("%d天", i + 3);
        }
    }

    public void setCallBack(CallBack cb) {
        this.cb = cb;
    }

    public EditMenstrualLengthPopWindow(Context context) {
        super(context);
    }

    /**
     * A matching item is selected, reported and returned at once. An unmatched or null item falls
     * through to selecting index 4 ("7天") and reporting it. The item must include the 天 suffix to
     * match.
     */
    public void setSelected(String item) {
        if (item != null) {
            for (int i = 0; i < menstrualLengthList.length; i++) {
                if (menstrualLengthList[i].equals(item)) {
                    setMenstrualLength.setSelection(i);
                    if (cb != null) {
                        cb.call(menstrualLengthList[i], Editor.MENSTRUAL_LENGTH);
                    }
                    return;
                }
            }
        } else {
            setMenstrualLength.setSelection(4);
        }
        setMenstrualLength.setSelection(4);
        if (cb != null) {
            cb.call(menstrualLengthList[4], Editor.MENSTRUAL_LENGTH);
        }
    }

    @Override
    protected View initPopWindow() {
        // Reuses the height layout and its set_height wheel id.
        View popWindow = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pop_window_edit_height, null);
        setMenstrualLength = popWindow.findViewById(R.id.set_height);
        setMenstrualLength.setItems(Arrays.asList(menstrualLengthList));
        setMenstrualLength.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                if (cb != null) {
                    cb.call(item, Editor.MENSTRUAL_LENGTH);
                }
            }
        });
        return popWindow;
    }

    @Override
    public void show() {
        super.show();
        if (cb != null) {
            cb.call(menstrualLengthList[setMenstrualLength.getSelectedIndex()], Editor.MENSTRUAL_LENGTH);
        }
    }

}
