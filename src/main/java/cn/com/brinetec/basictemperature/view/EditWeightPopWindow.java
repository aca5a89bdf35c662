/*
 * Shows one wheel of weights from "0.0kg" to "149.5kg" in half-kilogram steps and reports the
 * chosen string with Editor.WEIGHT. setSelected positions the wheel from a stored value, and the
 * listener reports each scroll.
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
 * 编辑体重对话框
 */
public class EditWeightPopWindow extends BasePopWindow {
    /**
     * Index i holds i / 2 kg with one decimal; for example, index 100 is "50.0kg" and index 299 is
     * "149.5kg". The format uses the default locale, so a stored value only matches if it was
     * formatted the same way.
     */
    private static final String[] weightList = new String[300];

    private WheelView setWeight;

    private CallBack cb;

    static {
        for (int i = 0; i < weightList.length; i++) {
            weightList[i] = String.format("%.1fkg", i / 2f);
        }
    }

    public void setCallBack(CallBack cb) {
        this.cb = cb;
    }

    public EditWeightPopWindow(Context context) {
        super(context);
    }

    /**
     * For a non-null item, 50.0kg is selected and reported first as a fallback. A match from index
     * 1 up then overrides it with a second report. A null item selects "0.0kg".
     */
    public void setSelected(String item) {
        if (item != null) {
            setWeight.setSelection(100);
            cb.call(weightList[100], Editor.WEIGHT);

            for (int i = 1; i < weightList.length; i++) {
                if (weightList[i].equals(item)) {
                    setWeight.setSelection(i);
                    cb.call(weightList[i], Editor.WEIGHT);
                    break;
                }
            }
        } else {
            setWeight.setSelection(0);
            cb.call(weightList[0], Editor.WEIGHT);
        }
    }

    @Override
    protected View initPopWindow() {
        // The context must be an Activity for the cast to succeed.
        View popWindow = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pop_window_edit_weight, null);
        setWeight = popWindow.findViewById(R.id.set_weight);
        setWeight.setItems(Arrays.asList(weightList));
        setWeight.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                if (cb != null) {
                    cb.call(item, Editor.WEIGHT);
                }
            }
        });
        return popWindow;
    }

}
