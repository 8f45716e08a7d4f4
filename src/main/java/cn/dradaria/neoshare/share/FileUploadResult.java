/*
 * Upload state: sending, everything succeeded, or failed.
 */
package cn.dradaria.neoshare.share;

public enum FileUploadResult {

    SENDING,
    All_SUCCESS,
    FAILED
}
