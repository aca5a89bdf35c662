/*
 * Plots temperature curves on a grid in one of two modes, fixed by drawWhat when the view is
 * constructed. Actual mode plots values appended through addYData against a 35.5 to 37.5 axis with
 * weekly date labels. Each reference mode plots one built-in POINTS array against a 35.6 to 37.4
 * axis with 34 numbered ticks. Every onDraw recomputes the plot area from the view size and
 * margins, draws the axes for the mode, rebuilds mPoints in screen coordinates, and then joins and
 * dots those points. The helpers share the two Paint objects, so call order matters: drawYLine
 * reuses the colour and stroke that drawXLine left in mPaint.
 */
package cn.com.brinetec.basictemperature.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.model.Point;
import cn.com.brinetec.basictemperature.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GraphView extends View {
    /**
     * Values of drawWhat: ACTUAL_TEMP plots the values given to addYData, and REFERENCE_TEMP_n
     * plots the built-in array POINTS_n; drawLine gives REFERENCE_TEMP_4 its own dot colouring.
     */
    public static final int ACTUAL_TEMP = 0;
    public static final int REFERENCE_TEMP_1 = 1;
    public static final int REFERENCE_TEMP_2 = 2;
    public static final int REFERENCE_TEMP_3 = 3;
    public static final int REFERENCE_TEMP_4 = 4;
    public static final int REFERENCE_TEMP_5 = 5;
    public static final int REFERENCE_TEMP_6 = 6;
    /**
     * ROW rows and COLUMN columns split the actual-mode plot area; 4 rows have 5 horizontal
     * levels, which drawXLine walks by looping COLUMN times.
     */
    private static final float ROW = 4f;
    private static final float COLUMN = 5f;

    /**
     * Fixed reference series in degrees; point i is plotted at tick i + 1 of the 34-step reference
     * axis, so the 34 values of POINTS_1 run from the first tick to the right edge.
     */
    private static final float[] POINTS_1 = {36.0f, 36.1f, 36.05f, 36.2f, 36.1f, 36.25f, 36.3f, 36.2f, 36.4f, 36.45f, 36.4f, 36.3f, 36.45f, 36.35f, 36.8f, 36.9f, 36.95f, 36.9f, 36.85f, 37.0f, 36.8f, 36.8f, 36.7f, 36.85f, 36.8f, 36.8f, 36.85f, 36.9f, 36.1f, 36.0f, 36.1f, 36.2f, 36.2f, 36.1f};
    private static final float[] POINTS_2 = {36.1f, 36.15f, 36.05f, 36.2f, 36.1f, 36.25f, 36.3f, 36.2f, 36.4f, 36.45f, 36.4f, 36.3f, 36.45f, 36.35f, 36.8f, 36.88f, 36.8f, 36.85f, 36.7f, 36.75f, 36.8f, 36.85f, 36.8f, 36.88f, 36.9f, 36.75f, 36.8f, 36.78f, 36.78f, 36.77f, 36.9f, 36.8f, 36.75f, 36.8f};
    private static final float[] POINTS_3 = {36.1f, 36.15f, 36.05f, 36.2f, 36.1f, 36.25f, 36.3f, 36.2f, 36.4f, 36.45f, 36.4f, 36.3f, 36.45f, 36.35f, 36.8f, 36.85f, 36.8f, 36.85f, 36.75f, 36.78f, 36.8f, 36.85f, 36.8f, 36.9f, 36.65f, 36.6f, 36.5f, 36.45f, 36.4f, 36.25f, 36.15f, 36.1f, 36.15f, 36.2f};
    private static final float[] POINTS_4 = {36.1f, 36.15f, 36.05f, 36.2f, 36.1f, 36.25f, 36.3f, 36.2f, 36.4f, 36.45f, 36.4f, 36.3f, 36.45f, 36.35f, 36.2f, 36.3f, 36.35f, 36.2f, 36.25f, 36.3f, 36.35f, 36.2f, 36.35f, 36.1f, 36.2f, 36.25f, 36.3f, 36.25f, 36.1f, 36.0f, 36.1f, 36.2f, 36.2f, 36.1f};
    private static final float[] POINTS_5 = {36.1f, 36.15f, 36.05f, 36.2f, 36.1f, 36.25f, 36.3f, 36.2f, 36.4f, 36.45f, 36.4f, 36.3f, 36.45f, 36.35f, 36.8f, 36.85f, 36.8f, 36.85f, 36.73f, 36.78f, 36.8f, 36.83f, 36.8f, 36.9f, 36.65f, 36.6f, 36.5f, 36.42f, 36.4f, 36.25f, 36.15f, 36.12f, 36.18f, 36.2f};
    private static final float[] POINTS_6 = {36.1f, 36.15f, 36.05f, 36.2f, 36.1f, 36.25f, 36.3f, 36.2f, 36.4f, 36.45f, 36.4f, 36.3f, 36.45f, 36.35f, 36.5f, 36.58f, 36.65f, 36.78f, 36.72f, 36.8f, 36.82f, 36.85f, 36.8f, 36.85f, 36.82f, 36.8f, 36.85f, 36.8f, 36.2f, 36.3f, 36.15f, 36.1f, 36.18f, 36.2f};
    /**
     * Actual-mode axis labels from top to bottom, 0.5 apart, with label i at marginTop + i *
     * intervalVertical.
     */
    private static final String[] TEMPERATURES = {"37.5", "37.0", "36.5", "36.0", "35.5"};
    /**
     * Reference-mode labels from top to bottom, 0.2 apart, with label i at marginTop + i *
     * graphHeight / 9.
     */
    private static final String[] REFERENCE_TEMPERATURES = {"37.4", "37.2", "37.0", "36.8", "36.6", "36.4", "36.2", "36.0", "35.8", "35.6"};
    private Paint mPaint;
    private Paint mTextPaint;
    /**
     * Temperatures appended by addYData, kept in order; only actual mode reads them.
     */
    private List<Float> mYData;
    /**
     * Screen coordinates that getPoints derives on each draw and drawLine consumes.
     */
    private List<Point> mPoints;
    private Context mContext;
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;
    /**
     * graphWidth, graphHeight and the two intervals are recomputed at the start of every onDraw
     * from the current view size.
     */
    private int graphWidth;
    private int graphHeight;
    private float intervalVertical;
    private float intervalHorizontal;
    /**
     * -1 marks that no mode was passed; init turns it into ACTUAL_TEMP.
     */
    private int drawWhat = -1;

    public GraphView(Context context) {
        super(context);
        mYData = new ArrayList<>();
        mPoints = new ArrayList<>();
        init(context);
    }

    public GraphView(Context context, int drawType) {
        super(context);
        mYData = new ArrayList<>();
        mPoints = new ArrayList<>();
        // Set before init, because init picks the margins from drawWhat.
        drawWhat = drawType;
        init(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mYData = new ArrayList<>();
        mPoints = new ArrayList<>();
        init(context);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mYData = new ArrayList<>();
        mPoints = new ArrayList<>();
        init(context);
    }

    /**
     * Resolves the mode and sets fixed margins in pixels; actual mode gets wider left, top and
     * bottom margins, where its 15sp labels and date row are drawn.
     */
    private void init(Context context) {
        if (drawWhat == -1) {
            drawWhat = ACTUAL_TEMP;
        }
        this.mContext = context;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (drawWhat == ACTUAL_TEMP) {
            marginLeft = CommonUtil.dip2px(mContext, 45);
            marginTop = CommonUtil.dip2px(mContext, 30);
            marginBottom = CommonUtil.dip2px(mContext, 40);
        } else {
            marginTop = CommonUtil.dip2px(mContext, 20);
            marginBottom = CommonUtil.dip2px(mContext, 15);
            marginLeft = CommonUtil.dip2px(mContext, 35);
        }
        // Both modes share the 20 dp right margin.
        marginRight = CommonUtil.dip2px(mContext, 20);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The plot area is the view size minus the margins; for example, a 400 px tall view with
        // 30 px and 40 px margins gives graphHeight 330, and ROW 4 then gives intervalVertical
        // 82.5.
        graphHeight = getHeight() - marginTop - marginBottom;
        graphWidth = getWidth() - marginRight - marginLeft;
        intervalVertical = graphHeight / ROW;
        intervalHorizontal = graphWidth / COLUMN;

        // Axes are drawn first so the curve and dots land on top of them.
        if (drawWhat == ACTUAL_TEMP) {
            drawXLine(canvas);
            drawYLine(canvas);
        } else {
            drawReferenceXLine(canvas);
            drawReferenceYLine(canvas);
        }

        // getPoints must run after the sizes above are set, since it converts data with them; it
        // rebuilds mPoints on every draw, so a resize moves the curve with the grid.
        getPoints();
        drawLine(canvas);
    }

    /**
     * Draws the actual-mode temperature levels and their labels, and leaves mPaint pink with a 1
     * px stroke, which drawYLine then draws with.
     */
    private void drawXLine(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.pink));
        mPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(CommonUtil.sp2px(mContext, 15));
        mTextPaint.setColor(getResources().getColor(R.color.pink));
        for (int i = 0; i < COLUMN; i++) {
            // Only the bottom level (i = 4) spans the full width as the x axis; the other levels
            // get a 4 dp tick at the y axis.
            if (i != COLUMN - 1) {
                canvas.drawLine(marginLeft, marginTop + i * intervalVertical, marginLeft + CommonUtil.dip2px(mContext, 4), marginTop + i * intervalVertical, mPaint);
            } else {
                canvas.drawLine(marginLeft, marginTop + i * intervalVertical, marginLeft + graphWidth, marginTop + i * intervalVertical, mPaint);
            }
            float textWidth = mTextPaint.measureText(TEMPERATURES[i]);
            // Labels end 5 dp left of the y axis, and the 5 dp drop of the baseline puts the text
            // roughly level with its tick.
            canvas.drawText(TEMPERATURES[i], marginLeft - textWidth - CommonUtil.dip2px(mContext, 5), marginTop + i * intervalVertical + CommonUtil.dip2px(mContext, 5), mTextPaint);
        }
        // The unit label is drawn smaller, near the top of the view inside the top margin.
        mTextPaint.setTextSize(CommonUtil.sp2px(mContext, 8));
        float textWidth = mTextPaint.measureText(getResources().getString(R.string.centigrade));
        canvas.drawText(getResources().getString(R.string.centigrade), marginLeft - textWidth - CommonUtil.dip2px(mContext, 5), CommonUtil.dip2px(mContext, 10), mTextPaint);
    }

    private void drawReferenceXLine(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.pink));
        mTextPaint.setColor(getResources().getColor(R.color.ugly_orange));
        mPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(CommonUtil.sp2px(mContext, 12));
        // Ten labels need nine gaps, so label i sits at i / 9 of the plot height; for example,
        // 36.6 sits at 4 / 9.
        float interval = graphHeight / 9.0f;
        for (int i = 0; i < 10; i++) {
            // Levels 4 (36.6) and 9 (35.6, the x axis) span the full width; the rest are short
            // ticks.
            if (i != 4 && i != 9) {
                canvas.drawLine(marginLeft, marginTop + i * interval, marginLeft + CommonUtil.dip2px(mContext, 4), marginTop + i * interval, mPaint);
            } else {
                canvas.drawLine(marginLeft, marginTop + i * interval, marginLeft + graphWidth, marginTop + i * interval, mPaint);
            }
            float textWidth = mTextPaint.measureText(REFERENCE_TEMPERATURES[i]);
            // The 36.6 label is drawn pink, and orange is restored afterwards so the later labels
            // keep it.
            if (i == 4) {
                mTextPaint.setColor(getResources().getColor(R.color.pink));
                canvas.drawText(REFERENCE_TEMPERATURES[i], marginLeft - textWidth - CommonUtil.dip2px(mContext, 2), marginTop + i * interval + CommonUtil.dip2px(mContext, 5), mTextPaint);
                mTextPaint.setColor(getResources().getColor(R.color.ugly_orange));
            } else {
                canvas.drawText(REFERENCE_TEMPERATURES[i], marginLeft - textWidth - CommonUtil.dip2px(mContext, 2), marginTop + i * interval + CommonUtil.dip2px(mContext, 5), mTextPaint);
            }
        }
        // The unit label keeps the 12sp size set above.
        mTextPaint.setColor(getResources().getColor(R.color.pink));
        float textWidth = mTextPaint.measureText(getResources().getString(R.string.centigrade));
        canvas.drawText(getResources().getString(R.string.centigrade), marginLeft - textWidth - CommonUtil.dip2px(mContext, 2), CommonUtil.dip2px(mContext, 10), mTextPaint);
    }

    private void drawReferenceYLine(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.pink));
        mTextPaint.setColor(getResources().getColor(R.color.pink));
        mPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(CommonUtil.sp2px(mContext, 8));
        // The x axis has 34 equal steps; the loop draws the y axis at step 0 and ticks at steps 1
        // to 33, numbering only the odd ticks.
        float interval = graphWidth / 34.f;
        for (int i = 0; i < 34; i++) {
            if (i == 0) {
                // The y axis starts at the very top of the view, above marginTop.
                canvas.drawLine(marginLeft, 0, marginLeft, marginTop + graphHeight, mPaint);
            } else {
                canvas.drawLine(marginLeft + i * interval, marginTop + graphHeight - CommonUtil.dip2px(mContext, 4), marginLeft + i * interval, marginTop + graphHeight, mPaint);
                if (i % 2 != 0) {
                    float textWidth = mTextPaint.measureText(String.valueOf(i));
                    // Each number is centred on its tick by shifting it left by half its measured
                    // width.
                    canvas.drawText(String.valueOf(i), marginLeft + i * interval - textWidth / 2, marginTop + graphHeight + CommonUtil.dip2px(mContext, 10), mTextPaint);
                }
            }
        }
        float textWidth = mTextPaint.measureText(getResources().getString(R.string.date_with_bracket));
        // Right-aligned 3 dp from the view's right edge, on the same baseline as the tick numbers.
        canvas.drawText(getResources().getString(R.string.date_with_bracket), getWidth() - textWidth - CommonUtil.dip2px(mContext, 3), marginTop + graphHeight + CommonUtil.dip2px(mContext, 10), mTextPaint);
    }

    /**
     * Draws the actual-mode x axis: the y axis line at column 0 and dated ticks at columns 1 to 4.
     */
    private void drawYLine(Canvas canvas) {
        Calendar calendar = Calendar.getInstance();
        mTextPaint.setTextSize(CommonUtil.sp2px(mContext, 15));
        // The date moves to the Sunday of the current Calendar week, then a net 14 days back, on
        // every day of the week. Labels then step by 7 days from there.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.add(Calendar.DATE, 7);
        calendar.add(Calendar.DATE, -21);
        // Tick 1 gets the start date and each later tick 7 days more, so tick 4 shows the date 21
        // days after tick 1.
        for (int i = 0; i < COLUMN; i++) {
            if (i == 0) {
                canvas.drawLine(marginLeft, 0, marginLeft, marginTop + graphHeight, mPaint);
            } else {
                canvas.drawLine(marginLeft + i * intervalHorizontal, marginTop + graphHeight - CommonUtil.dip2px(mContext, 4), marginLeft + i * intervalHorizontal, marginTop + graphHeight, mPaint);
                // A new formatter for each label prints a two-digit month and day separated by a
                // dot.
                String date = new SimpleDateFormat("MM.dd", Locale.CHINA).format(calendar.getTime());
                float textWidth = mTextPaint.measureText(date);
                canvas.drawText(date, marginLeft + i * intervalHorizontal - textWidth / 2, marginTop + graphHeight + CommonUtil.dip2px(mContext, 15), mTextPaint);
                calendar.add(Calendar.DATE, 7);
            }
        }
        mTextPaint.setTextSize(CommonUtil.sp2px(mContext, 8));
        float textWidth = mTextPaint.measureText(getResources().getString(R.string.date_with_bracket));
        canvas.drawText(getResources().getString(R.string.date_with_bracket), getWidth() - textWidth - CommonUtil.dip2px(mContext, 15), marginTop + graphHeight + CommonUtil.dip2px(mContext, 8), mTextPaint);
    }

    /**
     * Turns the mode's data into screen points in mPoints; an unknown drawWhat reaches the default
     * case and leaves mPoints as it was.
     */
    private void getPoints() {
        float x;
        float y;
        Point point;
        List<Point> points = new ArrayList<>();
        switch (drawWhat) {
            case ACTUAL_TEMP:
                for (int i = 0; i < mYData.size(); i++) {
                    // The first value sits on the first date tick and each next value one seventh
                    // of a column further on, so seven values span one 7-day column; value 28
                    // reaches marginLeft + graphWidth, the right edge.
                    x = intervalHorizontal + marginLeft + (i * intervalHorizontal) / 7.0f;
                    // Each 0.5 below 37.5 moves down one row, as the axis labels read.
                    y = (37.5f - mYData.get(i)) / 0.5f * intervalVertical + marginTop;
                    // For example, 36.5 is (37.5 - 36.5) / 0.5 = 2 rows down, so y = marginTop + 2
                    // * intervalVertical, level with the 36.5 label.
                    point = new Point(x, y);
                    points.add(point);
                }
                // The list is replaced rather than appended to, so points from an earlier draw
                // never linger.
                mPoints = points;
                break;
            case REFERENCE_TEMP_1:
                for (int i = 0; i < POINTS_1.length; i++) {
                    // Same mapping with a 0.2 step: 36.6 gives (37.4 - 36.6) / 0.2 = 4 steps of
                    // graphHeight / 9, which is the full-width 36.6 line.
                    y = (37.4f - POINTS_1[i]) / 0.2f * graphHeight / 9.0f + marginTop;
                    // The step is the tick spacing, graphWidth / 34, so point i sits on tick i + 1.
                    x = marginLeft + ((graphWidth / 34.f) * (i + 1));
                    point = new Point(x, y);
                    points.add(point);
                }
                mPoints = points;
                break;
            case REFERENCE_TEMP_2:
                for (int i = 0; i < POINTS_2.length; i++) {
                    y = (37.4f - POINTS_2[i]) / 0.2f * graphHeight / 9.0f + marginTop;
                    x = marginLeft + ((graphWidth / 34.f) * (i + 1));
                    point = new Point(x, y);
                    points.add(point);
                }
                mPoints = points;
                break;
            case REFERENCE_TEMP_3:
                for (int i = 0; i < POINTS_3.length; i++) {
                    y = (37.4f - POINTS_3[i]) / 0.2f * graphHeight / 9.0f + marginTop;
                    x = marginLeft + ((graphWidth / 34.f) * (i + 1));
                    point = new Point(x, y);
                    points.add(point);
                }
                mPoints = points;
                break;
            case REFERENCE_TEMP_4:
                for (int i = 0; i < POINTS_4.length; i++) {
                    y = (37.4f - POINTS_4[i]) / 0.2f * graphHeight / 9.0f + marginTop;
                    x = marginLeft + ((graphWidth / 34.f) * (i + 1));
                    point = new Point(x, y);
                    points.add(point);
                }
                mPoints = points;
                break;
            case REFERENCE_TEMP_5:
                for (int i = 0; i < POINTS_5.length; i++) {
                    y = (37.4f - POINTS_5[i]) / 0.2f * graphHeight / 9.0f + marginTop;
                    x = marginLeft + ((graphWidth / 34.f) * (i + 1));
                    point = new Point(x, y);
                    points.add(point);
                }
                mPoints = points;
                break;
            case REFERENCE_TEMP_6:
                for (int i = 0; i < POINTS_6.length; i++) {
                    y = (37.4f - POINTS_6[i]) / 0.2f * graphHeight / 9.0f + marginTop;
                    x = marginLeft + ((graphWidth / 34.f) * (i + 1));
                    point = new Point(x, y);
                    points.add(point);
                }
                mPoints = points;
                break;
            default:
                break;
        }
    }

    /**
     * Joins consecutive points with straight segments, then dots every point with a 2 dp circle
     * coloured by its index.
     */
    private void drawLine(Canvas canvas) {
        mPaint.setColor(getResources().getColor(R.color.graph_view_line_color));
        int i;
        // Stops one short of the end so that i + 1 stays in range; fewer than two points draw no
        // segment.
        for (i = 0; i < mPoints.size() - 1; i++) {
            Point startPoint = mPoints.get(i);
            Point stopPoint = mPoints.get(i + 1);
            canvas.drawLine(startPoint.getX(), startPoint.getY(), stopPoint.getX(), stopPoint.getY(), mPaint);
        }
        // Dot bands by index: 0 to 5 orange, 6 to 7 pink, 8 to 12 blue, 13 rose red, 14 to 17
        // blue, 18 to 27 pink, and 28 onward orange; REFERENCE_TEMP_4 uses only 0 to 5 orange, 6
        // to 27 pink and 28 onward orange.
        if (drawWhat != REFERENCE_TEMP_4) {
            for (i = 0; i < mPoints.size(); i++) {
                if (i <= 5) {
                    mPaint.setColor(getResources().getColor(R.color.ugly_orange));
                } else if (i <= 7) {
                    mPaint.setColor(getResources().getColor(R.color.pink));
                } else if (i < 13) {
                    mPaint.setColor(getResources().getColor(R.color.blue));
                } else if (i == 13) {
                    mPaint.setColor(getResources().getColor(R.color.rose_red));
                } else if (i <= 17) {
                    mPaint.setColor(getResources().getColor(R.color.blue));
                } else if (i <= 27) {
                    mPaint.setColor(getResources().getColor(R.color.pink));
                } else {
                    mPaint.setColor(getResources().getColor(R.color.ugly_orange));
                }
                canvas.drawCircle(mPoints.get(i).getX(), mPoints.get(i).getY(), CommonUtil.dip2px(mContext, 2), mPaint);
            }
        } else {
            for (i = 0; i < mPoints.size(); i++) {
                if (i <= 5) {
                    mPaint.setColor(getResources().getColor(R.color.ugly_orange));
                } else if (i <= 27) {
                    mPaint.setColor(getResources().getColor(R.color.pink));
                } else {
                    mPaint.setColor(getResources().getColor(R.color.ugly_orange));
                }
                canvas.drawCircle(mPoints.get(i).getX(), mPoints.get(i).getY(), CommonUtil.dip2px(mContext, 2), mPaint);
            }
        }
    }

    /**
     * Appends one reading and invalidates, so its point appears on the next onDraw; the value is
     * plotted only in actual mode.
     */
    public void addYData(float value) {
        mYData.add(value);
        invalidate();
    }
}
