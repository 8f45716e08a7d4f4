/*
 * Empty package-private class that declares no fields or methods.
 */
package cn.dradaria.componentsdk.pay;

class PayPlaceholder{
}
