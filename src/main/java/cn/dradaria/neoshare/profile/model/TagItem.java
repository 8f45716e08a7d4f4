/*
 * Tag entry with a code, a name and an icon URL. The icon URL can be set but has no getter here,
 * and ItemGroup reads getName to build its label array.
 */
package cn.dradaria.neoshare.profile.model;

public class TagItem {

    private String code;
    private String name;
    private String iconUrl;


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
