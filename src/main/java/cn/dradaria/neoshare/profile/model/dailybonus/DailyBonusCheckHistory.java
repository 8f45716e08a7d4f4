package cn.dradaria.neoshare.profile.model.dailybonus;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 签到历史信息
 */
public class DailyBonusCheckHistory {

    /**
     * Parallel per-day arrays; nothing here fixes their length or indexing, so callers must agree
     * on it.
     */
    public int[] checkContinuityMap;
    public int[] checkDoneDayMap;
    /**
     * -1 marks "not set"; getDayOfMonth replaces it with the current time on first read.
     */
    public long timeStamp = -1;

    /**
     * Day of month of the stored time stamp; an unset time stamp is set to the current time first.
     */
    public int getDayOfMonth() {
        // Reading the day has a side effect: an unset stamp is fixed to now and kept for later
        // calls.
        if (-1 == timeStamp) {
            timeStamp = System.currentTimeMillis();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String toString() {
        return "DailyBonusCheckHistory{" +
                "mCheckContinuityMap=" + Arrays.toString(checkContinuityMap) +
                ", mCheckDoneDayMap=" + Arrays.toString(checkDoneDayMap) +
                ", mTimeStamp=" + timeStamp +
                '}';
    }
}
