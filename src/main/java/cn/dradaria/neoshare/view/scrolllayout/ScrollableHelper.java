package cn.dradaria.neoshare.view.scrolllayout;

/** The helper of {@link ScrollableLayout} under the name some pages use. */
public class ScrollableHelper extends ScrollableLayoutHelper {

    public interface ScrollableChild extends ScrollableLayoutHelper.ScrollableChild {
    }

    public interface ScrollChild extends ScrollableLayoutHelper.ScrollableChild {
    }
}
