/*
 * Holds a titled, described list of ItemGroup entries, plus a String array that is rebuilt from
 * that list every time it is set.
 */
package cn.dradaria.neoshare.profile.model;

import java.util.List;

public class CategoryGroup {

    private String title;
    private String description;
    private String[] groupNames = new String[]{};

    private List<ItemGroup> groups;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ItemGroup> getGroups() {
        return groups;
    }

    /**
     * groupNames[i] is filled from the URL of group i, not its name. A null list leaves the
     * previous array in place, which is empty at first. Later edits to the list do not show in the
     * array until setGroups is called again.
     */
    public void setGroups(List<ItemGroup> groups) {
        this.groups = groups;
        if (groups != null) {
            groupNames = new String[groups.size()];
            for (int i = 0; i < groups.size(); i++) {
                groupNames[i] = groups.get(i).getUrl();
            }
        }
    }

    public String[] getGroupNames() {
        return groupNames;
    }
}
