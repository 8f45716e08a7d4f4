/*
 * Mutable pair of strings with plain getters and setters and no checks; both fields start null.
 */
package cn.dradaria.neoshare.login.model;

public class EmailCredentials {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
