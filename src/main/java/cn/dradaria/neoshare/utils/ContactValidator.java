package cn.dradaria.neoshare.utils;

import java.util.regex.Pattern;

import cn.dradaria.neoshare.util.AppUtils;

/** The contact and identity checks of the shared helpers, with the forms the contest forms use. */
public class ContactValidator extends AppUtils {

    private static final Pattern PASSPORT = Pattern.compile("^[A-Za-z0-9]{5,17}$");
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]+$");

    public static boolean isIdNumber(String text) {
        return isIdentityCard(text);
    }

    public static boolean isIdCardNumber(String text) {
        return isIdentityCard(text);
    }

    /** 5 to 17 letters and digits. */
    public static boolean isPassportNumber(String text) {
        return text != null && PASSPORT.matcher(text.trim()).matches();
    }

    /** Letters and digits only; the callers check the length. */
    public static boolean isValidPassword(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }
}
