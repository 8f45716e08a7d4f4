/*
 * Plain holder for a label's title, subtitle and caption text; it does no parsing or checking, and
 * each field stays null until its setter is called.
 */
package cn.dradaria.neoshare.discovery.model;

public class LabelText {
    private String title;

    private String subtitle;

    private String caption;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

}
