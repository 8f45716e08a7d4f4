/*
 * Callback with a first and a second action, each passed a String identifier.
 */
package cn.dradaria.neoshare.message.listener;

public interface TextActionListener {
    void onFirstAction(String identifier);

    void onSecondAction(String identifier);
}
