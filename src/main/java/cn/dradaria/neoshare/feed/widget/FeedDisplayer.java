/*
 * Lays out a feed's photos in a fixed pool of image cells: nine cells in three horizontal rows in
 * grid mode, otherwise one full-width cell. displayFeed makes one PhotoDisplayInfo per photo
 * (buildCells), then groups them into at most three sized rows by photo count (buildRows, with the
 * two buildFixedRow forms and chooseLayoutMode). bindRows then hides every cell and shows and
 * binds one per photo, sending row i, position j to cell i*3+j. Size limits are static and are
 * recomputed from screen density on each construction. The mode flag must be read from attributes
 * before initViews builds the cells.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.PhotoDisplayInfo;
import cn.dradaria.neoshare.feed.model.PhotoInfoList;
import cn.dradaria.neoshare.utils.LogUtil;
import cn.dradaria.neoshare.view.ShapeImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedDisplayer extends LinearLayout {
    private final String TAG = FeedDisplayer.class.getSimpleName();
    /**
     * Pixel limits converted from dp in initViews; being static, they are shared by every instance
     * and rewritten from the current density whenever one is constructed.
     */
    private static int maxSingleWidth = 0;
    private static int minDualWidth = 0;
    private static int maxDualWidth = 0;
    private static int minTripleWidth = 0;
    private static int maxTripleWidth = 0;
    /**
     * Upper bound on the summed height of the two rows tried first for four photos.
     */
    private static int wideRowThreshold = 0;
    /**
     * Height given to a lone cell in the fixed-height row form.
     */
    private static int singleItemWidth = 0;
    private Context context;
    private boolean simpleDisplay = false;
    private boolean waterfallMode = true;
    private WaterFallItemView.DataStatisticsListener dataStatisticsListener;
    /**
     * Cell pool built once in initViews; in grid mode it holds nine cells ordered row by row, so
     * row i, column j sits at i*3+j.
     */
    List<WaterFallItemView> itemViews = new ArrayList<WaterFallItemView>();
    /**
     * Screen width less this view's padding at construction time, not the measured width, so
     * padding set later is not taken into account.
     */
    private int contentWidth;
    private int itemSpacing;
    /**
     * Photo count from the last grid-mode buildCells; hasAllItemsLoaded compares against it.
     */
    private int itemCount;
    private boolean fullDisplay = false;
    private Map<String, Object> reYunData;
    private int reYunType;

    public FeedDisplayer(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public FeedDisplayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Must run before initViews, which builds nine cells or one depending on the flag read
        // here.
        readAttributes(attrs);
        initViews();
    }

    public FeedDisplayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(attrs);
        initViews();
    }

    /**
     * Only stored; cells receive these values at the next bindRows, not immediately.
     */
    public void setReYunData(int reYunType, Map<String, Object> reYunData) {
        LogUtil.d("FeedDisplayer", "setReYunData:" + reYunType);
        this.reYunType = reYunType;
        this.reYunData = reYunData;
    }

    private void readAttributes(AttributeSet attr) {
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.FeedDisplayer);
        // Index 0 of the styleable is the grid flag and defaults to grid mode; the single-argument
        // constructor never reads it, so it always builds the grid.
        waterfallMode = typedArray.getBoolean(0, true);
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        contentWidth = getResources().getDisplayMetrics().widthPixels - getPaddingLeft()
                - getPaddingRight();
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.dimen_6);

        float px = getResources().getDisplayMetrics().density;
        // Each limit is dp times density rounded half up; at density 3, 139 dp gives (int)(417 +
        // 0.5) = 417 px.
        minDualWidth = (int) ((139 * px) + 0.5f);
        maxSingleWidth = (int) ((495 * px) + 0.5f);
        maxDualWidth = (int) ((247 * px) + 0.5f);
        wideRowThreshold = (int) ((378 * px) + 0.5f);
        singleItemWidth = (int) ((211 * px) + 0.5f);
        minTripleWidth = (int) ((92 * px) + 0.5f);
        maxTripleWidth = (int) ((164 * px) + 0.5f);

        int n;
        if (waterfallMode) {
            // Builds three rows of three hidden cells, each n by n with n = (contentWidth - 2 *
            // itemSpacing) / 3; with 1080 px and 18 px spacing, n = 348. bindRows later replaces
            // these sizes.
            for (int row = 0; row < 3; row++) {
                LayoutParams rowLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                // Half spacing above and below each row adds up to a full itemSpacing between
                // neighbouring rows.
                rowLayoutParams.setMargins(0, itemSpacing / 2, 0, itemSpacing / 2);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setLayoutParams(rowLayoutParams);
                linearLayout.setOrientation(HORIZONTAL);
                for (int col = 0; col < 3; col++) {
                    WaterFallItemView itemView = new WaterFallItemView(context);
                    // No setter can run before the constructor, so these are still 0 and null
                    // here; bindRows passes the current values again.
                    itemView.setReYunData(reYunType, reYunData);
                    n = (contentWidth - itemSpacing * 2) / 3;
                    LayoutParams colLayoutParams = new LayoutParams(n, n);
                    // Only the second and third cells get a left margin, so spacing falls between
                    // cells and not at the row edge.
                    if (col > 0) {
                        colLayoutParams.setMargins(itemSpacing, 0, 0, 0);
                    }
                    itemView.setLayoutParams(colLayoutParams);
                    itemView.setVisibility(View.GONE);
                    itemView.setDataStatisticsListener(dataStatisticsListener);
                    itemViews.add(itemView);
                    linearLayout.addView(itemView);
                }
                addView(linearLayout);
            }
        } else {
            // Single-cell mode: one full-width cell added directly to this view and left visible;
            // bindRows sets its height from the photo ratio.
            WaterFallItemView itemView = new WaterFallItemView(context);
            itemView.setReYunData(reYunType, reYunData);
            LayoutParams colLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(colLayoutParams);
            itemViews.add(itemView);
            addView(itemView);
        }
    }

    /**
     * Does nothing for a null feed, and keeps whatever fullDisplay value the last
     * displayFeedWithState call set.
     */
    public void displayFeed(Feed feed, boolean sync) {
        if (feed != null) {
            List<PhotoDisplayInfo> allPhotoInfos = buildCells(feed);
            List<PhotoInfoList> photoInfoLists = buildRows(allPhotoInfos, feed);
            bindRows(feed, photoInfoLists, sync);
        }
    }

    public void displayFeedWithState(Feed feed, boolean sync, boolean fullDisplay) {
        if (feed != null) {
            // Stored before binding so bindRows hands the new value to every cell.
            this.fullDisplay = fullDisplay;
            List<PhotoDisplayInfo> allPhotoInfos = buildCells(feed);
            List<PhotoInfoList> photoInfoLists = buildRows(allPhotoInfos, feed);
            bindRows(feed, photoInfoLists, sync);
        }
    }

    /**
     * Grid mode makes one PhotoDisplayInfo per photo index and records the count in itemCount;
     * single mode makes one for the whole feed and leaves itemCount unchanged.
     */
    private List<PhotoDisplayInfo> buildCells(Feed feed) {
        List<PhotoDisplayInfo> photoInfos = new ArrayList<PhotoDisplayInfo>();
        if (waterfallMode) {
            PhotoDisplayInfo photoInfo;
            itemCount = feed.getPhotos().size();
            for (int i = 0; i < itemCount; i++) {
                photoInfo = new PhotoDisplayInfo(feed, i);
                photoInfos.add(photoInfo);
            }
        } else {
            photoInfos.add(new PhotoDisplayInfo(feed));
        }
        return photoInfos;
    }

    /**
     * Chooses the row split by photo count: rows sized from the photo ratios come from the
     * four-argument buildFixedRow, and fixed-height rows come from the five-argument one. A count
     * of zero or above nine matches no case, so the empty list leaves every cell hidden. No split
     * yields more than three rows or three cells per row, which matches the 3 by 3 pool.
     */
    private List<PhotoInfoList> buildRows(List<PhotoDisplayInfo> photoInfos, Feed feed) {
        List<PhotoInfoList> photoInfoLists = new ArrayList<PhotoInfoList>();
        if (photoInfos != null) {
            PhotoInfoList photoInfoList1 = null;
            PhotoInfoList photoInfoList2 = null;
            PhotoInfoList photoInfoList3 = null;
            int layoutMode, spacedMode;
            switch (photoInfos.size()) {
                case 0: {
                    break;
                }
                case 1: {
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 1, feed);
                    photoInfoLists.add(photoInfoList1);
                    break;
                }
                case 2: {
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 2, feed);
                    photoInfoLists.add(photoInfoList1);
                    break;
                }
                case 3: {
                    // One full-width cell of singleItemWidth height over two equal cells of
                    // minDualWidth height; the -1 mode is never consulted for rows of one or two.
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 1, -1, feed);
                    photoInfoList2 = buildFixedRow(photoInfos, 1, 3, -1, feed);
                    photoInfoLists.add(photoInfoList1);
                    photoInfoLists.add(photoInfoList2);
                    break;
                }
                case 4: {
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 2, feed);
                    photoInfoList2 = buildFixedRow(photoInfos, 2, 4, feed);
                    // getIndex returns the rounded row height stored by buildFixedRow; rebuilding
                    // below overwrites the sizes already written into the same PhotoDisplayInfo
                    // objects.
                    int sum = photoInfoList1.getIndex() + photoInfoList2.getIndex();
                    // 两行总高度超过阈值时，改为 1 + 3 的排列。
                    if (sum > wideRowThreshold) {
                        // The mode is judged only on the three photos that will share the lower
                        // row.
                        layoutMode = chooseLayoutMode(photoInfos, 1, 4, true);
                        photoInfoList1 = buildFixedRow(photoInfos, 0, 1, layoutMode, feed);
                        photoInfoList2 = buildFixedRow(photoInfos, 1, 4, layoutMode, feed);
                    }

                    photoInfoLists.add(photoInfoList1);
                    photoInfoLists.add(photoInfoList2);
                    break;
                }
                case 5: {
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 2, feed);
                    photoInfoList2 = buildFixedRow(photoInfos, 2, 5, feed);
                    photoInfoLists.add(photoInfoList1);
                    photoInfoLists.add(photoInfoList2);
                    break;
                }
                case 6: {
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 3, feed);
                    photoInfoList2 = buildFixedRow(photoInfos, 3, 6, feed);
                    photoInfoLists.add(photoInfoList1);
                    photoInfoLists.add(photoInfoList2);
                    break;
                }
                case 7: {
                    // Mode is judged on photos 1 to 6 and applies to both rows of three; the lone
                    // first photo ignores it.
                    layoutMode = chooseLayoutMode(photoInfos, 1, 7, false);
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 1, -1, feed);
                    photoInfoList2 = buildFixedRow(photoInfos, 1, 4, layoutMode, feed);
                    photoInfoList3 = buildFixedRow(photoInfos, 4, 7, layoutMode, feed);
                    photoInfoLists.add(photoInfoList1);
                    photoInfoLists.add(photoInfoList2);
                    photoInfoLists.add(photoInfoList3);
                    break;
                }
                case 8: {
                    // Mode is judged on photos 2 to 7; the top pair ignores it and takes the
                    // minDualWidth height.
                    layoutMode = chooseLayoutMode(photoInfos, 2, 8, false);
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 2, layoutMode, feed);
                    photoInfoList2 = buildFixedRow(photoInfos, 2, 5, layoutMode, feed);
                    photoInfoList3 = buildFixedRow(photoInfos, 5, 8, layoutMode, feed);
                    photoInfoLists.add(photoInfoList1);
                    photoInfoLists.add(photoInfoList2);
                    photoInfoLists.add(photoInfoList3);
                    break;
                }
                case 9: {
                    spacedMode = chooseLayoutMode(photoInfos, 0, 9, false);
                    photoInfoList1 = buildFixedRow(photoInfos, 0, 3, spacedMode, feed);
                    photoInfoList2 = buildFixedRow(photoInfos, 3, 6, spacedMode, feed);
                    photoInfoList3 = buildFixedRow(photoInfos, 6, 9, spacedMode, feed);
                    photoInfoLists.add(photoInfoList1);
                    photoInfoLists.add(photoInfoList2);
                    photoInfoLists.add(photoInfoList3);
                    break;
                }
            }
        }
        return photoInfoLists;
    }

    /**
     * Hides every cell first so cells left from a feed with more photos don't stay visible, then
     * shows only the cells that receive a photo.
     */
    private void bindRows(Feed feed, List<PhotoInfoList> photoInfoLists, boolean sync) {
        hideAllItems();
        for (int i = 0; i < photoInfoLists.size(); i++) {
            List<PhotoDisplayInfo> photoInfos = photoInfoLists.get(i).getPhotoInfos();
            if (photoInfos.size() > 0) {
                for (int j = 0; j < photoInfos.size(); j++) {
                    PhotoDisplayInfo photoInfo = photoInfos.get(j);
                    // In single mode there is one row holding one photo, so this is always index
                    // 0.
                    WaterFallItemView itemView = itemViews.get(i * 3 + j);
                    itemView.setReYunData(reYunType, reYunData);
                    if (!waterfallMode) {
                        // Single mode replaces any computed size with the full content width and
                        // height width / ratio, truncated; 1080 px at ratio 1.5 gives 720 px.
                        int n = contentWidth;
                        int h = (int) (n / photoInfo.getRatio());
                        photoInfo.setDisWidth(n, feed);
                        photoInfo.setDisHeight(h);
                    }
                    // Reuses the params set in initViews when present, so the column margins
                    // survive and only width and height change.
                    LayoutParams params = (LayoutParams) itemView.getLayoutParams();
                    if (params == null) {
                        params = new LayoutParams(photoInfo.getDisWidth(),
                                photoInfo.getDisHeight());
                    } else {
                        params.width = photoInfo.getDisWidth();
                        params.height = photoInfo.getDisHeight();
                    }
                    itemView.setLayoutParams(params);
                    itemView.setVisibility(View.VISIBLE);
                    // Set before bindFeed so the cell renders with the current flag; calling
                    // setSimpleDisplay affects only the next bind.
                    itemView.setSimpleDisplay(simpleDisplay);
                    itemView.bindFeed(feed, photoInfo, sync, waterfallMode, fullDisplay);
                }
            }
        }
    }

    private void hideAllItems() {
        if (waterfallMode) {
            for (int i = 0; i < 9; i++) {
                WaterFallItemView itemView = itemViews.get(i);
                itemView.setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i < itemViews.size(); i++) {
                WaterFallItemView itemView = itemViews.get(i);
                itemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Classifies photos by width-to-height ratio, the sense bindRows uses. Above 1.2 counts as
     * wide, 0.8 or below counts toward mode 1 only when allowSquare is set, and everything else
     * counts toward mode 2; the 0.000001 terms absorb float error at the bounds. A group wins only
     * with more than count/2 + 1 members: six photos need five, and three photos need all three.
     * With no winner the result is 2.
     */
    private int chooseLayoutMode(List<PhotoDisplayInfo> photoInfos, int startIndex, int endIndex,
            boolean allowSquare) {
        int wideCount = 0;
        int squareCount = 0;
        int tallCount = 0;
        for (int i = startIndex; i < endIndex; i++) {
            PhotoDisplayInfo photoInfo = photoInfos.get(i);
            if (photoInfo.getRatio() - 1.2 > 0.000001) {
                wideCount++;
            } else if (allowSquare && photoInfo.getRatio() - 0.8 < 0.000001) {
                squareCount++;
            } else {
                tallCount++;
            }
        }

        int alignMode = 2;
        int threshold = (endIndex - startIndex) / 2 + 1;
        if (wideCount > threshold) {
            alignMode = 0;
        } else if (squareCount > threshold) {
            alignMode = 1;
        } else if (tallCount > threshold) {
            alignMode = 2;
        }
        return alignMode;
    }

    /**
     * Fixed-height row: every cell gets width contentWidth2 / rowCount in integer division, plus
     * one shared height. For three cells, mode 0 uses minTripleWidth, mode 1 uses maxTripleWidth,
     * and mode 2 uses the cell width, making cells square (1080 px content, 18 px spacing gives
     * 348 by 348). Any other mode for three cells, or more than three cells, leaves the height 0.
     */
    private PhotoInfoList buildFixedRow(List<PhotoDisplayInfo> photoInfos, int startIndex,
            int endIndex, int alignMode, Feed feed) {
        int rowCount = endIndex - startIndex;
        float rowHeight = 0;
        int contentWidth2 = contentWidth - itemSpacing * (rowCount - 1);
        switch (rowCount) {
            case 1: {
                rowHeight = singleItemWidth;
                break;
            }
            case 2: {
                rowHeight = minDualWidth;
                break;
            }
            case 3: {
                if (alignMode == 0) {
                    rowHeight = minTripleWidth;
                } else if (alignMode == 2) {
                    rowHeight = contentWidth2 / rowCount;
                } else if (alignMode == 1) {
                    rowHeight = maxTripleWidth;
                }
                break;
            }
            default: {
                break;
            }
        }

        int rh = Math.round(rowHeight);
        PhotoInfoList photoInfoList = new PhotoInfoList();
        // The row height is kept as the list's index so buildRows can sum row heights.
        photoInfoList.setIndex(rh);
        for (int i = startIndex; i < endIndex; i++) {
            PhotoDisplayInfo photoInfo = photoInfos.get(i);
            photoInfo.setDisWidth(Math.round(contentWidth2 / rowCount), feed);
            photoInfo.setDisHeight(rh);
            photoInfoList.addPhotoInfo(photoInfo);
        }
        return photoInfoList;
    }

    /**
     * Height comes from the width left after spacing divided by the sum of ratios, so widths of
     * ratio times height fill the row. With 1080 px content, 18 px spacing and ratios 1.5 and 1.0,
     * that is 1062 / 2.5 = 424.8, giving widths 637 and 425. At density 3 the height 425 lies
     * within 417 to 741 and stays.
     */
    private PhotoInfoList buildFixedRow(List<PhotoDisplayInfo> photoInfos, int startIndex,
            int endIndex, Feed feed) {
        int rowCount = endIndex - startIndex;
        float ratioTotal = 0;
        for (int i = startIndex; i < endIndex; i++) {
            PhotoDisplayInfo photoInfo = photoInfos.get(i);
            ratioTotal += photoInfo.getRatio();
        }

        float rowHeight;
        rowHeight = (contentWidth - itemSpacing * (rowCount - 1)) / ratioTotal;
        // Widths use the unclamped height; only the row height is clamped.
        float clampedHeight = rowHeight;
        switch (rowCount) {
            case 1: {
                // A lone photo is also clamped from below by minDualWidth; there is no separate
                // single-cell minimum.
                if (rowHeight < minDualWidth) {
                    clampedHeight = minDualWidth;
                } else if (rowHeight > maxSingleWidth) {
                    clampedHeight = maxSingleWidth;
                } // 495

                break;
            }
            case 2: {
                if (rowHeight < minDualWidth) {
                    clampedHeight = minDualWidth;
                } else if (rowHeight > maxDualWidth) {
                    clampedHeight = maxDualWidth;
                } // 247

                break;
            }
            case 3: {
                if (rowHeight < minTripleWidth) {
                    clampedHeight = minTripleWidth;
                } else if (rowHeight > maxTripleWidth) {
                    clampedHeight = maxTripleWidth;
                }
                break;
            }
            default:
                break;
        }

        int rh = Math.round(clampedHeight);
        PhotoInfoList photoInfoList = new PhotoInfoList();
        photoInfoList.setIndex(rh);
        for (int i = startIndex; i < endIndex; i++) {
            PhotoDisplayInfo photoInfo = photoInfos.get(i);
            photoInfo.setDisWidth(Math.round(photoInfo.getRatio() * rowHeight), feed);
            photoInfo.setDisHeight(rh);
            photoInfoList.addPhotoInfo(photoInfo);
        }
        return photoInfoList;
    }

    /**
     * Pushes the listener to every existing cell; the stored copy is read only when initViews
     * creates cells.
     */
    public void setDataStaticsListener(WaterFallItemView.DataStatisticsListener
            dataStaticsListener) {
        this.dataStatisticsListener = dataStaticsListener;
        for (WaterFallItemView itemView : itemViews) {
            itemView.setDataStatisticsListener(dataStaticsListener);
        }
    }

    public void setSimpleDisplay(boolean simpleDisplay) {
        this.simpleDisplay = simpleDisplay;
    }

    /**
     * True when the number of visible cells reporting loaded equals itemCount; four photos with
     * three loaded gives false. Hidden cells are never counted.
     */
    public boolean hasAllItemsLoaded() {
        int count = 0;
        boolean ret = false;
        for (WaterFallItemView itemView : itemViews) {
            if (itemView.getVisibility() == View.VISIBLE && itemView.getLoadedResult()) {
                count++;
            }
        }
        if (count == itemCount) {
            ret = true;
        }
        return ret;
    }

    public void setCornerType(ShapeImageView.CornerType type) {
        if (!itemViews.isEmpty()) {
            for (WaterFallItemView itemView : itemViews) {
                itemView.setCornerType2(type);
            }
        }
    }
}
