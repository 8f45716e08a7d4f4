/*
 * Callbacks reporting that a trim started, ended or failed.
 */
package cn.dradaria.neoshare.video;

public interface ITrimListener {
    void onTrimStart();

    void onTrimEnd();

    void onTrimError();
}
