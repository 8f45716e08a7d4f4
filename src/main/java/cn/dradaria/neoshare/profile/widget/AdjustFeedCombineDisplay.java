/*
 * Lays out up to four post images in a vertical container holding two horizontal rows of three
 * GridItemView slots each; the slots are created once and reused. setPosts wraps each SimplePost
 * in a PhotoDisplayInfo and picks row splits and sizes from the image count. It then hides all six
 * slots and shows, sizes and binds only the slots it uses. A row is sized either by scaling the
 * images' ratios so the row fills the content width, or by a fixed height per count with equal
 * widths. The size limits are static, so all instances share them and each init rewrites them.
 */
package cn.dradaria.neoshare.profile.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.PhotoDisplayInfo;
import cn.dradaria.neoshare.feed.model.PhotoInfoList;
import cn.dradaria.neoshare.view.GridItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 调整过样式的多图组合布局，最多两行三列
 *
 */
public class AdjustFeedCombineDisplay extends LinearLayout {

    private Context context;

    // 设置一个可以操作的看见，不可见的GridItemView数组
    List<GridItemView> gridItems = new ArrayList<>();

    /**
     * Pixel sizes read from resources in init; because they are static, each new instance reloads
     * them for every instance. contentWidth is the device width minus the dimen_36 padding on each
     * side.
     */
    private static int contentWidth;
    private static int gap;
    private static int minSingleWidth;
    private static int maxSingleWidth;
    private static int minDoubleWidth;
    private static int maxDoubleWidth;
    private static int singleHeight;
    private static int doubleHeight;
    private static int rowWidthThreshold;
    private static int tripleHeight;

    public AdjustFeedCombineDisplay(Context context) {
        super(context);
        init(context);
    }

    public AdjustFeedCombineDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdjustFeedCombineDisplay(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdjustFeedCombineDisplay(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The dimensions must be loaded before createGridViews, because the row margins use gap.
     * minDoubleWidth and doubleHeight both reuse minSingleWidth.
     */
    private void init(Context context) {
        this.context = context;
        this.setOrientation(VERTICAL);
        // 获取宽度
        Resources resources = context.getResources();
        int paddingLeft = resources.getDimensionPixelOffset(R.dimen.dimen_36);
        int paddingRight = resources.getDimensionPixelOffset(R.dimen.dimen_36);
        contentWidth = XApplication.getDeviceWidth() - paddingLeft - paddingRight;
        gap = resources.getDimensionPixelOffset(R.dimen.dimen_9);
        minSingleWidth = resources.getDimensionPixelOffset(R.dimen.dimen_390);
        maxSingleWidth = resources.getDimensionPixelOffset(R.dimen.dimen_1389);
        minDoubleWidth = minSingleWidth;
        maxDoubleWidth = resources.getDimensionPixelOffset(R.dimen.dimen_693);
        singleHeight = resources.getDimensionPixelOffset(R.dimen.dimen_591);
        doubleHeight = minSingleWidth;
        rowWidthThreshold = resources.getDimensionPixelOffset(R.dimen.dimen_1059);
        tripleHeight = resources.getDimensionPixelOffset(R.dimen.dimen_459);
        createGridViews();
    }

    private void createGridViews() {
        // Each row gets half a gap above and below, so neighbouring rows sit one gap apart, and
        // every column after the first gets a left margin of one gap. Slots start GONE at 0 by 0;
        // applyRows sets their real sizes.
        for (int mLineIndex = 0; mLineIndex < 2; mLineIndex++) {
            LinearLayout rowLayout = new LinearLayout(context);
            LinearLayout.LayoutParams rowLayoutParams =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);

            rowLayoutParams.setMargins(0, gap / 2, 0, gap / 2);
            rowLayout.setLayoutParams(rowLayoutParams);
            rowLayout.setOrientation(HORIZONTAL);
            for (int mColumnIndex = 0; mColumnIndex < 3; mColumnIndex++) {
                GridItemView itemView = new GridItemView(context);
                itemView.initCombineStyle();
                LinearLayout.LayoutParams imageLayoutParams =
                        new LinearLayout.LayoutParams(
                                0, 0);

                // 不是第一个的，左边距为间隔
                if (mColumnIndex > 0) {
                    imageLayoutParams.setMargins(gap, 0, 0, 0);
                }

                itemView.setLayoutParams(imageLayoutParams);
                itemView.setVisibility(GONE);
                gridItems.add(itemView);
                rowLayout.addView(itemView);
            }

            this.addView(rowLayout);
        }
    }

    /**
     * posts is passed down every step because PhotoDisplayInfo entries, row items and slot
     * bindings are all matched to posts by the same index. Counts other than 1 to 4 give no rows,
     * so all slots stay hidden.
     */
    public void setPosts(List<SimplePost> posts) {
        List<PhotoDisplayInfo> items = toFeedItems(posts);
        List<PhotoInfoList> photoItemLines = layoutRows(items, posts);
        applyRows(posts, photoItemLines);
    }

    private List<PhotoDisplayInfo> toFeedItems(List<SimplePost> posts) {
        List<PhotoDisplayInfo> items = new ArrayList<>();
        for (SimplePost post : posts) {
            items.add(new PhotoDisplayInfo(post));
        }
        return items;
    }

    /**
     * postIndex runs across rows, so the n-th shown slot binds the n-th post. This holds because
     * layoutRows fills rows with consecutive index ranges starting at 0. A slot is chosen as row *
     * 3 + position, so a row can use at most three slots.
     */
    private void applyRows(List<SimplePost> posts, List<PhotoInfoList> photoItemLines) {
        hideAllItems();
        int postIndex = -1;
        for (int lineIndex = 0; lineIndex < photoItemLines.size(); ++lineIndex) {
            PhotoInfoList photoLine =
                    photoItemLines.get(lineIndex);
            List<PhotoDisplayInfo> photoItems = photoLine.getPhotoInfos();
            if (photoItems.size() <= 0) {
                continue;
            }

            for (int itemIndex = 0; itemIndex < photoItems.size(); ++itemIndex) {
                ++postIndex;
                PhotoDisplayInfo photoItem = photoItems.get(itemIndex);
                GridItemView view = gridItems.get(lineIndex * 3 + itemIndex);

                LinearLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(photoItem.getDisWidth(),
                            photoItem.getDisHeight());
                } else {
                    params.width = photoItem.getDisWidth();
                    params.height = photoItem.getDisHeight();
                }

                view.setLayoutParams(params);
                view.setVisibility(VISIBLE);
                view.bindPost(posts.get(postIndex));
            }
        }
    }

    /**
     * Resets all six slots, so a slot filled for an earlier, longer list does not stay visible.
     */
    private void hideAllItems() {
        for (int i = 0; i < 6; ++i) {
            gridItems.get(i).setVisibility(GONE);
        }
    }

    // 按图片数量把数据排布成行
    private List<PhotoInfoList> layoutRows(List<PhotoDisplayInfo> photoList, List<SimplePost> posts) {
        List<PhotoInfoList> items = new ArrayList<>();
        if (photoList != null) {
            switch (photoList.size()) {
                case 1:
                    items.add(layoutScaledRow(photoList, 0, 1, posts));
                    break;
                case 2:
                    items.add(layoutScaledRow(photoList, 0, 2, posts));
                    break;
                case 3:
                    items.add(layoutFixedRow(photoList, 0, 1, posts));
                    items.add(layoutFixedRow(photoList, 1, 3, posts));
                    break;
                case 4:
                    PhotoInfoList firstRow =
                            layoutScaledRow(photoList, 0, 2, posts);
                    PhotoInfoList secondRow =
                            layoutScaledRow(photoList, 2, 4, posts);
                    int line = firstRow.getIndex() + secondRow.getIndex();
                    if (line > rowWidthThreshold) {
                        firstRow = layoutFixedRow(photoList, 0, 1, posts);
                        secondRow = layoutFixedRow(photoList, 1, 4, posts);
                    }
                    items.add(firstRow);
                    items.add(secondRow);
                    break;
                default:
                    break;
            }
        }

        return items;
    }

    // 将数据调整为一行的正确比例尺等等信息
    private PhotoInfoList layoutScaledRow(List<PhotoDisplayInfo> photoList, int startIndex,
                                                     int endIndex, List<SimplePost> posts) {
        int count = endIndex - startIndex;

        // 首先获取原来所有的比例
        float sumRatio = 0.0F;
        for (int i = startIndex; i < endIndex; i++) {
            sumRatio += photoList.get(i).getRatio();
        }
        // Scaled * ratio1 + Scaled * ratio2 = contentWidth
        float scaled = (contentWidth - gap * (count - 1)) / sumRatio;
        // 高度受上下限限制，宽度仍按未限制的比例计算
        float clampedHeight = scaled;

        switch (count) {
            case 1:
                if (scaled < minSingleWidth) {
                    clampedHeight = minSingleWidth;
                } else if (scaled > maxSingleWidth) {
                    clampedHeight = maxSingleWidth;
                }
                break;
            case 2:
                if (scaled < minDoubleWidth) {
                    clampedHeight = minDoubleWidth;
                } else if (scaled > maxDoubleWidth) {
                    clampedHeight = maxDoubleWidth;
                }
                break;
        }

        int height = Math.round(clampedHeight);

        PhotoInfoList row = new PhotoInfoList();
        // The row height is stored in the row's index field; layoutRows reads it back for the
        // four-image check.
        row.setIndex(height);

        for (int i = startIndex; i < endIndex; i++) {
            PhotoDisplayInfo item = photoList.get(i);
            SimplePost post = posts.get(i);
            item.setDisWidth(Math.round(item.getRatio() * scaled), post);
            item.setDisHeight(height);
            row.addPhotoInfo(item);
        }

        return row;
    }

    // 行的平均要求
    private PhotoInfoList layoutFixedRow(List<PhotoDisplayInfo> photoList, int startIndex, int endIndex,
                                                    List<SimplePost> posts) {
        int count = endIndex - startIndex;
        int totalWidth = contentWidth - gap * (count - 1);
        float height = 0.0F;
        switch (count) {
            case 1:
                height = singleHeight;
                break;

            case 2:
                height = doubleHeight;
                break;

            case 3:
                height = tripleHeight;
                break;
        }

        int intHeight = Math.round(height);
        PhotoInfoList row = new PhotoInfoList();
        row.setIndex(intHeight);

        for (int i = startIndex; i < endIndex; i++) {
            PhotoDisplayInfo item = photoList.get(i);
            SimplePost post = posts.get(i);
            item.setDisWidth(Math.round(totalWidth / count), post);
            item.setDisHeight(intHeight);
            row.addPhotoInfo(item);
        }

        return row;
    }
}
