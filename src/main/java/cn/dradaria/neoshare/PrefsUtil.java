package cn.dradaria.neoshare;

/**
 * The same settings store as {@link SecurePrefs}, under the name that some screens use.
 */
public class PrefsUtil extends SecurePrefs {
}
