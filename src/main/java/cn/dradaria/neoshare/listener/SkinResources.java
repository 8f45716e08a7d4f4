/*
 * Holds one downloaded skin: its identity from a SkinModel, colors parsed from strings, and file
 * paths for tab icons and bar backgrounds. setIconFile picks the target by file name, and each
 * color setter parses its string. isComplete then checks that every required color or image is
 * present, decoding only image bounds to test the files. The getters turn the stored colors and
 * paths into Drawables. A title or bottom bar uses its color when one was parsed, and its image
 * file otherwise.
 */
package cn.dradaria.neoshare.listener;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import cn.dradaria.neoshare.XApplication;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;

@Instrumented
public class SkinResources {

    private String skinId;
    private String skinPackage;
    private String skinVersion;
    private int skinCode;

    private String tabHomeNormalPath;
    private String tabHomeSelectPath;
    private String tabExploreNormalPath;
    private String tabExploreSelectPath;
    private String tabMsgNormalPath;
    private String tabMsgSelectPath;
    private String tabProfileNormalPath;
    private String tabProfileSelectPath;
    private String tabPublishPath;
    private String bottomBarPath;
    private String titleBarPath;

    /**
     * Width and height of the publish icon. 0 means not yet measured, and either getter fills both
     * at once.
     */
    private int spareA = 0;
    private int spareB = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * A color field holds -1 until a color is parsed. For the status, title and bottom bars,
     * whether a color was parsed is tracked separately, so opaque white (0xFFFFFFFF) counts as set.
     */
    private boolean bottomBarColorSet = false;
    private boolean titleBarColorSet = false;
    private boolean statusBarColorSet = false;
    private int bottomBarColor = -1;
    private int titleBarColor = -1;
    private int statusBarColor = -1;
    private int tabBarColor = -1;
    private int tabTextColor = -1;


    /**
     * All five colors are parsed here. A string that fails to parse leaves that color at -1, with
     * its flag false where one exists.
     */
    public SkinResources(SkinModel skinModel) {
        this.skinId = skinModel.getSkinId();
        this.skinPackage = skinModel.getSkinPackage();
        this.skinVersion = skinModel.getSkinVersion();
        this.skinCode = skinModel.getSkinType();
        setStatusBarColor(skinModel.getStatusBarColor());
        setTitleBarColor(skinModel.getTitleBarColor());
        setBottomBarColor(skinModel.getBottomBarColor());
        setTabBarColor(skinModel.getTabBarColor());
        setTabTextColor(skinModel.getTabTextColor());
    }

    @Override
    public String toString() {
        // The labels use older field names and leave out the tab bar and tab text colors.
        return "SkinResources{" +
                "mTabPublishBmpPath='" + tabPublishPath + '\'' +
                ", mSkinResId='" + skinId + '\'' +
                ", mTabHomeNormalBmpPath='" + tabHomeNormalPath + '\'' +
                ", mTabHomeSelectBmpPath='" + tabHomeSelectPath + '\'' +
                ", mTabExploreNormalBmpPath='" + tabExploreNormalPath + '\'' +
                ", mTabExploreSelectBmpPath='" + tabExploreSelectPath + '\'' +
                ", mTabMsgNormalBmpPath='" + tabMsgNormalPath + '\'' +
                ", mTabMsgSelectBmpPath='" + tabMsgSelectPath + '\'' +
                ", mTabProfileNormalBmpPath='" + tabProfileNormalPath + '\'' +
                ", mTabProfileSelectBmpPath='" + tabProfileSelectPath + '\'' +
                ", mBottomBarBmpPath='" + bottomBarPath + '\'' +
                ", mTitleBarBmpPath='" + titleBarPath + '\'' +
                ", mBottomBarColor=" + bottomBarColor +
                ", mTitleBarColor=" + titleBarColor +
                ", mStatusBarColor=" + statusBarColor +
                '}';
    }

    public String getSkinPackage() {
        return skinPackage;
    }

    public String getSkinVersion() {
        return skinVersion;
    }

    /**
     * Only an existing regular file is taken. Its name is matched case-insensitively against fixed
     * icon names, so "IC_TAB_PUBLISH.PNG" sets tabPublishPath. A later file with the same name
     * overwrites the earlier path, and unknown names are ignored.
     */
    public void setIconFile(File iconFile) {
        if (iconFile != null && iconFile.exists() && iconFile.isFile()) {
            if ("ic_tab_home_normal.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabHomeNormalPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_home_select.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabHomeSelectPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_explore_normal.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabExploreNormalPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_explore_select.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabExploreSelectPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_message_normal.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabMsgNormalPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_message_select.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabMsgSelectPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_profile_normal.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabProfileNormalPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_profile_select.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabProfileSelectPath = iconFile.getAbsolutePath();
            } else if ("ic_tab_publish.png".equalsIgnoreCase(iconFile.getName())) {
                this.tabPublishPath = iconFile.getAbsolutePath();
            } else if ("bottom_bar_bg.png".equalsIgnoreCase(iconFile.getName())) {
                this.bottomBarPath = iconFile.getAbsolutePath();
            } else if ("title_bar_bg.png".equalsIgnoreCase(iconFile.getName())) {
                this.titleBarPath = iconFile.getAbsolutePath();
            }
        }
    }

    /**
     * Any exception from parsing is swallowed silently, leaving the previous value and flag
     * unchanged. isComplete requires this flag.
     */
    public void setStatusBarColor(String color) {
        try {
            statusBarColor = Color.parseColor(color);
            statusBarColorSet = true;
        } catch (Exception e) {
        }
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    /**
     * On failure the exception is printed and the flag stays false, so hasBottomBar falls back to
     * checking the bottom bar image.
     */
    public void setBottomBarColor(String color) {
        try {
            bottomBarColor = Color.parseColor(color);
            bottomBarColorSet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitleBarColor(String color) {
        try {
            titleBarColor = Color.parseColor(color);
            titleBarColorSet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No flag is kept for this color, so callers cannot tell a parse failure from a parsed opaque
     * white, since both give -1.
     */
    public void setTabBarColor(String color) {
        try {
            tabBarColor = Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTabTextColor(String color) {
        try {
            tabTextColor = Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTabBarColor() {
        return tabBarColor;
    }

    public int getTabTextColor() {
        return tabTextColor;
    }

    /**
     * Requires the status bar color, title and bottom bars (color or image), both states of each
     * tab icon, and the publish icon. Each image check decodes the file's bounds from disk, so the
     * call does file I/O.
     */
    public boolean isComplete() {
        return hasStatusBarColor() && hasTitleBar() && hasBottomBar() &&
                hasTabHome() && hasTabExplore() &&
                hasTabMessage() && hasTabProfile() &&
                hasTabProfile() && hasTabPublish();
    }

    private boolean hasStatusBarColor() {
        return statusBarColorSet;
    }

    private boolean hasTitleBar() {
        // A parsed color satisfies this without any image file.
        return titleBarColorSet || isValidImage(titleBarPath);
    }

    private boolean hasBottomBar() {
        return bottomBarColorSet || isValidImage(bottomBarPath);
    }

    private boolean hasTabHome() {
        return isValidImage(tabHomeNormalPath) && isValidImage(tabHomeSelectPath);
    }

    private boolean hasTabExplore() {
        return isValidImage(tabExploreNormalPath) && isValidImage(tabExploreSelectPath);
    }

    private boolean hasTabMessage() {
        return isValidImage(tabMsgNormalPath) && isValidImage(tabMsgSelectPath);
    }

    private boolean hasTabProfile() {
        return isValidImage(tabProfileNormalPath) && isValidImage(tabProfileSelectPath);
    }

    private boolean hasTabPublish() {
        return isValidImage(tabPublishPath);
    }

    /**
     * Two skins are equal when their skinId strings are equal, whatever their colors or paths.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SkinResources)) {
            return false;
        }
        if (!((SkinResources) obj).getSkinId().equals(skinId)) {
            return false;
        }
        return true;
    }

    /**
     * Decodes only the header via inJustDecodeBounds, so no pixels are loaded. A path counts as
     * valid only if it yields a positive width and height.
     */
    private boolean isValidImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public String getSkinId() {
        return skinId;
    }

    public Drawable getTitleBarBackground() {
        // When a color was parsed it always wins, even if a background image is also present.
        return titleBarColorSet ? new ColorDrawable(titleBarColor) : Drawable.createFromPath(titleBarPath);
    }

    public Drawable getBottomBarBackground() {
        return bottomBarColorSet ? new ColorDrawable(bottomBarColor) : Drawable.createFromPath(bottomBarPath);
    }

    /**
     * Always five slots in tab order: home, explore, publish, message, profile. The publish slot
     * is always null. Its image comes from getTabPublishDrawable instead.
     */
    public Drawable[] getTabDrawables() {
        Drawable tabHome = buildTabHomeDrawable();
        Drawable tabExplore = buildTabExploreDrawable();
        Drawable tabPublish = null;
        Drawable tabMsg = buildTabMessageDrawable();
        Drawable tabProfile = buildTabProfileDrawable();
        return new Drawable[]{tabHome, tabExplore, tabPublish, tabMsg, tabProfile};
    }

    private Drawable buildTabHomeDrawable() {
        // The selected bitmap is used when the tab is focused, pressed or selected. The normal
        // bitmap is used only when neither focused nor pressed. StateListDrawable takes the first
        // matching entry, so the normal entry must stay last, or it would match a tab that is
        // selected but not focused or pressed.
        StateListDrawable tabhome = new StateListDrawable();
        BitmapDrawable selected = new BitmapDrawable(XApplication.getXResource(), tabHomeSelectPath);
        BitmapDrawable normal = new BitmapDrawable(XApplication.getXResource(), tabHomeNormalPath);
        // Sizes the file bitmaps for the device density that XApplication reports.
        selected.setTargetDensity(XApplication.getDensityDpi());
        normal.setTargetDensity(XApplication.getDensityDpi());
        tabhome.addState(new int[]{android.R.attr.state_focused}, selected);
        tabhome.addState(new int[]{android.R.attr.state_pressed}, selected);
        tabhome.addState(new int[]{android.R.attr.state_selected}, selected);
        tabhome.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, normal);
        return tabhome;
    }

    /**
     * Same state layout as the home tab, with the explore images.
     */
    private Drawable buildTabExploreDrawable() {
        StateListDrawable explore = new StateListDrawable();
        BitmapDrawable selected = new BitmapDrawable(XApplication.getXResource(), tabExploreSelectPath);
        BitmapDrawable normal = new BitmapDrawable(XApplication.getXResource(), tabExploreNormalPath);
        selected.setTargetDensity(XApplication.getDensityDpi());
        normal.setTargetDensity(XApplication.getDensityDpi());
        explore.addState(new int[]{android.R.attr.state_focused}, selected);
        explore.addState(new int[]{android.R.attr.state_pressed}, selected);
        explore.addState(new int[]{android.R.attr.state_selected}, selected);
        explore.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, normal);
        return explore;
    }

    /**
     * Same state layout as the home tab, with the message images.
     */
    private Drawable buildTabMessageDrawable() {
        StateListDrawable msg = new StateListDrawable();
        BitmapDrawable selected = new BitmapDrawable(XApplication.getXResource(), tabMsgSelectPath);
        BitmapDrawable normal = new BitmapDrawable(XApplication.getXResource(), tabMsgNormalPath);
        selected.setTargetDensity(XApplication.getDensityDpi());
        normal.setTargetDensity(XApplication.getDensityDpi());
        msg.addState(new int[]{android.R.attr.state_focused}, selected);
        msg.addState(new int[]{android.R.attr.state_pressed}, selected);
        msg.addState(new int[]{android.R.attr.state_selected}, selected);
        msg.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, normal);
        return msg;
    }

    /**
     * Same state layout as the home tab, with the profile images.
     */
    private Drawable buildTabProfileDrawable() {
        StateListDrawable profile = new StateListDrawable();
        BitmapDrawable selected = new BitmapDrawable(XApplication.getXResource(), tabProfileSelectPath);
        BitmapDrawable normal = new BitmapDrawable(XApplication.getXResource(), tabProfileNormalPath);
        selected.setTargetDensity(XApplication.getDensityDpi());
        normal.setTargetDensity(XApplication.getDensityDpi());
        profile.addState(new int[]{android.R.attr.state_focused}, selected);
        profile.addState(new int[]{android.R.attr.state_pressed}, selected);
        profile.addState(new int[]{android.R.attr.state_selected}, selected);
        profile.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, normal);
        return profile;
    }

    public Drawable getTabPublishDrawable() {
        return Drawable.createFromPath(tabPublishPath);
    }

    /**
     * Measures the publish icon once, from its header only. Both dimensions are stored, so a later
     * getImageHeight call does not decode again.
     */
    public int getImageWidth() {
        if (imageWidth == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(tabPublishPath, options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
        }
        return imageWidth;
    }

    /**
     * Mirror of getImageWidth, keyed on the height being 0.
     */
    public int getImageHeight() {
        if (imageHeight == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(tabPublishPath, options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
        }
        return imageHeight;
    }

    /**
     * Copied from the SkinModel's skin type in the constructor.
     */
    public int getSkinCode() {
        return skinCode;
    }
}
