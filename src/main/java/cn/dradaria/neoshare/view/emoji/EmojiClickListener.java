/*
 * Callback contract from the emoji grid to its host: one method for a chosen emoji, one for the
 * delete cell.
 */
package cn.dradaria.neoshare.view.emoji;

public interface EmojiClickListener {

    void onEmojiSelected(EmojiItem item);

    void onDeleteClick();
}
