/*
 * Draws a circular cycle dial as a square view, with the geometry sized in onMeasure and the
 * layers painted in onDraw. The outer ring has one arc per phase, sized by that phase's day count
 * and labelled along its curve. The inner ring has one wedge per day, coloured by phase. A rotated
 * arrow bitmap points at the current day, and the centre shows the temperature, the current phase
 * name and the days left before the next phase. init and resetPeriod read the four phase lengths
 * and the stored current day from the default SharedPreferences, and derive the arrow angle from
 * them; add only moves that angle on.
 */
package cn.com.brinetec.basictemperature.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.com.brinetec.basictemperature.BBTKeys;
import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.util.CommonUtil;

public class TurntableView extends View implements View.OnTouchListener, BBTKeys {
    /**
     * The four defaults sum to a 28-day cycle: 6 + 3 + 10 + 9.
     */
    private static final int DEFAULT_MENSTRUAL_PERIOD = 6;
    private static final int DEFAULT_SHORT_SAFE_PERIOD = 3;
    private static final int DEFAULT_OVULATE_PERIOD = 10;
    private static final int DEFAULT_LONG_SAFE_PERIOD = 9;
    private static final int DEFAULT_CURRENT_PERIOD_DAY = 1;
    public static final String DEFAULT_TEMPERATURE = "--.--";
    /**
     * Phase labels in drawing order, indexed 0 to 3 like the phase numbers in drawText(Canvas).
     * Entries 1 and 3 are the same label, shared by the two safe phases.
     */
    private static final String[] TEXTS = { "月经期", "安全期", "排卵期", "安全期" };

    private int mCenter;
    private int mInsideDiameter;
    private Paint mPaint;
    private int mOutsideDiameter;
    private RectF mRange;
    private RectF mInsideRange;
    private RectF mTurnArrowRange;
    private Paint mTextPaint;
    private Context mContext;
    /**
     * 15sp converted to pixels for the current display density. This is the arc-label size that
     * drawText(Canvas) restores after its larger centre text.
     */
    private float mTextSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());

    private int menstrualPeriod;
    private int shortSafePeriod;
    private int ovulatePeriod;
    private int longSafePeriod;
    private int wholePeriod;
    private int currentDayInPeriod;

    private Bitmap turnArrowBmp;
    private Paint mArcPaint;
    /**
     * Arrow rotation in degrees beyond its base offset, at one day's slice (360 / total days) per
     * day.
     */
    private float angle = 0;

    private String currentTemperature = DEFAULT_TEMPERATURE;

    public TurntableView(Context context) {
        super(context);
        init(context);
    }

    public TurntableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TurntableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    private void init(Context context) {
        mContext = context;
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setDither(true);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(mTextSize);
        turnArrowBmp = BitmapFactory.decodeResource(getResources(),
                R.mipmap.turn_arrow);
        mRange = new RectF();
        mInsideRange = new RectF();
        mTurnArrowRange = new RectF();

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        menstrualPeriod = sharedPreferences.getInt(KEY_MENSTRUAL_PERIOD,
                DEFAULT_MENSTRUAL_PERIOD);
        shortSafePeriod = sharedPreferences.getInt(KEY_SHORT_SAFE_PERIOD,
                DEFAULT_SHORT_SAFE_PERIOD);
        ovulatePeriod = sharedPreferences.getInt(KEY_OVULATE_PERIOD,
                DEFAULT_OVULATE_PERIOD);
        longSafePeriod = sharedPreferences.getInt(KEY_LONG_SAFE_PERIOD,
                DEFAULT_LONG_SAFE_PERIOD);
        wholePeriod = menstrualPeriod + shortSafePeriod + longSafePeriod
                + ovulatePeriod;

        // The current day is 1-based, so day 1 gives angle 0. With the defaults, day 8 gives 7 *
        // 360 / 28 = 90 degrees.
        currentDayInPeriod = sharedPreferences.getInt("pp",
                DEFAULT_CURRENT_PERIOD_DAY);
        angle = (currentDayInPeriod - 1) * 360f
                / (menstrualPeriod + longSafePeriod + shortSafePeriod + ovulatePeriod);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smaller measured side is used for both dimensions, so the dial is always square.
        int width = Math.min(getMeasuredHeight(), getMeasuredWidth());
        mOutsideDiameter = width - this.getPaddingLeft() - this.getPaddingRight();
        // The inner ring is 60dp narrower than the outer one, which leaves a 30dp band on each
        // side for the phase labels; mInsideRange below is inset by that same 30dp.
        mInsideDiameter = mOutsideDiameter - CommonUtil.dip2px(mContext, 60);
        mCenter = width / 2;
        // paddingLeft is used as both the left and the top offset of the outer ring.
        mRange.set(getPaddingLeft(), getPaddingLeft(), mOutsideDiameter
                + getPaddingLeft(), mOutsideDiameter + getPaddingLeft());
        mInsideRange.set(getPaddingLeft() + CommonUtil.dip2px(mContext, 30),
                getPaddingLeft() + CommonUtil.dip2px(mContext, 30), getPaddingLeft()
                        + CommonUtil.dip2px(mContext, 30) + mInsideDiameter,
                getPaddingLeft() + CommonUtil.dip2px(mContext, 30)
                        + mInsideDiameter);
        // d / sqrt(2) is the side of the square inscribed in the inner circle, so the arrow bitmap
        // fits inside it. The square is computed in int before sqrt: d = 400 gives sqrt(80000) ≈
        // 282.8.
        float rectSide = (float) Math.sqrt(mInsideDiameter * mInsideDiameter / 2);
        mTurnArrowRange.set(mCenter - rectSide / 2, mCenter - rectSide / 2,
                mCenter + rectSide / 2, mCenter + rectSide / 2);

        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the rings are drawn first, the arrow over them, and the centre text last
        // so it stays on top of the arrow.
        drawOutsideCircle(canvas);
        drawInsideCircle(canvas);

        canvas.save();
        // Rotation is half a day's slice, plus a fixed 53 degrees, plus angle. With the defaults
        // on day 1 this is 180 / 28 ≈ 6.43 + 53 ≈ 59.43 degrees; save/restore keep it off the
        // text.
        canvas.rotate(1f
                / (menstrualPeriod + longSafePeriod + shortSafePeriod + ovulatePeriod)
                * 180 + 53 + angle, mCenter, mCenter);
        canvas.drawBitmap(turnArrowBmp, null, mTurnArrowRange, null);
        canvas.restore();

        drawText(canvas);
    }

    private void drawOutsideCircle(Canvas canvas) {
        float tmpAngle = 0f;
        // Each phase's day count becomes its share of 360 degrees. Defaults give about 77.1, 38.6,
        // 128.6 and 115.7 degrees, starting at 0 (three o'clock) and running clockwise.
        int[] sweepAngles = { menstrualPeriod, shortSafePeriod, ovulatePeriod,
                longSafePeriod };
        mArcPaint.setColor(Color.parseColor("#F295C7"));

        for (int i = 0; i < sweepAngles.length; i++) {
            // If all four lengths are zero this is 0 / 0 in float, giving a NaN sweep.
            float sweepAngle = (float) sweepAngles[i]
                    / (menstrualPeriod + shortSafePeriod + ovulatePeriod + longSafePeriod)
                    * 360;

            // mArcPaint is in STROKE style here, and drawInsideCircle resets it to STROKE after
            // each wedge, so these arcs are outlines; useCenter adds the radii to the centre.
            canvas.drawArc(mRange, tmpAngle, sweepAngle, true, mArcPaint);

            // The label colour is set per phase before the label is drawn along that phase's arc.
            if (i == 0) {
                mTextPaint.setColor(getResources()
                        .getColor(R.color.blue));
            } else if (i == 1) {
                mTextPaint.setColor(getResources()
                        .getColor(R.color.ugly_green));
            } else if (i == 2) {
                mTextPaint.setColor(getResources()
                        .getColor(R.color.ugly_orange));
            } else {
                mTextPaint.setColor(getResources()
                        .getColor(R.color.ugly_green));
            }
            drawText(tmpAngle, sweepAngle, TEXTS[i], canvas);
            tmpAngle += sweepAngle;
        }
    }

    private void drawInsideCircle(Canvas canvas) {
        float tmpAngle = 0f;
        int allDays = menstrualPeriod + shortSafePeriod + ovulatePeriod + longSafePeriod;

        for (int i = 0; i < allDays; i++) {
            // Every day gets an equal wedge, whatever phase it is in: 360 / 28 ≈ 12.86 degrees
            // with the defaults.
            float sweepAngle = 360f * (1f / allDays);

            // The index i is a 0-based day, so day i + 1 takes the colour of the phase range
            // containing i.
            if (i < menstrualPeriod) {
                mArcPaint.setColor(getResources()
                        .getColor(R.color.light_orange));
            } else if (i < menstrualPeriod + shortSafePeriod && i >= menstrualPeriod) {
                mArcPaint.setColor(getResources()
                        .getColor(R.color.light_purple));
            } else if (i < menstrualPeriod + shortSafePeriod + ovulatePeriod
                    && i >= menstrualPeriod + shortSafePeriod) {
                mArcPaint.setColor(getResources()
                        .getColor(R.color.pink_blue));
            } else {
                mArcPaint.setColor(getResources()
                        .getColor(R.color.light_purple));
            }

            // Each wedge is filled, then outlined in the outer ring's pink, and the paint is left
            // in STROKE style for the next outer-ring pass.
            mArcPaint.setStyle(Paint.Style.FILL);
            canvas.drawArc(mInsideRange, tmpAngle, sweepAngle, true, mArcPaint);
            mArcPaint.setStyle(Paint.Style.STROKE);
            mArcPaint.setColor(Color.parseColor("#F295C7"));
            canvas.drawArc(mInsideRange, tmpAngle, sweepAngle, true, mArcPaint);

            // Marks the day 14 days before the end of the cycle
            if (i == shortSafePeriod + ovulatePeriod + menstrualPeriod
                    + longSafePeriod - 14) {
                // With the defaults this is index 28 - 14 = 14, the fifteenth wedge. If the total
                // is under 14 the index is negative and no icon is drawn.
                drawIcon(tmpAngle, canvas);
            }

            tmpAngle += sweepAngle;

        }
    }

    private void drawTurnArrow(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mCenter, mCenter, mInsideDiameter / 2 - CommonUtil.dip2px(mContext, 30), mPaint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        return false;

    }

    public void add() {
        // Moves the arrow by one day's slice without changing currentDayInPeriod or the stored
        // day, so the centre text and resetPeriod still use the stored day.
        angle += 360f
                / (menstrualPeriod + longSafePeriod + shortSafePeriod + ovulatePeriod);
        invalidate();
    }

    private void drawText(float startAngle, float sweepAngle, String string,
                          Canvas canvas) {
        Path path = new Path();
        // The label path follows this phase's arc on the outer circle, from its start angle
        // through its sweep.
        path.addArc(mRange, startAngle, sweepAngle);
        float textWidth = mTextPaint.measureText(string);
        // Centres the label along the arc: (arc length - text width) / 2. With d = 600 and a
        // 77.14-degree sweep, the arc is ≈ 403.9px; a 60px label gets hOffset ≈ 172.
        float hOffset = (float) (mOutsideDiameter * Math.PI * (sweepAngle / 360) - textWidth)
                / 2;
        // Shifts the text 23dp off the arc line so it sits within the 30dp band between the two
        // rings.
        float vOffset = CommonUtil.dip2px(mContext, 23);
        canvas.drawTextOnPath(string, path, hOffset, vOffset, mTextPaint);

    }

    private void drawText(Canvas canvas) {
        // Colour and size are saved so they can be restored at the end; the arc labels of the next
        // onDraw depend on the 15sp size set in init.
        int oldColor = mTextPaint.getColor();
        float oldSize = mTextPaint.getTextSize();
        mTextPaint.setColor(getResources().getColor(R.color.rose_red));
        // Size is a fraction of the view width, in int division: a width of 720 gives 40px.
        mTextPaint.setTextSize(getWidth() / 18);

        int currentPeriod;
        int leftDay;

        // Days are 1-based, so a phase's last day still belongs to it. With the defaults, day 3 is
        // phase 0 with 6 - 3 + 1 = 4 days left.
        if (currentDayInPeriod <= menstrualPeriod) {
            currentPeriod = 0;
            leftDay = menstrualPeriod - currentDayInPeriod + 1;
        } else if (currentDayInPeriod <= shortSafePeriod + menstrualPeriod) {
            currentPeriod = 1;
            leftDay = menstrualPeriod + shortSafePeriod - currentDayInPeriod
                    + 1;
        } else if (currentDayInPeriod <= ovulatePeriod + shortSafePeriod + menstrualPeriod) {
            currentPeriod = 2;
            leftDay = menstrualPeriod + shortSafePeriod + ovulatePeriod
                    - currentDayInPeriod + 1;
        } else {
            // A day past the cycle total also lands here, with zero or negative days left.
            currentPeriod = 3;
            leftDay = menstrualPeriod + shortSafePeriod + ovulatePeriod
                    + longSafePeriod - currentDayInPeriod + 1;
        }

        // Builds the countdown to the next phase. The modulo wraps phase 3 back to phase 0.
        String s = "距离" + TEXTS[(currentPeriod + 1) % TEXTS.length] + "还有"
                + String.valueOf(leftDay) + "天";
        float textWidth = mTextPaint.measureText(s);
        // Countdown baseline sits 10dp below the centre, the phase name 50dp below it, and the
        // temperature 35dp above it.
        canvas.drawText(s, mCenter - textWidth / 2, mCenter
                + CommonUtil.dip2px(mContext, 10), mTextPaint);

        textWidth = mTextPaint.measureText(TEXTS[currentPeriod % TEXTS.length]);
        mTextPaint.setColor(getResources().getColor(R.color.purple));
        canvas.drawText(TEXTS[currentPeriod % TEXTS.length], mCenter
                - textWidth / 2, mCenter + CommonUtil.dip2px(mContext, 50),
                mTextPaint);

        mTextPaint.setFakeBoldText(true);
        // The temperature is drawn larger and bold; fake bold is cleared at the end so the arc
        // labels are not bold.
        mTextPaint.setTextSize(getWidth() / 10);
        mTextPaint.setColor(getResources().getColor(R.color.purple));
        textWidth = mTextPaint.measureText(currentTemperature);
        canvas.drawText(currentTemperature, mCenter - textWidth / 2, mCenter
                - CommonUtil.dip2px(mContext, 35), mTextPaint);

        mTextPaint.setColor(oldColor);
        mTextPaint.setTextSize(oldSize);
        mTextPaint.setFakeBoldText(false);
    }

    private void drawIcon(float startAngle, Canvas canvas) {
        int bitmapHeight = CommonUtil.dip2px(mContext, 10);

        int width = bitmapHeight;

        // Middle of this day's wedge in radians: half a slice plus its start angle. With the
        // defaults, a start of 180 degrees gives ≈ 186.43 degrees, left of the centre.
        float angle = (float) ((360f
                / (longSafePeriod + shortSafePeriod + ovulatePeriod + menstrualPeriod) / 2f + startAngle)
                * (Math.PI / 180));
        // x uses a radius one icon width inside the inner rim; y uses the full inner radius plus
        // 1.5dp. Both are measured from mCenter.
        float x = (float) (mCenter + (mInsideDiameter - width * 2) / 2
                * Math.cos(angle));
        float y = (float) (mCenter + mInsideDiameter / 2 * Math.sin(angle) + CommonUtil.dip2px(
                mContext, 1.5f));

        RectF rectF = new RectF(x - width / 2, y - bitmapHeight / 2, width / 2
                + x, bitmapHeight / 2 + y);

        // The rose bitmap is decoded and rotated by 96 degrees plus the wedge start on each call,
        // so it turns with its wedge's position.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.rose);
        Matrix matrix = new Matrix();
        matrix.postRotate(96 + startAngle);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                matrix, true);
        canvas.drawBitmap(bmp, null, rectF, null);
    }

    public void setCurrentTemperature(String temperature) {
        // Shown as given in the centre by the next draw.
        currentTemperature = temperature;
        invalidate();
    }

    /**
     * Reloads the phase lengths and the stored day after the preferences change, and redraws. It
     * recomputes angle from the stored day, so steps added with add are discarded.
     */
    public void resetPeriod() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        menstrualPeriod = sharedPreferences.getInt(KEY_MENSTRUAL_PERIOD,
                DEFAULT_MENSTRUAL_PERIOD);
        shortSafePeriod = sharedPreferences.getInt(KEY_SHORT_SAFE_PERIOD,
                DEFAULT_SHORT_SAFE_PERIOD);
        ovulatePeriod = sharedPreferences.getInt(KEY_OVULATE_PERIOD,
                DEFAULT_OVULATE_PERIOD);
        longSafePeriod = sharedPreferences.getInt(KEY_LONG_SAFE_PERIOD,
                DEFAULT_LONG_SAFE_PERIOD);
        wholePeriod = menstrualPeriod + shortSafePeriod + longSafePeriod
                + ovulatePeriod;

        currentDayInPeriod = sharedPreferences.getInt("pp",
                DEFAULT_CURRENT_PERIOD_DAY);
        angle = (currentDayInPeriod - 1) * 360f
                / (menstrualPeriod + longSafePeriod + shortSafePeriod + ovulatePeriod);
        invalidate();
    }
}
