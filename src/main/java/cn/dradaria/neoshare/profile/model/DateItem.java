/*
 * Wraps a Date so that two items are equal when their Dates hold the same millisecond instant.
 */
package cn.dradaria.neoshare.profile.model;

import java.util.Date;

public class DateItem {

    private Date date;

    public DateItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int hashCode() {
        // Date.hashCode is derived from getTime, so it agrees with equals; a null date hashes to
        // 0.
        return date == null ? 0 : date.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        DateItem dateItem = (DateItem) o;
        return date.getTime() == dateItem.date.getTime();
    }

    @Override
    public String toString() {
        return "DateItem{" +
                "date=" + date +
                '}';
    }
}
