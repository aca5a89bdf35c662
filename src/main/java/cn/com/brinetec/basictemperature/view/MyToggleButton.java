/*
 * Builds a two-segment switch from a horizontal LinearLayout holding two equal-width TextViews.
 * applyAttrs loads the texts, colours, sizes, starting side and toggle mode, and must run before
 * init builds the children. selectLeft is the only selection state: setSelect copies it into
 * setSelected and into the text colours, and onCreateDrawableState adds the selectLeft drawable
 * state while it is true. In toggle mode a click anywhere flips the side; otherwise tapping a
 * label picks that side. The Context-only constructor calls neither method, so it adds no labels.
 */
package cn.com.brinetec.basictemperature.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;

public class MyToggleButton extends LinearLayout {
    private final String TAG = this.getClass().getSimpleName();
    // 初始化两个text和各自的两个Textview
    private String text1;
    private String text2;
    private int text1Color;
    private int text2Color;
    private int text1SelectedColor;
    private int text2SelectedColor;
    private int text1Size;
    private int text2Size;

    private TextView text1V;
    private TextView text2V;
    private boolean selectLeft;

    private boolean toggle;

    public MyToggleButton(Context context) {
        super(context);
    }

    public MyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // applyAttrs must run before init, since init reads the texts, sizes and toggle flag that
        // it sets.
        applyAttrs(attrs);
        init();
    }

    private void init() {
        //给button设置文本
        text1V = new TextView(getContext());
        text2V = new TextView(getContext());
        text1V.setText(text1);
        text2V.setText(text2);
        //给button设置字号
        text1V.setTextSize(TypedValue.COMPLEX_UNIT_PX, text1Size);
        text2V.setTextSize(TypedValue.COMPLEX_UNIT_PX, text2Size);
        text1V.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        text2V.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        text1V.setSingleLine(true);
        text2V.setSingleLine(true);
        text1V.getPaint().setFakeBoldText(true);
        text2V.getPaint().setFakeBoldText(true);

        //得到TextView的相关属性
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        text1V.measure(w, w);
        int text1L = text1V.getMeasuredWidth();
        text2V.measure(w, w);
        int text2L = text2V.getMeasuredWidth();
        // The wider natural width becomes the minimum width of both labels; for example, widths of
        // 80 px and 50 px give 80 px for each.
        int maxL = text1L > text2L ? text1L : text2L;

        //最小跨度
        text1V.setMinimumWidth(maxL);
        text2V.setMinimumWidth(maxL);


        // A width of 0 with weight 1 splits the layout's width equally between the two labels; the
        // same params object is given to both.
        LayoutParams layoutParams1 = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams1.gravity = Gravity.CENTER_VERTICAL;
        text1V.setLayoutParams(layoutParams1);
        addView(text1V);

        text2V.setLayoutParams(layoutParams1);
        addView(text2V);

        // Applies the starting side read from the attributes before any click.
        setSelect();
        setClickable(true);

        // In toggle mode one listener on the whole layout flips the side; otherwise each label
        // sets a fixed side, so repeated taps on the same label keep it selected.
        if (toggle) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectLeft = !selectLeft;
                    setSelect();
                }
            });
        } else {
            text1V.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectLeft = true;
                    setSelect();
                }
            });
            text2V.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectLeft = false;
                    setSelect();
                }
            });
        }
    }

    /**
     * Custom state merged into the drawable state while the left side is selected.
     */
    private static final int[] CHECKED_STATE_SET = {R.attr.selectLeft};

    /**
     * 选中左边时添加对应的状态
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room for the selectLeft
        // state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (selectLeft) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * 设置按钮选种那个
     */
    private void setSelect() {
        // setSelected mirrors selectLeft in the view's selected state, which drawables can react
        // to.
        setSelected(selectLeft);
        if (selectLeft) {
            // The selected side gets its selected colour and the other side its normal colour.
            text1V.setTextColor(text1SelectedColor);
            text2V.setTextColor(text2Color);
        } else {
            text1V.setTextColor(text1Color);
            text2V.setTextColor(text2SelectedColor);
        }
    }

    private void applyAttrs(AttributeSet attrs) {
        // The TypedArray is recycled once all values are read, at the end of this method.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyToggleButton);
        //读取文本内容
        text1 = a.getString(R.styleable.MyToggleButton_text1);
        // A missing attribute yields null, which becomes an empty label.
        if (text1 == null) {
            text1 = "";
        }
        text2 = a.getString(R.styleable.MyToggleButton_text2);
        if (text2 == null) {
            text2 = "";
        }
        //读取文本颜色
        text1Color = a.getColor(R.styleable.MyToggleButton_text1Color, Color.BLACK);
        text2Color = a.getColor(R.styleable.MyToggleButton_text2Color, Color.BLACK);
        text1SelectedColor = a.getColor(R.styleable.MyToggleButton_text1SelectedColor, Color.BLACK);
        text2SelectedColor = a.getColor(R.styleable.MyToggleButton_text2SelectedColor, Color.BLACK);
        //读取字号
        text1Size = a.getDimensionPixelOffset(R.styleable.MyToggleButton_text1Size, 15);
        text2Size = a.getDimensionPixelOffset(R.styleable.MyToggleButton_text2Size, 15);
        //选种左边还是右边
        selectLeft = a.getBoolean(R.styleable.MyToggleButton_selectLeft, true);
        toggle = a.getBoolean(R.styleable.MyToggleButton_toggle, true);
        a.recycle();
    }
}
