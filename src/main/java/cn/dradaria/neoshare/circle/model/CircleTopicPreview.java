/*
 * Holds a topic preview's title, cover URL, description, icon URL, sort order and type as plain
 * fields. Only cover, icon and type can be read back here.
 */
package cn.dradaria.neoshare.circle.model;

public class CircleTopicPreview {
    private String title;

    private String coverUrl;

    private String description;

    private String iconUrl;

    private int sortOrder;

    private int type;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Any int is stored as given; no range or uniqueness is enforced.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
