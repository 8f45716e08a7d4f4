/*
 * Plain holder for a circle's name, icon and notice text, filled through setters and read through
 * getters without any validation.
 */
package cn.dradaria.neoshare.circle.model;

public class CircleSummary {
    private String circleName;

    private String circleIcon;

    private String circleNotice;

    public String getCircleName() {
        return circleName;
    }

    public void setCircleName(String circleName) {
        this.circleName = circleName;
    }

    public String getCircleIcon() {
        return circleIcon;
    }

    public void setCircleIcon(String circleIcon) {
        this.circleIcon = circleIcon;
    }

    public void setCircleNotice(String circleNotice) {
        this.circleNotice = circleNotice;
    }

}
