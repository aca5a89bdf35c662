/*
 * Shows one wheel of heights from "0cm" to "200cm" and passes the chosen string to the callback
 * with Editor.HEIGHT. setSelected positions the wheel from a stored value, and the wheel listener
 * reports each later scroll.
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
 * 编辑身高对话框
 */
public class EditHeightPopWindow extends BasePopWindow {
    /**
     * Index i holds "icm", so 201 entries cover 0 to 200.
     */
    private static final String[] heightList = new String[201];

    private WheelView setHeight;

    private CallBack cb;

    static {
        for (int i = 0; i < heightList.length; i++) {
            heightList[i] = String.format("%dcm", i);
        }
    }

    public void setCallBack(CallBack cb) {
        this.cb = cb;
    }

    public EditHeightPopWindow(Context context) {
        super(context);
    }

    /**
     * For a non-null item, 165cm is selected and reported first as a fallback. If the item then
     * matches an entry from index 1 up, that entry is selected and reported as well, so the
     * callback may get two values and the last one wins. "0cm" is never matched by the loop and
     * stays at 165cm. A null item selects 0cm.
     */
    public void setSelected(String item) {
        if (item != null) {
            setHeight.setSelection(165);
            cb.call(heightList[165], Editor.HEIGHT);

            for (int i = 1; i < heightList.length; i++) {
                if (heightList[i].equals(item)) {
                    setHeight.setSelection(i);
                    cb.call(heightList[i], Editor.HEIGHT);
                    break;
                }
            }
        } else {
            setHeight.setSelection(0);
            cb.call(heightList[0], Editor.HEIGHT);
        }
    }

    @Override
    protected View initPopWindow() {
        // The context must be an Activity for the cast to succeed.
        View popWindow = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pop_window_edit_height, null);
        setHeight = popWindow.findViewById(R.id.set_height);
        setHeight.setItems(Arrays.asList(heightList));
        setHeight.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                if (cb != null) {
                    cb.call(item, Editor.HEIGHT);
                }
            }
        });
        return popWindow;
    }
}
