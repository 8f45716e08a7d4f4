package cn.dradaria.neoshare.view.greedolayout.sizing;

/**
 * The adapter side of the greedo layout: the width-to-height ratio that each position is laid
 * out with.
 */
public interface GreedoFooterHost {

    double getItemAspectRatio(int position);
}
