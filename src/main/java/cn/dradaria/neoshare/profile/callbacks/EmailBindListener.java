/*
 * Reports the outcome of an email binding, with an error message string on failure.
 */
package cn.dradaria.neoshare.profile.callbacks;

public interface EmailBindListener {
    void onSuccess();

    void onFailure(String errnor);
}
