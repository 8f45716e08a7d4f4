/*
 * A year plus a months string, with no setters; the empty constructor leaves year at 0 and months
 * null.
 */
package cn.dradaria.neoshare.profile.model;

public class PublishedDate {

    private int year;
    private String months;

    public PublishedDate() {
    }

    public PublishedDate(int year, String months) {
        this.year = year;
        this.months = months;
    }

    public int getYear() {
        return year;
    }

    public String getMonths() {
        return months;
    }

    @Override
    public String toString() {
        return "PublishedDate{" +
                "year=" + year +
                ", months='" + months + '\'' +
                '}';
    }
}
