/*
 * A three-tab emoji keyboard that inserts emoji image spans into an attached EditText. init loads
 * three groups of emojis from SmileyUtils and cuts them into pages: 20 per page for the first two
 * groups and 7 per page for the third. Each page becomes an EmojiPage grid, small for the first
 * two groups and big for the third, all held in one ViewPager. Three page-index boundaries split
 * the pager into tabs. Tab clicks jump to the first page of a group, and onPageSelected maps any
 * page back to its tab so the tab background and dot indicator stay in step. setEditText must be
 * called before an emoji or the delete cell is tapped, since the listener dereferences editText.
 */
package cn.dradaria.neoshare.view.emoji;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.DensityUtil;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.inidcator.EmojiPageIndicator;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class EmojiLayout extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private EmojiPageIndicator pageIndicator;
    private LinearLayout tabOne;
    private LinearLayout tabTwo;
    private LinearLayout tabThree;
    /**
     * Pages [0, firstGroupPageCount) are tab 0, [firstGroupPageCount, secondGroupEnd) are tab 1,
     * and [secondGroupEnd, totalPageCount) are tab 2.
     */
    private int firstGroupPageCount;
    private int secondGroupEnd;
    private int totalPageCount;
    private CustomPagerAdapter pagerAdapter;
    private EditText editText;

    /**
     * Shared by every page's adapter. It turns grid clicks into edits of editText.
     */
    private EmojiClickListener emojiListener = new EmojiClickListener() {
        @Override
        public void onEmojiSelected(EmojiItem item) {
            // Sizes the emoji image to the edit text's font size plus 3dp, so it sits with the
            // surrounding text.
            int imageSize = (int) (editText.getTextSize() + DensityUtil.dip2px(getContext(), 3.0F));
            Drawable drawable = ContextCompat.getDrawable(getContext(), item.getLocalDrawable());
            drawable.setBounds(0, 0, imageSize, imageSize);
            int start = item.getServerFormat().length();
            CustomTextView.ScaledImageSpan imageSpan = new CustomTextView.ScaledImageSpan(drawable);
            SpannableString spannableString = new SpannableString(item.getServerFormat());
            // The image span covers the whole server code, so the text keeps the code while the
            // field shows the picture.
            spannableString.setSpan(imageSpan, 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The limit counts raw characters, code included. For example, 195 existing characters
            // plus a 6-character code gives 201, which is over 200, so a toast is shown and
            // nothing is inserted.
            if (editText.getText().length() + spannableString.length() <= 200) {
                // Inserts at the cursor start rather than appending.
                int index = editText.getSelectionStart();
                editText.getText().insert(index, spannableString);
            } else {
                ToastUtil.showToast(R.string.tip_comment_exceed);
            }
        }

        @Override
        public void onDeleteClick() {
            // Builds a synthetic key event and dispatches it to the edit text, so the field
            // handles deletion as it would a hardware key press.
            KeyEvent event = new KeyEvent(0, 0, 0, 67, 0, 0, 0, 0, 6);
            editText.dispatchKeyEvent(event);
        }
    };

    public EmojiLayout(Context context) {
        super(context);
        init();
    }

    public EmojiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmojiLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor. The page boundaries are captured right after each group is
     * appended, so the order of the three loads fixes which tab owns which pages.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_emoji, this, false);
        viewPager = (ViewPager) view.findViewById(R.id.smiley_viewpager);
        pageIndicator = (EmojiPageIndicator) view.findViewById(R.id.view_circle_indicator);
        tabOne = (LinearLayout) view.findViewById(R.id.ll_tab_1);
        tabTwo = (LinearLayout) view.findViewById(R.id.ll_tab_2);
        tabThree = (LinearLayout) view.findViewById(R.id.ll_tab_3);
        tabOne.setOnClickListener(this);
        tabTwo.setOnClickListener(this);
        tabThree.setOnClickListener(this);
        addView(view);

        //先加载第一组表情
        List<List<EmojiItem>> totals = new ArrayList<>();
        List<List<EmojiItem>> smiley12Page = loadSmiley12Pages();
        totals.addAll(smiley12Page);
        // For example, 45 emojis in the first group give 3 pages (20, 20, 5), so
        // firstGroupPageCount is 3.
        firstGroupPageCount = totals.size();
        //然后添加小表情
        List<List<EmojiItem>> smiley11Page = loadSmiley11Pages();
        totals.addAll(smiley11Page);
        secondGroupEnd = totals.size();
        //最后添加第三组大表情
        List<List<EmojiItem>> smiley10Page = loadSmiley10Pages();
        totals.addAll(smiley10Page);
        totalPageCount = totals.size();

        //构造EmojiPage
        List<EmojiPage> emojiPageList = new ArrayList<EmojiPage>();
        for (int pageIndex = 0; pageIndex < totals.size(); pageIndex++) {
            EmojiPage page = null;
            List<EmojiItem> items = totals.get(pageIndex);
            // Pages before secondGroupEnd use the small 7-column layout with 21 cells; the rest
            // use the big 4-column layout with 8 cells.
            if (pageIndex < secondGroupEnd) {
                page = new EmojiPage(getContext(), items, emojiListener, false);
            } else {
                page = new EmojiPage(getContext(), items, emojiListener, true);
            }

            emojiPageList.add(page);
        }
        pagerAdapter = new CustomPagerAdapter(emojiPageList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // The change listener is added after setAdapter and does not fire for the initial page 0,
        // so the indicator is set for the first group here.
        pageIndicator.updateTab(0, firstGroupPageCount);
    }

    /**
     * Looks emojis up by keys smiley_12_1 to smiley_12_count in order and groups them 20 per page.
     * With the delete cell this fills a 21-cell small grid.
     */
    private List<List<EmojiItem>> loadSmiley12Pages() {
        int count = SmileyUtils.smileys12.size();
        List<List<EmojiItem>> pages = new ArrayList<List<EmojiItem>>();
        List<EmojiItem> currentPageItem = new ArrayList<EmojiItem>();
        for (int index = 0; index < count; index++) {
            String key = "smiley_12_" + (index + 1);
            EmojiItem item = SmileyUtils.smileys12.get(key);
            currentPageItem.add(item);
            if (currentPageItem.size() == 20) {
                pages.add(currentPageItem);
                currentPageItem = new ArrayList<EmojiItem>();
            }
        }
        // Keeps a partial last page; an empty group yields no pages.
        if (currentPageItem.size() != 0) {
            pages.add(currentPageItem);
        }
        return pages;
    }

    private List<List<EmojiItem>> loadSmiley11Pages() {
        int count = SmileyUtils.smileys11.size();
        List<List<EmojiItem>> pages = new ArrayList<List<EmojiItem>>();
        List<EmojiItem> currentPageItem = new ArrayList<EmojiItem>();
        for (int index = 0; index < count; index++) {
            String key = "smiley_11_" + (index + 1);
            EmojiItem item = SmileyUtils.smileys11.get(key);
            currentPageItem.add(item);
            if (currentPageItem.size() == 20) {
                pages.add(currentPageItem);
                currentPageItem = new ArrayList<EmojiItem>();
            }
        }
        if (currentPageItem.size() != 0) {
            pages.add(currentPageItem);
        }
        return pages;
    }

    private List<List<EmojiItem>> loadSmiley10Pages() {
        int count = SmileyUtils.smileys10.size();
        List<List<EmojiItem>> pages = new ArrayList<List<EmojiItem>>();
        List<EmojiItem> currentPageItem = new ArrayList<EmojiItem>();
        for (int index = 0; index < count; index++) {
            // Keys in this group start at 219, so the first lookup is smiley_10_219, and count
            // entries are read from there.
            String key = "smiley_10_" + (index + 219);
            EmojiItem item = SmileyUtils.smileys10.get(key);
            currentPageItem.add(item);
            // Seven emojis plus the delete cell fill the 8-cell big grid.
            if (currentPageItem.size() == 7) {
                pages.add(currentPageItem);
                currentPageItem = new ArrayList<EmojiItem>();
            }
        }
        if (currentPageItem.size() != 0) {
            pages.add(currentPageItem);
        }
        return pages;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, EmojiLayout.class);
        // Works out which tab is showing now, so that tapping the active tab does not jump back to
        // that group's first page.
        int current = getTabIndex(viewPager.getCurrentItem());
        switch (v.getId()) {
            case R.id.ll_tab_1:
                if (current != 0) {
                    // false switches without the smooth-scroll animation; onPageSelected then
                    // updates the tabs and indicator.
                    viewPager.setCurrentItem(0, false);
                }
                break;
            case R.id.ll_tab_2:
                if (current != 1) {
                    // firstGroupPageCount is the pager index of the second group's first page.
                    viewPager.setCurrentItem(firstGroupPageCount, false);
                }
                break;
            case R.id.ll_tab_3:
                if (current != 2) {
                    viewPager.setCurrentItem(secondGroupEnd, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The selected tab gets the f6f6f6 background and the other two get white.
     */
    private void updateTabBackground(int current) {
        switch (current) {
            case 0:
                tabOne.setBackgroundResource(R.color.f6f6f6);
                tabTwo.setBackgroundResource(R.color.white);
                tabThree.setBackgroundResource(R.color.white);
                break;
            case 1:
                tabOne.setBackgroundResource(R.color.white);
                tabTwo.setBackgroundResource(R.color.f6f6f6);
                tabThree.setBackgroundResource(R.color.white);
                break;
            case 2:
                tabOne.setBackgroundResource(R.color.white);
                tabTwo.setBackgroundResource(R.color.white);
                tabThree.setBackgroundResource(R.color.f6f6f6);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Runs for swipes and for tab jumps alike. For example, with boundaries 3, 5 and 8, position 6
     * gives tab 2, 8 - 5 = 3 pages in the tab, and page index 6 - 5 = 1.
     */
    @Override
    public void onPageSelected(int position) {
        CrashTrail.getInstance().onPageSelectedEnter(position, EmojiLayout.class);
        updateTabBackground(getTabIndex(position));
        int tabCurrent = getTabIndex(position);
        int pageCount = getPageCountInTab(position);
        pageIndicator.updateTab(tabCurrent, pageCount);
        pageIndicator.setCurrentPage(getPageIndexInTab(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Maps a pager index to 0, 1 or 2 using the half-open boundary ranges.
     */
    private int getTabIndex(int position) {
        int tabIndex = 0;
        if (position < firstGroupPageCount) {
            tabIndex = 0;
        } else if (position < secondGroupEnd) {
            tabIndex = 1;
        } else {
            tabIndex = 2;
        }
        return tabIndex;
    }

    /**
     * Returns the size of the range that contains the position, for the dot indicator.
     */
    private int getPageCountInTab(int position) {
        int pageCount = 0;
        if (position < firstGroupPageCount) {
            pageCount = firstGroupPageCount;
        } else if (position < secondGroupEnd) {
            pageCount = secondGroupEnd - firstGroupPageCount;
        } else {
            pageCount = totalPageCount - secondGroupEnd;
        }
        return pageCount;
    }

    /**
     * Returns the position's offset from the start of its tab's range.
     */
    private int getPageIndexInTab(int position) {
        int index = 0;
        if (position < firstGroupPageCount) {
            index = position;
        } else if (position < secondGroupEnd) {
            index = position - firstGroupPageCount;
        } else {
            index = position - secondGroupEnd;
        }
        return index;
    }


    /**
     * Serves prebuilt EmojiPage layouts and does not create views on demand; each page's
     * FrameLayout is reused whenever the pager instantiates it.
     */
    public static class CustomPagerAdapter extends PagerAdapter {

        private List<EmojiPage> pages;

        public CustomPagerAdapter(List<EmojiPage> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout layout = null;
            // Out-of-range positions add nothing and return null.
            if (position < pages.size()) {
                layout = pages.get(position).layout;
                // The layout's object key is the view itself, which is why isViewFromObject
                // compares the two by identity.
                container.addView(layout);
            }
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching here lets the same FrameLayout be added again when the page is
            // instantiated later, since a view cannot have two parents.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

}
