/*
 * Fixes the selected Environment at DEV as a static final value, so changing it means editing this
 * line.
 */
package cn.dradaria.componentsdk.pay;

public final class AppConfig{
    
    public static final Environment environment = Environment.DEV;
}
