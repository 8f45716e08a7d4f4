package cn.dradaria.neoshare.view.greedolayout;

/**
 * The pixel size of one cell of the greedo layout.
 */
public class GreedoItemSize {
    private final int width;
    private final int height;

    public GreedoItemSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "GreedoItemSize{width=" + width + ", height=" + height + "}";
    }
}
