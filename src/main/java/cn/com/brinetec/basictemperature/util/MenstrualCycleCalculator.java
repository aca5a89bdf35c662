/*
 * Builds a map from each day of one requested month to a status code: fertile, ovulation day, safe
 * or period. It starts from the last period start, the period length and the cycle interval, then
 * finds an ovulation day in or next to that month. It labels the days before it walking backward
 * to the 1st, and the days after it cycle by cycle up to the month's last day. The four int
 * constants are the only values stored in the map.
 */
package cn.com.brinetec.basictemperature.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MenstrualCycleCalculator {

    /**
     * OVULATION marks fertile-window days, while OVULATION_DATE marks the ovulation day itself.
     */
    public static final int OVULATION = 0;
    public static final int OVULATION_DATE = 1;
    public static final int MENSTRUAL_PERIOD = 3;
    public static final int SAFE = 2;

    /**
     * 计算指定年月中每一天的状态(危险期、排卵日、安全期、经期),键为日期
     */
    public static Map apply(Date lastPeriodDate, int periodDuration, int menstrualInterval, int calendarYear, int calendarMonth) {
        // Callers pass a month from 1 to 12, and Calendar counts months from 0.
        calendarMonth = calendarMonth - 1;
        // Counts the safe days between the period's end and the next fertile window: 28 - 5 - 14 -
        // 5 = 4. A short cycle can make this zero or negative, and the safe-day loops then mark
        // nothing.
        int safeDateBeforeOvulationDay = menstrualInterval - periodDuration - 14 - 5;
        int ovulationDate = 0, ovulationFirstDate = 0, ovulationLastDate = 0, lastDateOfMonth = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastPeriodDate);
        int count = 0;
        // Ovulation is taken as 14 days before the next period. The loop then steps whole cycles
        // until it lands in the requested month, so menstrualInterval must be positive.
        // A month that one cycle step jumps over ends the walk in the next month, once it has
        // stepped forward.
        calendar.add(Calendar.DATE,menstrualInterval - 14);
        boolean forward = false;
        while (calendar.get(Calendar.YEAR) != calendarYear || calendar.get(Calendar.MONTH) != calendarMonth) {
            if(calendar.get(Calendar.YEAR) > calendarYear || (calendar.get(Calendar.YEAR) == calendarYear && calendar.get(Calendar.MONTH) > calendarMonth)) {
                if(forward) break;
                calendar.add(Calendar.DATE,-menstrualInterval);
            } else {
                calendar.add(Calendar.DATE,menstrualInterval);
                forward = true;
            }
        }
        // If the day of the month is past the interval, an earlier ovulation still falls inside
        // the same month. For example, with interval 21 the 25th becomes the 4th.
        if(calendar.get(Calendar.DATE) > menstrualInterval) {
            calendar.add(Calendar.DATE,-menstrualInterval);
        }
        ovulationDate = calendar.get(Calendar.DATE);
        if(calendar.get(Calendar.MONTH) != calendarMonth) {
            // Count the next month's ovulation on from the end of the requested month.
            calendar.add(Calendar.DATE,-ovulationDate);
            // This can exceed the month length. Landing on the 3rd of the next month after a
            // 30-day month gives 3 + 30 = 33, so only the backward walk marks the requested
            // month's last days. The map may then also hold keys past that month's end.
            ovulationDate += calendar.get(Calendar.DATE);
        }
        // Two cursors start beside the ovulation day. One walks backward toward the 1st and the
        // other walks forward to the month's end.
        ovulationFirstDate = ovulationDate - 1;
        ovulationLastDate = ovulationDate + 1;
        // The calendar is in the requested month at this point, so this is that month's length.
        lastDateOfMonth = calendar.getActualMaximum(Calendar.DATE);

        Map<Integer, Integer> newMap = new HashMap<>();
        //排卵日
        newMap.put(ovulationDate,OVULATION_DATE);
        //排卵日前5天危险期
        while(ovulationFirstDate > 0 && ovulationDate - ovulationFirstDate <= 5) {
            newMap.put(ovulationFirstDate,OVULATION);
            ovulationFirstDate -= 1;
        }
        //危险期前,经期后的安全期
        count = 0;
        while(count < safeDateBeforeOvulationDay && ovulationFirstDate > 0) {
            newMap.put(ovulationFirstDate,SAFE);
            ovulationFirstDate -= 1;
            count += 1;
        }
        //经期日期
        count = 0;
        while(ovulationFirstDate > 0 && count < periodDuration) {
            newMap.put(ovulationFirstDate,MENSTRUAL_PERIOD);
            ovulationFirstDate -= 1;
            count += 1;
        }
        //安全期日期
        count = 0;
        while (ovulationFirstDate > 0 && count < 9) {
            newMap.put(ovulationFirstDate, SAFE);
            ovulationFirstDate -= 1;
            count += 1;
        }
        //更早的日期为危险期
        while(ovulationFirstDate > 0) {
            newMap.put(ovulationFirstDate,OVULATION);
            ovulationFirstDate -= 1;
        }
        // Each pass walks forward one full cycle: 4 fertile, 9 safe, the period, safe days, 5
        // fertile, then ovulation. For interval 28 and period 5 that is 4 + 9 + 5 + 4 + 5 + 1 = 28.
        while (true) {
            //徘卵日后4日危险期
            while(ovulationLastDate <= lastDateOfMonth && ovulationLastDate - ovulationDate <= 4) {
                newMap.put(ovulationLastDate,OVULATION);
                ovulationLastDate += 1;
            }
            //取后9日安全期日期
            count = 0;
            while (count < 9 && ovulationLastDate <= lastDateOfMonth) {
                newMap.put(ovulationLastDate, SAFE);
                ovulationLastDate += 1;
                count += 1;
            }
            //经期
            count = 0;
            while (count < periodDuration && ovulationLastDate <= lastDateOfMonth) {
                newMap.put(ovulationLastDate, MENSTRUAL_PERIOD);
                ovulationLastDate += 1;
                count += 1;
            }
            //取后面正常日期
            count = 0;
            while(count < safeDateBeforeOvulationDay && ovulationLastDate <= lastDateOfMonth) {
                newMap.put(ovulationLastDate,SAFE);
                ovulationLastDate += 1;
                count += 1;
            }
            //下一个排卵日前5天危险期
            count = 0;
            while (count < 5 && ovulationLastDate <= lastDateOfMonth) {
                newMap.put(ovulationLastDate, OVULATION);
                ovulationLastDate += 1;
                count += 1;
            }
            // Every inner loop stops at lastDateOfMonth, so reaching the month end in any phase
            // makes the remaining phases skip and ends the walk here.
            if(ovulationLastDate > lastDateOfMonth) {
                return newMap;
            }
            //下一个排卵日
            ovulationDate = ovulationLastDate;
            newMap.put(ovulationLastDate,OVULATION_DATE);
            ovulationLastDate += 1;
        }
    }
}
