/*
 * A full-screen overlay built as a LinearLayout and added straight to the host Activity's
 * WindowManager as an application window. The constructor fills in the window parameters, asks the
 * subclass for its content through initPopWindow, then stacks a transparent tap-to-dismiss filler
 * above that content, so the content sits at the bottom. The context must be an Activity because
 * show and dismiss cast it to reach its WindowManager.
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.com.brinetec.basictemperature.util.CommonUtil;

public abstract class BasePopWindow extends LinearLayout{

    private View popWindow;
    private WindowManager.LayoutParams windowParams;
    private View emptyView;

    /**
     * Called from the base constructor, so subclass fields still hold their default values when
     * this runs.
     */
    protected abstract View initPopWindow();

    /**
     * Each show should be matched by one dismiss, because the window manager rejects adding a view
     * that is already attached.
     */
    public void show() {
        ((Activity)getContext())
                .getWindowManager().addView(this, windowParams);
    }

    public void dismiss() {
        ((Activity)getContext())
                .getWindowManager().removeView(this);
    }

    public BasePopWindow(Context context) {
        super(context);
        initWindowParams();
        popWindow = initPopWindow();
        addView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed. Other keys return false and are passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//点击的back键的时候退出弹框
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * Read while the constructor runs, so an override must not depend on subclass fields.
     */
    protected int getWindowAnimations() {
        return android.R.style.Animation_InputMethod;
    }

    /**
     * A private no-argument overload, separate from ViewGroup.addView(View), which it calls
     * itself.
     */
    private void addView() {
        setOrientation(VERTICAL);
        emptyView = new View(getContext());
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        // Height 0 with weight 1 makes the filler take all the space the content does not use,
        // which pushes the content to the bottom.
        LayoutParams emptyParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0,1);
        emptyView.setLayoutParams(emptyParams);
        addView(emptyView);

        LayoutParams popParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popWindow.setLayoutParams(popParams);
        addView(popWindow);
    }

    private void initWindowParams() {
        //获取屏幕宽度和高度
        int viewWidth = CommonUtil.getScreenWidth(getContext());
        // The window covers the screen below the status bar. If the status-bar lookup fails, it is
        // 0 and the full screen height is used.
        int viewHeight = CommonUtil.getScreenHeight(getContext()) - CommonUtil.getStatusBarHeight(getContext());

        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = viewWidth;
        windowParams.height = viewHeight;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = getWindowAnimations();
        // Focus in touch mode lets the overlay receive the back key handled in onKeyDown.
        this.setFocusableInTouchMode(true);
    }
}
