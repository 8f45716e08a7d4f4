/*
 * Single-method callback through which an implementer reports a count.
 */
package cn.dradaria.neoshare.message.listener;

public interface CountProvider {
    int count();
}
