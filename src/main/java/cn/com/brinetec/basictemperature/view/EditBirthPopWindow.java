/*
 * Shows a birthday picker as three wheels for year, month and day, and reports each change to an
 * optional CallBack as a zero-padded year.month.day string tagged UserInfoPopWindow.Editor.BIRTH.
 * initPopWindow() inflates the layout, fills the wheels and installs listeners; setSelected() uses
 * those wheels, so it must come after. The choice so far is kept in currentYear, currentMonth and
 * currentDay, and leapYear records whether the last year seen was a leap year. The listeners use
 * these to rebuild the day wheel with 28 to 31 entries and to pull the day down when the new month
 * is shorter.
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.util.CallBack;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**用户生日编辑弹框
 * 
 * */

public class EditBirthPopWindow extends BasePopWindow {
	/**
	 * The selected values start at zero until setSelected() or a wheel listener sets them.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	/**
	 * Only setSelected() and the year listener change this; the month listener relies on it
	 * instead of recomputing it from currentYear.
	 */
	private boolean leapYear = false;   //是否为闰年
	
	/**
	 * Filled once at class load with the current year and the 99 years before it, newest first, so
	 * index 0 is this year.
	 */
	private static final String []yearList = new String[100];
	private static final String []monthList;
	/**
	 * Replaced whenever the month or year changes the month length; each window starts with 31
	 * days, built in initPopWindow().
	 */
	private String []dayList;
	
	/**
	 * Months with 31 days and with 30; February is handled separately by the leap-year test.
	 */
	private static final int []LONG_MONTH = {1, 3, 5, 7, 8, 10, 12};
	private static final int []SHORT_MONTH = {4, 6, 9, 11};
	
	static {
		int year = new GregorianCalendar().get(Calendar.YEAR);	//当前年份
		for(int i = 0; i < yearList.length; i++) {
			yearList[i] = String.valueOf(year - i);
		}
		
		monthList = new String[12];
		for(int i = 0; i < monthList.length; i++) {
			monthList[i] = String.valueOf(i+1);
		}
	}

	private WheelView setYear;
	private WheelView setMonth;
	private WheelView setDay;
	
	/**
	 * Optional; setSelected() and each listener check it for null before reporting.
	 */
	private CallBack cb;

	public void setCallBack(CallBack cb) {
		this.cb = cb;
	}
	
	public EditBirthPopWindow(Context context) {
		super(context);
	}
	
	//设置选择的日期
	public void setSelected(String []birthday) {
		// birthday is read as year, month and day strings; month and day are compared as numbers,
		// so "03" matches 3, while the year must match its string exactly.
		if(birthday != null) {
			// If no year matches, currentYear keeps its earlier value.
			for(int i = 0; i < yearList.length; i++) {
				if(yearList[i].equals(birthday[0])) {
					setYear.setSelection(i);
					currentYear = Integer.parseInt(yearList[i]);
				}
			}
			
			for(int i = 0; i < monthList.length; i++) {
				if(Integer.parseInt(monthList[i]) == Integer.parseInt(birthday[1])) {
					setMonth.setSelection(i);
					currentMonth = Integer.parseInt(monthList[i]);
				}
			}
	
			for(int i = 0; i < LONG_MONTH.length; i++) {    //大月31日
				if(currentMonth == LONG_MONTH[i]) {
					dayList = new String[31];
					for(int j = 0; j < dayList.length; j++) {
						dayList[j] = String.valueOf(j+1);
					}
					
					break;
				}
			}
			
			for(int i = 0; i < SHORT_MONTH.length; i++) {   //小月30日
				if(currentMonth == SHORT_MONTH[i]) {
					dayList = new String[30];
					for(int j = 0; j < dayList.length; j++) {
						dayList[j] = String.valueOf(j+1);
					}
					
					break;
				}
			}
			
			// Gregorian rule: 2000 and 2024 are leap years, while 1900 is not.
			if((currentYear%4 == 0 && currentYear%100 != 0) || currentYear % 400 == 0) {    //闰年
				leapYear = true;
				if(currentMonth == 2) {
					dayList = new String[29];
					for(int i = 0; i < dayList.length; i++) {
						dayList[i] = String.valueOf(i+1);
					}
				}
			} else {    //非闰年
				leapYear = false;
				if(currentMonth == 2) {
					dayList = new String[28];
					for(int i = 0; i < dayList.length; i++) {
						dayList[i] = String.valueOf(i+1);
					}
				}
			}
			
			// Installs the day list for the restored month; a day beyond its length, such as 31
			// for April, finds no match and currentDay keeps its earlier value.
			setDay.setItems(Arrays.asList(dayList));
			
			for(int i = 0; i < dayList.length; i++) {
				if(Integer.parseInt(dayList[i]) == Integer.parseInt(birthday[2])) {
					setDay.setSelection(i);
					currentDay = Integer.parseInt(dayList[i]);
					
					break;
				}
			}
			
			if(cb != null) {
				cb.call(currentYear + "." + String.format("%02d", currentMonth ) + "." + String.format("%02d", currentDay),
						UserInfoPopWindow.Editor.BIRTH);
			}
		} else {    //默认日期
			// With no birthday, the year wheel moves to 2000 when that year is in the list and the
			// fields start at 2000.01.01; 2000 is a leap year, hence the flag. Nothing is reported
			// here.
			for(int i = 0; i < yearList.length; i++) {
				if(yearList[i].equals("2000")) {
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
		// The context is cast to Activity to reach its layout inflater, so the window must be
		// built from an Activity.
		final View popWindow = ((Activity)getContext()).getLayoutInflater()
				.inflate(R.layout.pop_window_edit_birthday, null);

		setYear = popWindow.findViewById(R.id.set_year);
		setMonth = popWindow.findViewById(R.id.set_month);
		setDay = popWindow.findViewById(R.id.set_day);
		
		setYear.setItems(Arrays.asList(yearList));
		setMonth.setItems(Arrays.asList(monthList));
		// Starts with 31 days until a listener or setSelected() replaces the list.
		dayList = new String[31];
		for(int i = 0; i < dayList.length; i++) {
			dayList[i] = String.valueOf(i+1);
		}
		setDay.setItems(Arrays.asList(dayList));
		
		setYear.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {    //年份滚动
				currentYear = Integer.parseInt(item);
				
				// The day list is rebuilt only when the year crosses between leap and common while
				// February is shown; e.g. moving from Feb 29 2000 to 2001 rebuilds 28 days and
				// sets the day to 28.
				if((currentYear%4 == 0 && currentYear%100 != 0) || currentYear % 400 == 0) {    //闰年
					if(!leapYear) {
						if(currentMonth == 2) { //二月
							dayList = new String[29];
							for(int i = 0; i < dayList.length; i++) {
								dayList[i] = String.valueOf(i+1);
							}
							
							if(currentDay > dayList.length) {
								currentDay = dayList.length;
							}
							
							setDay.setItems(Arrays.asList(dayList));
							
							setDay.setSelection(currentDay+5);
							setDay.setSelection(currentDay-5);
							// The last call leaves the wheel on currentDay, whose item sits at
							// index currentDay - 1.
							setDay.setSelection(currentDay-1);  //回到本来的值处
						}
						
						leapYear = true;
					}
				} else {    //非闰年
					if(leapYear) {
						if(currentMonth == 2) {
							dayList = new String[28];
							for(int i = 0; i < dayList.length; i++) {
								dayList[i] = String.valueOf(i+1);
							}
							
							if(currentDay > dayList.length) {
								currentDay = dayList.length;
							}
							
							setDay.setItems(Arrays.asList(dayList));
							
							setDay.setSelection(currentDay+5);
							setDay.setSelection(currentDay-5);
							setDay.setSelection(currentDay-1);  //回到本来的值处
						}
						
						leapYear = false;
					}
				}
				
				if(cb != null) {
					cb.call(currentYear + "." + String.format("%02d", currentMonth) + "." + String.format("%02d", currentDay),
							UserInfoPopWindow.Editor.BIRTH);
				}
			}
		});
		
		setMonth.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {    //月份滚动
				// Thirty- and thirty-one-day months rebuild the list here; choosing April after
				// March 31 pulls currentDay down to 30.
				currentMonth = Integer.parseInt(item);
				
				for(int i = 0; i < LONG_MONTH.length; i++) {    //大月31天
					if(currentMonth == LONG_MONTH[i]) {
						dayList = new String[31];
						for(int j = 0; j < dayList.length; j++) {
							dayList[j] = String.valueOf(j+1);
						}
						if(currentDay > dayList.length) {
							currentDay = dayList.length;
						}
						setDay.setItems(Arrays.asList(dayList));
						setDay.setSelection(currentDay+5);
						setDay.setSelection(currentDay-5);
						setDay.setSelection(currentDay-1);  //回到本来的值处

						break;
					}
				}
				
				for(int i = 0; i < SHORT_MONTH.length; i++) {   //小月30天
					if(currentMonth == SHORT_MONTH[i]) {
						dayList = new String[30];
						for(int j = 0; j < dayList.length; j++) {
							dayList[j] = String.valueOf(j+1);
						}
						if(currentDay > dayList.length) {
							currentDay = dayList.length;
						}
						setDay.setItems(Arrays.asList(dayList));
						setDay.setSelection(currentDay+5);
						setDay.setSelection(currentDay-5);
						setDay.setSelection(currentDay-1);  //回到本来的值处
						
						break;
					}
				}
				
				// February takes its length from leapYear as last set, so it follows the year
				// chosen most recently.
				if(leapYear && currentMonth == 2) { //二月闰年29天
					dayList = new String[29];
					for(int j = 0; j < dayList.length; j++) {
						dayList[j] = String.valueOf(j+1);
					}
					if(currentDay > dayList.length) {
						currentDay = dayList.length;
					}
					setDay.setItems(Arrays.asList(dayList));
					setDay.setSelection(currentDay+5);
					setDay.setSelection(currentDay-5);
					setDay.setSelection(currentDay-1);  //回到本来的值处
				} else if(!leapYear && currentMonth == 2) { //二月非闰年28天
					dayList = new String[28];
					for(int j = 0; j < dayList.length; j++) {
						dayList[j] = String.valueOf(j+1);
					}
					if(currentDay > dayList.length) {
						currentDay = dayList.length;
					}
					setDay.setItems(Arrays.asList(dayList));
					setDay.setSelection(currentDay+5);
					setDay.setSelection(currentDay-5);
					setDay.setSelection(currentDay-1);  //回到本来的值处
				}
				
				if(cb != null) {
					cb.call(currentYear + "." + String.format("%02d", currentMonth) + "." + String.format("%02d", currentDay),
							UserInfoPopWindow.Editor.BIRTH);
				}
			}
		});
		
		setDay.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {    //日滚动
				// A day change updates only the day; the month and year lists stay as they are.
				currentDay = Integer.parseInt(item);
				
				if(cb != null) {
					cb.call(currentYear + "." + String.format("%02d", currentMonth) + "." + String.format("%02d", currentDay),
							UserInfoPopWindow.Editor.BIRTH);
				}
			}
		});
		
		return popWindow;
	}
}
