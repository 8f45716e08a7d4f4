/*
 * Named group of TagItem entries with a URL and a description. setItems also caches each item's
 * name in a String array, so callers can read the labels without walking the list.
 */
package cn.dradaria.neoshare.profile.model;

import java.util.List;

public class ItemGroup {

    private String name;
    private String url;
    private String description;
    private String[] itemNames = new String[]{};

    private List<TagItem> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<TagItem> getItems() {
        return items;
    }

    /**
     * Names are copied in list order, so itemNames[i] matches items.get(i). A null list keeps the
     * old array, which is empty at first. Later edits to the list do not update the cached names.
     */
    public void setItems(List<TagItem> items) {
        this.items = items;
        if (items != null) {
            itemNames = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemNames[i] = items.get(i).getName();
            }
        }
    }

    public String[] getItemNames() {
        return itemNames;
    }
}
