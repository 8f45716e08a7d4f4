/*
 * Receives the new phone number once a phone change succeeds.
 */
package cn.dradaria.neoshare.profile.callbacks;

public interface PhoneModifyCallback {
    void onSuccess(String newPhone);
}
