/*
 * Callbacks for moving the trim start and end, releasing the touch, and playback time changes.
 */
package cn.dradaria.neoshare.video;

public interface IDragListener {
    void onStartTimeChanged(int startPos, int position, int length);

    void onEndTimeChanged(int endPos, int position, int length);

    void onTouchRelase();

    void onPlayTimeChanged(int pos, int total);
}
