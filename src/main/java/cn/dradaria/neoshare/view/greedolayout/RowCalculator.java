package cn.dradaria.neoshare.view.greedolayout;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.neoshare.view.greedolayout.sizing.GreedoFooterHost;

/**
 * Packs positions into rows by their aspect ratios: a row takes items until, stretched over the
 * content width, it is no taller than the maximum row height. The widths of a full row add up to
 * the content width; the last row, when it is not full, keeps the maximum height. With a footer,
 * the last position is a row of its own.
 */
public class RowCalculator {
    private final GreedoFooterHost host;
    private int contentWidth;
    private int maxRowHeight;
    private boolean hasFooter;

    private final List<GreedoItemSize> sizes = new ArrayList<GreedoItemSize>();
    private final List<Integer> rowForPosition = new ArrayList<Integer>();
    private final List<Integer> firstPositionOfRow = new ArrayList<Integer>();
    private final List<Integer> rowHeights = new ArrayList<Integer>();

    public RowCalculator(GreedoFooterHost host) {
        this.host = host;
    }

    public void calculate(int itemCount, int contentWidth, int maxRowHeight, boolean hasFooter) {
        this.contentWidth = contentWidth;
        this.maxRowHeight = maxRowHeight;
        this.hasFooter = hasFooter;
        sizes.clear();
        rowForPosition.clear();
        firstPositionOfRow.clear();
        rowHeights.clear();
        int photoCount = hasFooter && itemCount > 0 ? itemCount - 1 : itemCount;
        int start = 0;
        while (start < photoCount) {
            double ratioSum = 0;
            int end = start;
            double rowHeight = maxRowHeight;
            boolean full = false;
            while (end < photoCount) {
                ratioSum += host.getItemAspectRatio(end);
                end++;
                if (contentWidth / ratioSum <= maxRowHeight) {
                    rowHeight = contentWidth / ratioSum;
                    full = true;
                    break;
                }
            }
            addRow(start, end, rowHeight, full);
            start = end;
        }
        if (photoCount < itemCount) {
            // The footer spans the width; its height is the one it measures itself.
            firstPositionOfRow.add(photoCount);
            rowHeights.add(0);
            rowForPosition.add(firstPositionOfRow.size() - 1);
            sizes.add(new GreedoItemSize(contentWidth, 0));
        }
    }

    private void addRow(int start, int end, double rowHeight, boolean full) {
        int row = firstPositionOfRow.size();
        int height = (int) Math.round(rowHeight);
        firstPositionOfRow.add(start);
        rowHeights.add(height);
        int used = 0;
        for (int position = start; position < end; position++) {
            int width = (int) Math.round(host.getItemAspectRatio(position) * rowHeight);
            if (full && position == end - 1) {
                width = contentWidth - used;
            }
            used += width;
            sizes.add(new GreedoItemSize(Math.max(width, 0), height));
            rowForPosition.add(row);
        }
    }

    public int getItemCount() {
        return sizes.size();
    }

    public boolean isFooter(int position) {
        return hasFooter && position == sizes.size() - 1;
    }

    public int getRowCount() {
        return firstPositionOfRow.size();
    }

    public int getRowForPosition(int position) {
        return rowForPosition.get(position);
    }

    public int getFirstPositionForRow(int row) {
        return firstPositionOfRow.get(row);
    }

    public int getRowHeight(int row) {
        return rowHeights.get(row);
    }

    public GreedoItemSize getSizeForPosition(int position) {
        return sizes.get(position);
    }

    public int getContentWidth() {
        return contentWidth;
    }
}
