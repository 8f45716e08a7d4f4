/*
 * Wraps a string value, fixing its type name to "String" and exposing only the value through
 * getValue.
 */
package cn.dradaria.neoshare.service;

public class ValueHolder {
    private String typeName;
    private String value;
    
    public ValueHolder(String value){
        this.value = value;
        this.typeName = "String";
    }
    
    /**
     * Get the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

}
