/*
 * Shows groups of smiley images as pages of grids in a ViewPager and inserts the chosen smiley
 * into an attached EditText as a text code covered by an ImageSpan. loadSmileyItem builds the
 * pages for the current SmileyMode into mPageView, with a blank page at each end, and
 * SmileyPageAdapter serves that list to the pager, while loadPageIndicator draws one dot per grid
 * page. Swiping onto a blank end page makes PageChangeListener switch to the next or previous
 * group, and the group tabs switch directly; both clear and rebuild the pages, adapter and dots in
 * the same order. The chosen group is saved to preferences and read back on inflation, and
 * setEditText must be called before any grid cell is tapped.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.SmileyTextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表情面板，继承自FrameLayout
 * 
 */
public class SmileyPanel extends FrameLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {


    /**
     * Number of smileys in the current group; loadSmileyItem sets it for every mode, so this
     * initial value is replaced before it is read.
     */
    private int item_num = DADIN_SMILEY_ITEM_NUM;

    private ViewPager mViewPager;
    private SmileyPageAdapter mSmileyPageAdpater;
    private PageChangeListener mSmileyPageChangeListener;
    private LinearLayout mPageIndicatorLinearLayout;
    private int mDarkDot = R.drawable.dark_dot;
    private int mWhiteDot = R.drawable.white_dot;

    /**
     * Pager pages: index 0 and the last index are blank Views and indexes 1 through mPageNum hold
     * the grids, so pager position p shows grid page p - 1.
     */
    private ArrayList<View> mPageView;
    /**
     * Pager position now shown; starts at 1, the first grid page, while 0 or mPageNum + 1 means a
     * blank end page is showing.
     */
    private int mCurrentPageIndex;
    private int mPageNum;

    private EditText mCommentEditText;

    private final LayoutInflater mInflater;
    private Context mContext;

    private Resources mRes;

    private int mMaxSmileyRowNum;
    private int mMaxSmileyColumnNum;

    /**
     * Cells per grid page, rows times columns from resources; the last cell of each page is the
     * delete key, so a page holds this minus one smileys.
     */
    private int mPageSmileyItemNum;
    private static final int DEFAULT_SMILEY_ITEM_NUM = 24;
    private static final int NUBIA_SMILEY_ITEM_NUM = 41;
    private static final int ROBIT_SMILEY_ITEM_NUM = 19;
    private static final int HUNI_SMILEY_ITEM_NUM = 20;
    private static final int DADIN_SMILEY_ITEM_NUM = 15;
    private static final int XIAOBAI_SMILEY_ITEM_NUM = 13;
    /**
     * Per-group number added to a smiley's position to form its lookup key and its inserted code;
     * mBitmapBaseIndex_w is the base of the second key range that NUBIA moves into after its first
     * 21 smileys.
     */
    private final int mBitmapBaseIndex_n = 90;
    private final int mBitmapBaseIndex_d = 1;
    private final int mBitmapBaseIndex_w = 144;
    private final int mBitmapBaseIndex_r = 165;
    private final int mBitmapBaseIndex_hn = 184;
    private final int mBitmapBaseIndex_dd = 204;
    private final int mBitmapBaseIndex_xb = 219;
    /**
     * Base of the current group, set together with item_num in loadSmileyItem.
     */
    private int mBaseIndex = mBitmapBaseIndex_dd;
    /**
     * Image resource id for each smiley index of the current group, read back by onItemClick to
     * decode the bitmap it inserts.
     */
    private int[] NubiaSmileyId;

    enum SmileyMode {
        DEFAULT, NUBIA, ROBOT, HUNI, DADIN, XIAOBAI
    }

    /**
     * Replaced by the saved mode in onFinishInflate.
     */
    private SmileyMode mSmileyMode = SmileyMode.XIAOBAI;

    private ImageView group_nubia;
    private ImageView group_default;
    private ImageView group_xiaobai;
    private ImageView group_robot;
    private ImageView group_dadin;
    private ImageView group_huni;

    public SmileyPanel(Context context) {
        this(context, null);
    }

    public SmileyPanel(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmileyPanel(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mRes = mContext.getResources();
        mMaxSmileyRowNum = mRes.getInteger(R.integer.smiley_row_num);
        mMaxSmileyColumnNum = mRes.getInteger(R.integer.smiley_column_num);
        // For example, 3 rows and 7 columns give 21 cells per page: 20 smileys plus the delete
        // key.
        mPageSmileyItemNum = mMaxSmileyRowNum * mMaxSmileyColumnNum;
        mPageView = new ArrayList<View>();
        mInflater = LayoutInflater.from(context);
        // Position 0 is the leading blank page, so the panel opens on the first grid page.
        mCurrentPageIndex = 1;
    }



    /**
     * Target for inserted smileys and deletions; onItemClick and deleteEditText use it without a
     * null check, so set it before the panel can be tapped.
     */
    public void setEditText(final EditText editText) {
        mCommentEditText = editText;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        AppLog.debug("wangmin", "SmileyPanel onFinishInflate");

        mViewPager = (ViewPager) findViewById(R.id.smiley_viewpager);
        mSmileyPageAdpater = new SmileyPageAdapter();
        mViewPager.setAdapter(mSmileyPageAdpater);
        mSmileyPageChangeListener = new PageChangeListener();
        mViewPager.setOnPageChangeListener(mSmileyPageChangeListener);
        mPageIndicatorLinearLayout = (LinearLayout) findViewById(R.id.smiley_page_indicator);

        // The mode must be known before loadSmileyItem picks the group's keys and counts.
        mSmileyMode = getSmileyMode();

        loadSmileyItem();

        // The adapter is notified only after the pages exist so the pager sees the full count;
        // only then can setCurrentItem skip the leading blank page.
        mSmileyPageAdpater.notifyDataSetChanged();

        mViewPager.setCurrentItem(mCurrentPageIndex);

        loadPageIndicator();

        group_nubia = (ImageView) findViewById(R.id.group_nb);
        group_nubia.setOnClickListener(this);
        group_default = (ImageView) findViewById(R.id.group_de);
        group_default.setOnClickListener(this);
        group_xiaobai = (ImageView) findViewById(R.id.group_xb);
        group_xiaobai.setOnClickListener(this);
        group_robot = (ImageView) findViewById(R.id.group_rb);
        group_robot.setOnClickListener(this);
        group_dadin = (ImageView) findViewById(R.id.group_dd);
        group_dadin.setOnClickListener(this);
        group_huni = (ImageView) findViewById(R.id.group_hn);
        group_huni.setOnClickListener(this);

        // Runs last because it touches the tab views found just above; it also writes the mode
        // back to preferences.
        setTabSelected();
    }

    /**
     * Appends a blank page, one GridView per grid page and another blank page to mPageView, and
     * fills NubiaSmileyId; it only appends, so callers clear mPageView first.
     */
    private void loadSmileyItem() {
        View EmptyFirstPageView = new View(
                XApplication.getContext());
        mPageView.add(EmptyFirstPageView);
        String key = "";
        if (SmileyMode.DEFAULT == mSmileyMode) {
            mBaseIndex = mBitmapBaseIndex_d;
            item_num = DEFAULT_SMILEY_ITEM_NUM;
            key = "smiley_1_";
        } else if (SmileyMode.NUBIA == mSmileyMode) {
            item_num = NUBIA_SMILEY_ITEM_NUM;
            mBaseIndex = mBitmapBaseIndex_n;
            key = "smiley_4_";
        } else if (SmileyMode.XIAOBAI == mSmileyMode) {
            item_num = XIAOBAI_SMILEY_ITEM_NUM;
            mBaseIndex = mBitmapBaseIndex_xb;
            key = "smiley_10_";
        } else if (SmileyMode.ROBOT == mSmileyMode) {
            item_num = ROBIT_SMILEY_ITEM_NUM;
            mBaseIndex = mBitmapBaseIndex_r;
            key = "smiley_7_";
        } else if (SmileyMode.DADIN == mSmileyMode) {
            item_num = DADIN_SMILEY_ITEM_NUM;
            mBaseIndex = mBitmapBaseIndex_dd;
            key = "smiley_9_";
        } else if (SmileyMode.HUNI == mSmileyMode) {
            item_num = HUNI_SMILEY_ITEM_NUM;
            mBaseIndex = mBitmapBaseIndex_hn;
            key = "smiley_8_";
        }

        // mPageSmileyItemNum留一格放置删除键，所以实际表情的数量是少于表情总数的。
        mPageNum = (int) Math.ceil((float) item_num
                / (float) (mPageSmileyItemNum - 1));

        // mPageNum above rounds up: 41 NUBIA smileys on 21-cell pages of 20 smileys need ceil(41 /
        // 20) = 3 pages. The highest index written below is mPageNum * (cells - 1), which stays
        // below this array's size.
        NubiaSmileyId = new int[mPageNum * mPageSmileyItemNum];

        for (int page = 0; page < mPageNum; ++page) {

            GridView pageView = new GridView(mContext);

            List<Map<String, Object>> pageMapList = new ArrayList<Map<String, Object>>();

            // Page p covers indexes p*(N-1) through p*(N-1)+N-1 for N cells, so its delete slot
            // shares its index with the next page's first smiley; with N = 21, page 1 runs from 20
            // to 40 and its delete key sits at 40. That delete id is then overwritten by page 2's
            // first smiley, and on the last page the slot is at or past item_num, so onItemClick
            // never reads a delete id as a smiley.
            int index = page * mPageSmileyItemNum - page;
            int end = (page + 1) * mPageSmileyItemNum - page;
            int varID = 0;

            for (; index < end; ++index) {
                int imageID = 0;
                String title = "";
                Map<String, Object> itemMap = new HashMap<String, Object>();

                // The final cell of each page is always the delete key.
                if (index == end - 1) {
                    imageID = R.drawable.delete_smiley;
                    title = "";
                } else{
	                // Same as index >= item_num: cells past the end of the group on the last page
	                // get a placeholder image and no title.
	                if (mBaseIndex + index >= mBaseIndex + item_num) {
	                    imageID = R.drawable.third_logo;
	                    title = "";
	                } else {
	                	// NUBIA smileys from index 21 on use the second key range: index 21 maps
	                	// to smiley_6_144 and index 22 to smiley_6_145. key stays reassigned
	                	// afterwards, which affects only later NUBIA indexes, and they all take
	                	// this branch too.
	                	if (mSmileyMode == SmileyMode.NUBIA && index > 20) {
	                        key = "smiley_6_";
	                        varID = mBitmapBaseIndex_w + index - 21;
	                        imageID = SmileyTextUtil.imageIds.get(key + varID);
	                    } else {
	                        varID = mBaseIndex + index;
	                        imageID = SmileyTextUtil.imageIds.get(key + varID);
	                    }
	                	// The title is the string resource stored under the same key as the image.
	                	int id = SmileyTextUtil.stringIds.get(key + varID);
	                    title = mContext.getResources().getString(id);
	                }
                }
                itemMap.put("title", title);
                // The image id is kept in the array for onItemClick and in the map for
                // SmileyGridAdapter.
                NubiaSmileyId[index] = imageID;
                itemMap.put("image", NubiaSmileyId[index]);
                pageMapList.add(itemMap);
            }

            pageView.setAdapter(new SmileyGridAdapter(pageMapList));
            pageView.setNumColumns(mMaxSmileyColumnNum);
            pageView.setVerticalFadingEdgeEnabled(false);
            pageView.setHorizontalFadingEdgeEnabled(false);
            pageView.setVerticalSpacing(1);
            pageView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            pageView.setGravity(Gravity.CENTER);
            // Every grid shares this panel as its listener; onItemClick works out the page from
            // mCurrentPageIndex, not from which grid was tapped.
            pageView.setOnItemClickListener(this);

            mPageView.add(pageView);
        }
        // Trailing blank page; landing on it makes PageChangeListener load the next group.
        View EmptyView = new View(XApplication.getContext());
        mPageView.add(EmptyView);
    }

    /**
     * Rebuilds one dot per grid page, dark for the page at mCurrentPageIndex - 1; the blank end
     * pages get no dot.
     */
    private void loadPageIndicator() {
        mPageIndicatorLinearLayout.removeAllViews();
        for (int page = 0; page < mPageNum; ++page) {
            ImageView dotImage = (ImageView) mInflater.inflate(
                    R.layout.page_indicator, mPageIndicatorLinearLayout, false);
            if (page == mCurrentPageIndex - 1) {
                dotImage.setImageResource(mDarkDot);
            } else {
                dotImage.setImageResource(mWhiteDot);
            }
            mPageIndicatorLinearLayout.addView(dotImage);
        }
    }

    static final class ViewHolder {
        TextView label;
    }

    /**
     * Shows one page's cell maps; each cell is a TextView with the title as text and the image
     * drawn above it.
     */
    private final class SmileyGridAdapter extends BaseAdapter {

        List<Map<String, Object>> items;

        SmileyGridAdapter(final List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            // Items and ids are not used by the click handling, which works only from position.
            return 0;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            ViewHolder holder;

            // Recycled cells keep their ViewHolder as tag, so only new cells are inflated and
            // searched.
            if (convertView == null) {
                convertView = mInflater
                        .inflate(R.layout.smiley_grid_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView
                        .findViewById(R.id.nubia_smiley_icon_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText((String) items.get(position).get("title"));
            holder.label
                    .setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            (Integer) (items.get(position).get("image")),
                            0, 0);
            // Cell height is a third of the panel's current height, which is 0 before the panel
            // has been laid out.
            holder.label.setHeight(SmileyPanel.this.getHeight() / 3);

            return convertView;
        }
    }

    /**
     * Serves mPageView to the pager by position; each page View is its own key object.
     */
    private final class SmileyPageAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(final View view, final Object obj) {
            return view == obj;
        }

        @Override
        public int getCount() {
            return mPageView.size();
        }

        @Override
        public void destroyItem(final View container, final int position,
                final Object view) {
            // removeAllView clears mPageView before the pager drops its old pages, so the position
            // may already be out of range here.
            if (position < mPageView.size()) {
                ((ViewPager) container).removeView(mPageView.get(position));
            }
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            ((ViewPager) container).addView(mPageView.get(position));
            return mPageView.get(position);
        }

    }

    /**
     * Maps a tapped cell to a smiley index, builds that group's text code for it and inserts the
     * code at the cursor with the smiley bitmap drawn over it.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view,
            final int position, final long id) {

        // The last cell of every page is the delete key.
        if (position == mPageSmileyItemNum - 1) {
            deleteEditText();
        } else {

            // Example with 21-cell pages: position 3 on grid page 2 (mCurrentPageIndex 2) is
            // smiley 1 * 20 + 3 = 23. Placeholder cells give an index at or past item_num and are
            // ignored below.
            int smileyIndex = (mCurrentPageIndex - 1)
                    * (mPageSmileyItemNum - 1) + position;
            if (smileyIndex < item_num && smileyIndex >= 0) {
                String patten = null;
                Bitmap smiley = BitmapFactory.decodeResource(mRes,
                        NubiaSmileyId[smileyIndex]);
                // DADIN index 0 gives varID 204 and the code {:9_204:}.
                int varID = smileyIndex + mBaseIndex;
                if (SmileyMode.DEFAULT == mSmileyMode) {
                    patten = "{:1_" + Integer.toString(varID) + ":}";
                } else if (SmileyMode.NUBIA == mSmileyMode) {
                    // NUBIA index 21 gives varID 111, which becomes 144 and {:6_144:}, the same
                    // key loadSmileyItem used for its image.
                    if (varID >= 111) {
                        varID = varID + 33;
                        patten = "{:6_" + Integer.toString(varID) + ":}";
                    } else {
                        patten = "{:4_" + Integer.toString(varID) + ":}";
                    }
                } else if (SmileyMode.XIAOBAI == mSmileyMode) {
                    patten = "{:10_" + Integer.toString(varID) + ":}";
                } else if (SmileyMode.ROBOT == mSmileyMode) {
                    patten = "{:7_" + Integer.toString(varID) + ":}";
                } else if (SmileyMode.DADIN == mSmileyMode) {
                    patten = "{:9_" + Integer.toString(varID) + ":}";
                } else if (SmileyMode.HUNI == mSmileyMode) {
                    patten = "{:8_" + Integer.toString(varID) + ":}";
                }

                // The span covers the whole code, so the editor shows the bitmap while the text
                // keeps the code.
                int patten_size = patten.length();
                ImageSpan smiley_imageSpan = new ImageSpan(mContext, smiley);
                SpannableString spannable_string = new SpannableString(patten);
                AppLog.debug("jhf",
                        "--------->onItemClick width: " + smiley.getWidth());
                AppLog.debug("jhf",
                        "--------->onItemClick height: " + smiley.getHeight());
                AppLog.debug("jhf", "--------->onItemClick end: " + patten_size);
                spannable_string.setSpan(smiley_imageSpan, 0, patten_size,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Inserted at the start of the selection; any selected text stays in place.
                int selectionIndex = mCommentEditText.getSelectionStart();
                mCommentEditText.getText().insert(selectionIndex,
                    spannable_string);
            }
        }
    }
    
    /**
     * Lets SmileyTextUtil.deleteLength decide from the text before the cursor how many characters
     * to remove there. Nothing happens with the cursor at the start, or when that length reaches
     * past the start of the text.
     */
    private void deleteEditText() {
        final int selectionIndex = mCommentEditText.getSelectionStart();
        if (selectionIndex > 0) {
            final int len = SmileyTextUtil.deleteLength(mCommentEditText
                    .getText().toString().substring(0, selectionIndex));
            Editable editable = mCommentEditText.getText();
            if (selectionIndex - len >= 0) {
                editable.delete(selectionIndex - len, selectionIndex);
            }
        }
    }

    /**
     * Keeps the dots in step with the pager and turns a swipe onto a blank end page into a group
     * change.
     */
    private final class PageChangeListener implements
            ViewPager.OnPageChangeListener {
        @Override
        public final void onPageSelected(final int position) {
            // Dot i belongs to pager position i + 1, so the old page's dot is cleared and the new
            // one darkened; getChildAt returns null for the blank pages, hence the checks.
            final int pageNum = mPageIndicatorLinearLayout.getChildCount();
            AppLog.debug("jhf", "onPageSelected " + pageNum);
            AppLog.debug("jhf", "pageIndex " + position);
            if (pageNum > 0) {
                ImageView preDotImage = (ImageView) mPageIndicatorLinearLayout
                        .getChildAt(mCurrentPageIndex - 1);
                if (null != preDotImage) {
                    preDotImage.setImageResource(mWhiteDot);
                }

                ImageView dotImage = (ImageView) mPageIndicatorLinearLayout
                        .getChildAt(position - 1);
                if (null != dotImage) {
                    dotImage.setImageResource(mDarkDot);
                }
            }

            // Example with 3 grid pages: position 4 is the trailing blank page and loads the next
            // group, while position 0 is the leading one and loads the previous group.
            mCurrentPageIndex = position;

            if (mCurrentPageIndex == mPageNum + 1) {
                changeSmileyGroup(true);
            } else if (mCurrentPageIndex == 0) {
                changeSmileyGroup(false);
            }

        }

        @Override
        public final void onPageScrolled(final int position,
                final float positionOffset, final int positionOffsetPixels) {
            AppLog.debug("llxie", "onPageScrolled " + position);
        }

        @Override
        public final void onPageScrollStateChanged(final int state) {
            AppLog.debug("llxie", "onPageScrollStateChanged " + state);
        }
    }
    
    /**
     * Switch to the next or previous smiley group and reload its pages.
     * 
     * @param forward true to move to the next group, false to the previous one.
     */
    private void changeSmileyGroup(boolean forward) {
        // Forward runs DEFAULT, XIAOBAI, DADIN, HUNI, NUBIA, ROBOT and back to DEFAULT; backward
        // walks the same ring the other way.
        if (forward) {
            if (mSmileyMode == SmileyMode.DEFAULT) {
                mSmileyMode = SmileyMode.XIAOBAI;
            } else if (mSmileyMode == SmileyMode.NUBIA) {
                mSmileyMode = SmileyMode.ROBOT;
            } else if (mSmileyMode == SmileyMode.XIAOBAI) {
                mSmileyMode = SmileyMode.DADIN;
            } else if (mSmileyMode == SmileyMode.ROBOT) {
                mSmileyMode = SmileyMode.DEFAULT;
            } else if (mSmileyMode == SmileyMode.DADIN) {
                mSmileyMode = SmileyMode.HUNI;
            } else if (mSmileyMode == SmileyMode.HUNI) {
                mSmileyMode = SmileyMode.NUBIA;
            }
        } else {
            if (mSmileyMode == SmileyMode.DEFAULT) {
                mSmileyMode = SmileyMode.ROBOT;
            } else if (mSmileyMode == SmileyMode.NUBIA) {
                mSmileyMode = SmileyMode.HUNI;
            } else if (mSmileyMode == SmileyMode.XIAOBAI) {
                mSmileyMode = SmileyMode.DEFAULT;
            } else if (mSmileyMode == SmileyMode.ROBOT) {
                mSmileyMode = SmileyMode.NUBIA;
            } else if (mSmileyMode == SmileyMode.DADIN) {
                mSmileyMode = SmileyMode.XIAOBAI;
            } else if (mSmileyMode == SmileyMode.HUNI) {
                mSmileyMode = SmileyMode.DADIN;
            }
        }
            // Old pages are cleared before new ones are appended, and the new adapter is set only
            // once the list is full; a fresh listener replaces the one whose callback led here.
            removeAllView();
            loadSmileyItem();
            setAdpater();
            mViewPager.setOnPageChangeListener(new PageChangeListener());

            // Forward lands on the first grid page and backward on the last, so further swiping in
            // the same direction carries on through the groups.
            if (forward) {
                mViewPager.setCurrentItem(1);
                mCurrentPageIndex = 1;
            } else {
                mViewPager.setCurrentItem(mPageNum);
                mCurrentPageIndex = mPageNum;
            }
            loadPageIndicator();
            setTabSelected();
    }
    
    /**
     * Set display smiley group.
     */
    public void setTabSelected() {
        // Exactly one tab ends up selected, the one matching mSmileyMode.
        if (mSmileyMode == SmileyMode.DEFAULT) {
            group_default.setSelected(true);
            group_xiaobai.setSelected(false);
            group_robot.setSelected(false);
            group_nubia.setSelected(false);
            group_dadin.setSelected(false);
            group_huni.setSelected(false);
        } else if (mSmileyMode == SmileyMode.NUBIA) {
            group_default.setSelected(false);
            group_xiaobai.setSelected(false);
            group_robot.setSelected(false);
            group_nubia.setSelected(true);
            group_dadin.setSelected(false);
            group_huni.setSelected(false);
        } else if (mSmileyMode == SmileyMode.XIAOBAI) {
            group_default.setSelected(false);
            group_xiaobai.setSelected(true);
            group_nubia.setSelected(false);
            group_robot.setSelected(false);
            group_dadin.setSelected(false);
            group_huni.setSelected(false);
        } else if (mSmileyMode == SmileyMode.ROBOT) {
            group_default.setSelected(false);
            group_xiaobai.setSelected(false);
            group_nubia.setSelected(false);
            group_robot.setSelected(true);
            group_dadin.setSelected(false);
            group_huni.setSelected(false);
        } else if (mSmileyMode == SmileyMode.DADIN) {
            group_default.setSelected(false);
            group_xiaobai.setSelected(false);
            group_nubia.setSelected(false);
            group_robot.setSelected(false);
            group_dadin.setSelected(true);
            group_huni.setSelected(false);
        } else if (mSmileyMode == SmileyMode.HUNI) {
            group_default.setSelected(false);
            group_xiaobai.setSelected(false);
            group_nubia.setSelected(false);
            group_robot.setSelected(false);
            group_dadin.setSelected(false);
            group_huni.setSelected(true);
        }
        // Every call saves the mode, including the call from onFinishInflate.
        saveSmileyMode(mSmileyMode);
    }

    @Override
    public void onClick(final View v) {
        // Each tab sets its mode and rebuilds in the same order as changeSmileyGroup, always
        // opening on the first grid page and reusing the original page listener.
        switch (v.getId()) {
        case R.id.group_xb:
            mSmileyMode = SmileyMode.XIAOBAI;
            removeAllView();
            loadSmileyItem();
            setAdpater();
            mViewPager.setOnPageChangeListener(mSmileyPageChangeListener);
            mViewPager.setCurrentItem(1);
            mCurrentPageIndex = 1;
            loadPageIndicator();
            setTabSelected();
            break;
        case R.id.group_dd:
            mSmileyMode = SmileyMode.DADIN;
            removeAllView();
            loadSmileyItem();
            setAdpater();
            mViewPager.setOnPageChangeListener(mSmileyPageChangeListener);
            mViewPager.setCurrentItem(1);
            mCurrentPageIndex = 1;
            loadPageIndicator();
            setTabSelected();
            break;
        case R.id.group_hn:
            mSmileyMode = SmileyMode.HUNI;
            removeAllView();
            loadSmileyItem();
            setAdpater();
            mViewPager.setOnPageChangeListener(mSmileyPageChangeListener);
            mViewPager.setCurrentItem(1);
            mCurrentPageIndex = 1;
            loadPageIndicator();
            setTabSelected();
            break;
        case R.id.group_nb:
            mSmileyMode = SmileyMode.NUBIA;
            removeAllView();
            loadSmileyItem();
            setAdpater();
            mViewPager.setOnPageChangeListener(mSmileyPageChangeListener);
            mViewPager.setCurrentItem(1);
            mCurrentPageIndex = 1;
            loadPageIndicator();
            setTabSelected();
            break;
        case R.id.group_rb:
            mSmileyMode = SmileyMode.ROBOT;
            removeAllView();
            loadSmileyItem();
            setAdpater();
            mViewPager.setOnPageChangeListener(mSmileyPageChangeListener);
            mViewPager.setCurrentItem(1);
            mCurrentPageIndex = 1;
            loadPageIndicator();
            setTabSelected();
            break;
        case R.id.group_de:
            mSmileyMode = SmileyMode.DEFAULT;
            removeAllView();
            loadSmileyItem();
            setAdpater();
            mViewPager.setOnPageChangeListener(mSmileyPageChangeListener);
            mViewPager.setCurrentItem(1);
            mCurrentPageIndex = 1;
            loadPageIndicator();
            setTabSelected();
            break;
        default:
            break;
        }
    }

    // 保存当前选定表情组
    private void saveSmileyMode(SmileyMode mode) {
        // Stores the mode under the preference key smileymode as the lowercase name that
        // getSmileyMode reads back.
        if (SmileyMode.XIAOBAI == mode) {
            PrefsUtil.putString(XApplication.getContext(), "smileymode",
                    "xiaobai");
        }
        if (SmileyMode.DADIN == mode) {
            PrefsUtil
                    .putString(XApplication.getContext(), "smileymode", "dadin");
        }
        if (SmileyMode.HUNI == mode) {
            PrefsUtil
                    .putString(XApplication.getContext(), "smileymode", "huni");
        }
        if (SmileyMode.NUBIA == mode) {
            PrefsUtil
                    .putString(XApplication.getContext(), "smileymode", "nubia");
        }
        if (SmileyMode.ROBOT == mode) {
            PrefsUtil
                    .putString(XApplication.getContext(), "smileymode", "robot");
        }
        if (SmileyMode.DEFAULT == mode) {
            PrefsUtil.putString(XApplication.getContext(), "smileymode",
                    "default");
        }
    }

    /**
     * Reads the saved name, defaulting to xiaobai when none is stored; a stored value that matches
     * no name falls back to DEFAULT.
     */
    private SmileyMode getSmileyMode() {
        SmileyMode mode = SmileyMode.DEFAULT;
        String defaultMode = "xiaobai";
        String curMode = PrefsUtil.getString(XApplication.getContext(),
                "smileymode", defaultMode);

        if ("xiaobai".equals(curMode)) {
            mode = SmileyMode.XIAOBAI;
        } else if ("dadin".equals(curMode)) {
            mode = SmileyMode.DADIN;
        } else if ("huni".equals(curMode)) {
            mode = SmileyMode.HUNI;
        } else if ("nubia".equals(curMode)) {
            mode = SmileyMode.NUBIA;
        } else if ("robot".equals(curMode)) {
            mode = SmileyMode.ROBOT;
        } else if ("default".equals(curMode)) {
            mode = SmileyMode.DEFAULT;
        }
        return mode;
    }

    /**
     * Installs a new adapter over the current mPageView; call it after loadSmileyItem so the pager
     * counts the new pages.
     */
    public void setAdpater() {
        mSmileyPageAdpater = new SmileyPageAdapter();
        mViewPager.setAdapter(mSmileyPageAdpater);
        Log.i("jhf","setAdapter mPageView size: " + mPageView.size());
        mSmileyPageAdpater.notifyDataSetChanged();
    }

    /**
     * Empties the page list and the pager's children and tells the current adapter, so nothing
     * from the old group stays; loadSmileyItem must follow.
     */
    public void removeAllView() {
        mPageView.clear();
        mViewPager.removeAllViews();
        mSmileyPageAdpater.notifyDataSetChanged();
    }

}
