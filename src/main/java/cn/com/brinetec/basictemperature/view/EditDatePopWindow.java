/*
 * Shows three wheel pickers for year, month and day, and keeps the day wheel's list matched to the
 * chosen month's length and to whether the year is a leap year. initPopWindow inflates the layout,
 * fills the wheels from the static year and month lists and a 31-day list, and installs one
 * listener per wheel. setSelected uses the wheel fields that initPopWindow assigns to position all
 * three wheels from a stored birthday. Every listener and setSelected share the currentYear,
 * currentMonth, currentDay and leapYear fields, and they report the date through the callback with
 * Editor.DATE, for example "1990.03.07".
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.util.CallBack;
import cn.com.brinetec.basictemperature.view.UserInfoPopWindow.Editor;

import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * 编辑出生日期对话框
 */
public class EditDatePopWindow extends BasePopWindow {
    /**
     * The year, month and day wheels, assigned in initPopWindow.
     */
    private WheelView setYear, setMonth, setDay;

    /**
     * Holds 100 years counting down from the year read at class load, so index 0 is that year and
     * index 99 is 99 years earlier.
     */
    private static final String[] yearList = new String[100];

    /**
     * Index i holds month i + 1, so the wheel index of a month is its number minus one.
     */
    private static final String[] monthList = new String[12];

    /**
     * Replaced whenever the month or leap state changes. Each window starts with 31 days, built in
     * initPopWindow.
     */
    private String[] dayList;

    /**
     * Months that get a 31-day list; February is in neither array and is sized by leapYear
     * instead.
     */
    private static final int[] LONG_MONTH = {1, 3, 5, 7, 8, 10, 12};

    /**
     * Months that get a 30-day list.
     */
    private static final int[] SHORT_MONTH = {4, 6, 9, 11};

    /**
     * The selected date as numbers. They stay 0 until setSelected or a wheel listener assigns
     * them.
     */
    private int currentYear, currentMonth, currentDay;

    private CallBack cb;

    /**
     * The leap state last computed for currentYear. The year listener compares against it so that
     * February's list is rebuilt only when the state flips.
     */
    private boolean leapYear = false;

    static {
        // The year is read once, when the class is initialized, and every window shares the
        // resulting list.
        int year = new GregorianCalendar().get(GregorianCalendar.YEAR);
        for (int i = 0; i < yearList.length; i++) {
            yearList[i] = String.valueOf(year - i);
        }

        for (int i = 0; i < monthList.length; i++) {
            monthList[i] = String.valueOf(i + 1);
        }
    }

    public EditDatePopWindow(Context context) {
        super(context);
    }

    public void setCallBack(CallBack cb) {
        this.cb = cb;
    }

    /**
     * Expects {year, month, day} as strings. Month and day are compared as ints, so "03" and "3"
     * both match, but the year must equal the list text exactly. A null birthday selects 2000 and
     * sets the fields to 2000-01-01 without calling the callback.
     */
    public void setSelected(String[] birthday) {
        if (birthday != null) {
            // The year strings are distinct, so at most one index matches; an unlisted year leaves
            // currentYear unchanged.
            for (int i = 0; i < yearList.length; i++) {
                if (yearList[i].equals(birthday[0])) {
                    setYear.setSelection(i);
                    currentYear = Integer.parseInt(yearList[i]);
                }
            }

            for (int i = 0; i < monthList.length; i++) {
                if (Integer.parseInt(monthList[i]) == Integer.parseInt(birthday[1])) {
                    setMonth.setSelection(i);
                    currentMonth = Integer.parseInt(monthList[i]);
                }
            }

            // For February neither this loop nor the next one matches, and the leap test below
            // picks 28 or 29 days.
            for (int i = 0; i < LONG_MONTH.length; i++) {
                if (currentMonth == LONG_MONTH[i]) {
                    dayList = new String[31];
                    for (int j = 0; j < dayList.length; j++) {
                        dayList[j] = String.valueOf(j + 1);
                    }
                    break;
                }
            }

            for (int i = 0; i < SHORT_MONTH.length; i++) {
                if (currentMonth == SHORT_MONTH[i]) {
                    dayList = new String[30];
                    for (int j = 0; j < dayList.length; j++) {
                        dayList[j] = String.valueOf(j + 1);
                    }
                    break;
                }
            }

            // Gregorian rule: a year divisible by 4 but not by 100, or divisible by 400. For
            // example 2000 and 2024 are leap years and 1900 is not. leapYear is set here for every
            // month so that later scrolls compare against it.
            if ((currentYear % 4 == 0 && currentYear % 100 != 0) || (currentYear % 400 == 0)) {
                leapYear = true;
                if (currentMonth == 2) {
                    dayList = new String[29];
                    for (int j = 0; j < dayList.length; j++) {
                        dayList[j] = String.valueOf(j + 1);
                    }
                }
            } else {
                leapYear = false;
                if (currentMonth == 2) {
                    dayList = new String[28];
                    for (int j = 0; j < dayList.length; j++) {
                        dayList[j] = String.valueOf(j + 1);
                    }
                }
            }

            // The new list is set before selecting, so index i refers to day i + 1 of the correct
            // month.
            setDay.setItems(Arrays.asList(dayList));
            // A day past the month's end, such as 31 in April, matches nothing and leaves
            // currentDay and the day wheel unchanged.
            for (int i = 0; i < dayList.length; i++) {
                if (Integer.parseInt(dayList[i]) == Integer.parseInt(birthday[2])) {
                    setDay.setSelection(i);
                    currentDay = Integer.parseInt(dayList[i]);
                    break;
                }
            }

            if (cb != null) {
                // Only the month and day are padded to two digits; for example 1990, 3, 7 gives
                // "1990.03.07".
                cb.call(currentYear + "." + String.format("%02d", currentMonth) + "." + String.format("%02d", currentDay), Editor.DATE);
            }
        } else {
            // 2000 is a leap year, which matches leapYear = true. Month 1 and day 1 are index 0 of
            // wheels that were not moved.
            for (int i = 0; i < yearList.length; i++) {
                if (yearList[i].equals("2000")) {
                    leapYear = true;
                    setYear.setSelection(i);
                    currentYear = 2000;
                    currentMonth = 1;
                    currentDay = 1;
                }
            }
        }
    }

    @Override
    protected View initPopWindow() {
        // The context must be an Activity, because the cast throws otherwise.
        View popWindow = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pop_window_edit_birthday, null);
        setYear = popWindow.findViewById(R.id.set_year);
        setMonth = popWindow.findViewById(R.id.set_month);
        setDay = popWindow.findViewById(R.id.set_day);

        setYear.setItems(Arrays.asList(yearList));
        setMonth.setItems(Arrays.asList(monthList));
        // Starts with 31 days, which fits January, the month at index 0.
        dayList = new String[31];
        for (int i = 0; i < dayList.length; i++) {
            dayList[i] = String.valueOf(i + 1);
        }
        setDay.setItems(Arrays.asList(dayList));

        setYear.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Only a change of leap state can change a month's length, and only February's, so
                // the other months keep the current dayList.
                currentYear = Integer.parseInt(item);
                if ((currentYear % 4 == 0 && currentYear % 100 != 0) || (currentYear % 400 == 0)) {
                    if (!leapYear) {
                        if (currentMonth == 2) {
                            dayList = new String[29];
                            for (int j = 0; j < dayList.length; j++) {
                                dayList[j] = String.valueOf(j + 1);
                            }

                            // Clamps the day into the new list; for example, 29 in a 29-day
                            // February stays 29.
                            if (currentDay > dayList.length) {
                                currentDay = dayList.length;
                            }

                            setDay.setItems(Arrays.asList(dayList));
                            setDay.setSelection(currentDay + 5);
                            setDay.setSelection(currentDay - 5);
                            // The last call leaves the wheel at index currentDay - 1, the
                            // zero-based position of currentDay.
                            setDay.setSelection(currentDay - 1);
                        }
                        // Updated even when the month is not February, so a later pick of February
                        // in the month listener uses the right length.
                        leapYear = true;
                    }
                } else {
                    if (leapYear) {
                        if (currentMonth == 2) {
                            dayList = new String[28];
                            for (int j = 0; j < dayList.length; j++) {
                                dayList[j] = String.valueOf(j + 1);
                            }

                            // For example, 29 Feb 2000 scrolled to 2001 gets a 28-day list, and
                            // currentDay becomes 28.
                            if (currentDay > dayList.length) {
                                currentDay = dayList.length;
                            }

                            setDay.setItems(Arrays.asList(dayList));
                            setDay.setSelection(currentDay + 5);
                            setDay.setSelection(currentDay - 5);
                            setDay.setSelection(currentDay - 1);
                        }
                        leapYear = false;
                    }
                }

                if (cb != null) {
                    cb.call(currentYear + "." + String.format("%02d", currentMonth) + "." + String.format("%02d", currentDay), Editor.DATE);
                }
            }
        });

        setMonth.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Each branch rebuilds the day list and clamps currentDay to its length; for
                // example, 31 January moved to April becomes 30.
                currentMonth = Integer.parseInt(item);
                for (int i = 0; i < LONG_MONTH.length; i++) {
                    if (currentMonth == LONG_MONTH[i]) {
                        dayList = new String[31];
                        for (int j = 0; j < dayList.length; j++) {
                            dayList[j] = String.valueOf(j + 1);
                        }

                        if (currentDay > dayList.length) {
                            currentDay = dayList.length;
                        }

                        setDay.setItems(Arrays.asList(dayList));
                        setDay.setSelection(currentDay + 5);
                        setDay.setSelection(currentDay - 5);
                        setDay.setSelection(currentDay - 1);

                        break;
                    }
                }

                for (int i = 0; i < SHORT_MONTH.length; i++) {
                    if (currentMonth == SHORT_MONTH[i]) {
                        dayList = new String[30];
                        for (int j = 0; j < dayList.length; j++) {
                            dayList[j] = String.valueOf(j + 1);
                        }

                        if (currentDay > dayList.length) {
                            currentDay = dayList.length;
                        }

                        setDay.setItems(Arrays.asList(dayList));
                        setDay.setSelection(currentDay + 5);
                        setDay.setSelection(currentDay - 5);
                        setDay.setSelection(currentDay - 1);

                        break;
                    }
                }

                // February relies on the leapYear value cached by the year listener or setSelected
                // rather than recomputing it from currentYear.
                if (leapYear && currentMonth == 2) {
                    dayList = new String[29];
                    for (int j = 0; j < dayList.length; j++) {
                        dayList[j] = String.valueOf(j + 1);
                    }

                    if (currentDay > dayList.length) {
                        currentDay = dayList.length;
                    }

                    setDay.setItems(Arrays.asList(dayList));
                    setDay.setSelection(currentDay + 5);
                    setDay.setSelection(currentDay - 5);
                    setDay.setSelection(currentDay - 1);
                } else if (!leapYear && currentMonth == 2) {
                    dayList = new String[28];
                    for (int j = 0; j < dayList.length; j++) {
                        dayList[j] = String.valueOf(j + 1);
                    }

                    if (currentDay > dayList.length) {
                        currentDay = dayList.length;
                    }

                    setDay.setItems(Arrays.asList(dayList));
                    setDay.setSelection(currentDay + 5);
                    setDay.setSelection(currentDay - 5);
                    setDay.setSelection(currentDay - 1);
                }

                if (cb != null) {
                    cb.call(currentYear + "." + String.format("%02d", currentMonth) + "." + String.format("%02d", currentDay), Editor.DATE);
                }
            }
        });

        setDay.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Day items are plain numbers starting at "1", so they parse directly.
                currentDay = Integer.parseInt(item);
                if (cb != null) {
                    cb.call(currentYear + "." + String.format("%02d", currentMonth) + "." + String.format("%02d", currentDay), Editor.DATE);
                }
            }
        });

        return popWindow;
    }
}
