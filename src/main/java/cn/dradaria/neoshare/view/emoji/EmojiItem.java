/*
 * Holds one emoji: the text sent to the server, a drawable resource, and a caption resource.
 */
package cn.dradaria.neoshare.view.emoji;

public class EmojiItem {

    private String serverFormat;
    private int localDrawable;
    /**
     * Left at 0 by the two-argument constructor. Big-emoji cells pass this value to
     * TextView.setText as a string resource id, so emojis shown on big pages need the
     * three-argument constructor.
     */
    private int desc;

    public EmojiItem(String serverFormat, int localDrawable) {
        this.serverFormat = serverFormat;
        this.localDrawable = localDrawable;
    }

    public EmojiItem(String serverFormat, int localDrawable, int desc) {
        this.serverFormat = serverFormat;
        this.localDrawable = localDrawable;
        this.desc = desc;
    }

    public int getLocalDrawable() {
        return localDrawable;
    }

    public int getDesc() {
        return desc;
    }

    public String getServerFormat() {
        return serverFormat;
    }

    @Override
    public String toString() {
        // Renders all three fields for logging.
        return "IconItem{" +
                "serverFormat='" + serverFormat + '\'' +
                ", localDrawable=" + localDrawable +
                ", desc=" + desc +
                '}';
    }
}
