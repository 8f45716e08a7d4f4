/*
 * Deployment targets a caller can pick: development, test or formal.
 */
package cn.dradaria.componentsdk.pay;

public enum Environment {
    DEV,
    TEST,
    FORMAL
}
