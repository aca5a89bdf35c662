/*
 * A centered pop-up shown as up to two application windows on the host Activity's WindowManager.
 * It is a RelativeLayout front window holding a transparent tap-to-dismiss view plus the
 * subclass's content. When getBackgroundColor is not transparent, a separate background window
 * filled with that color is added beneath it. The overridable hooks for animation, gravity, size
 * in dp and background color are all read during construction. Whether backgroundWindowParams is
 * null then decides every later step that touches the background window.
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.com.brinetec.basictemperature.util.CommonUtil;

public abstract class BasePopWindowMiddle {

    private Context context;
    private View popWindow;
    private WindowManager.LayoutParams windowParams;
    /**
     * Stays null when the background color is transparent, and show, dismiss and addView all skip
     * the background window in that case.
     */
    private WindowManager.LayoutParams backgroundWindowParams;
    private View emptyView;
    private View backGroundView;
    private RelativeLayout backgroundLayout;
    private RelativeLayout frontLayout;

    protected abstract View initPopWindow();

    public int getWindowAnimations() {
        return android.R.style.Animation_InputMethod;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The returned value is passed to RelativeLayout.LayoutParams.addRule as a single rule for the
     * content.
     */
    public int getPopWindowGravity() {
        return RelativeLayout.CENTER_IN_PARENT;
    }

    //dp
    public int getPopWindowWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    //dp
    public int getPopWindowHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /**
     * The background is added first, so the front window is stacked on top of it.
     */
    public void show() {
        if(backgroundWindowParams != null) {
            ((Activity)context).getWindowManager().addView(backgroundLayout, backgroundWindowParams);
        }
        ((Activity)context).getWindowManager().addView(frontLayout, windowParams);
    }

    /**
     * Removes the front window first, then the background, reversing the order used in show.
     */
    public void dismiss() {
        ((Activity)context).getWindowManager().removeView(frontLayout);
        if(backgroundWindowParams != null) {
            ((Activity) context).getWindowManager().removeView(backgroundLayout);
        }
    }

    public BasePopWindowMiddle(Context context) {
        this.context = context;
        backgroundLayout = new RelativeLayout(context);
        // The front layout itself handles the back key, because it is the view that holds focus
        // once shown.
        frontLayout = new RelativeLayout(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {//点击的back键的时候退出弹框
                    BasePopWindowMiddle.this.dismiss();
                    return true;
                }
                return false;
            }
        };
        // Window parameters are set before initPopWindow, and the subclass hook runs before its
        // own field initializers, so overrides must not rely on subclass fields.
        initWindowParams();
        popWindow = initPopWindow();
        addView();
    }

    private void addView() {
        if(backgroundWindowParams != null) {
            backGroundView = new View(context);
            backGroundView.setBackgroundColor(getBackgroundColor());
            RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            backGroundView.setLayoutParams(backgroundParams);
            backgroundLayout.addView(backGroundView);
        }

        emptyView = new View(context);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams emptyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(emptyParams);
        // The full-size transparent view is added first, so the content added after it draws on
        // top and takes taps inside its own bounds.
        frontLayout.addView(emptyView);

        // Non-negative sizes count as dp and are converted, so 300 dp at density 2 becomes 600 px.
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through unchanged.
        RelativeLayout.LayoutParams popParams = new RelativeLayout.LayoutParams(getPopWindowWidth() >= 0 ? CommonUtil.dip2px(context,getPopWindowWidth()) : getPopWindowWidth(), getPopWindowHeight() >= 0 ? CommonUtil.dip2px(context,getPopWindowHeight()) : getPopWindowHeight());
        popParams.addRule(getPopWindowGravity());
        popWindow.setLayoutParams(popParams);
        frontLayout.addView(popWindow);
    }

    private void initWindowParams() {
        //获取屏幕宽度和高度
        int viewWidth = CommonUtil.getScreenWidth(context);
        // Both windows cover the screen below the status bar, with the same size.
        int viewHeight = CommonUtil.getScreenHeight(context) - CommonUtil.getStatusBarHeight(context);

        windowParams = new WindowManager.LayoutParams();
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = viewWidth;
        windowParams.height = viewHeight;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = getWindowAnimations();
        // Comparing against Color.TRANSPARENT means only a fully transparent black value skips the
        // background window.
        if(getBackgroundColor() != Color.TRANSPARENT) {
            backgroundWindowParams = new WindowManager.LayoutParams();
            backgroundWindowParams.x = 0;
            backgroundWindowParams.y = 0;
            backgroundWindowParams.width = viewWidth;
            backgroundWindowParams.height = viewHeight;
            backgroundWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            backgroundWindowParams.format = PixelFormat.TRANSLUCENT;
            // The background uses the toast animation, while the front uses getWindowAnimations,
            // so the two windows animate separately.
            backgroundWindowParams.windowAnimations = android.R.style.Animation_Toast;
        }
        // Focus in touch mode lets the front layout receive the back key handled in its onKeyDown.
        this.frontLayout.setFocusableInTouchMode(true);
    }
}
