/*
 * Checked exception type that DataCallback.onError receives; it declares no members of its own.
 */
package cn.dradaria.neoshare.database;

public class AccessError extends Exception {
}
