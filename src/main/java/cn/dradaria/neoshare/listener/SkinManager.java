/*
 * Keeps the app's current skin and answers UI queries for colors, drawables and icon ids based on
 * it. applySkin reuses a local zip whose MD5 matches or downloads it; PrepareSkinTask then copies,
 * unzips and loads the skin off the main thread. onPrepared makes the skin current, refreshes
 * every live Refreshable, and schedules CleanupTask to delete the previous skin's files. Listeners
 * are held through weak references and pruned when found cleared. While the default id is current
 * or no skin has loaded, the getters return built-in resources; otherwise they read the current
 * SkinResources.
 */
package cn.dradaria.neoshare.listener;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.utils.CollectionUtils;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileMd5;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SkinManager {

    /**
     * Created on the first getInstance call.
     */
    private static SkinManager instance = null;

    /**
     * Weak references, so a registered fragment is not kept alive by this list; the list itself is
     * null until the first addListener.
     */
    private List<WeakReference<Refreshable>> listeners;

    /**
     * Every skin made current by onPrepared; switchSkin searches it to find the files of an
     * outgoing skin.
     */
    private List<SkinResources> skins;

    /**
     * Starts at the default id, so isDefaultSkin is true and getters use built-in resources until
     * a skin is prepared.
     */
    private String currentSkinId = SkinConstants.defaultSkinId;

    /**
     * Null until the first skin is prepared; resetSkin leaves it set, but every getter that reads
     * it checks isLightTheme first, and that is true under the default id.
     */
    private SkinResources currentSkin;

    /**
     * The latest prepare task, kept so that a new startPrepare can cancel it.
     */
    private PrepareSkinTask prepareTask;

    /**
     * The last model passed to applySkin with a new id; a download completion is applied only when
     * its id matches this one.
     */
    private SkinModel pendingModel;

    private Context context;

    private SkinDownloadManager downloader;

    private SkinManager(Context context) {
        super();
        this.context = context;
        initFields();
    }

    /**
     * The downloader is wired to DownloadCompleteHandler before any download can start, and the
     * directories are made before any prepare step uses them.
     */
    private void initFields() {
        downloader = new SkinDownloadManager();
        downloader.setListener(new DownloadCompleteHandler());
        skins = new ArrayList<SkinResources>();
        initDirs();
    }

    /**
     * Creates the download directory and the "skin" folder under the app files dir, and publishes
     * that folder in SkinConstants.skinDir, which copyZip, unzip, loadSkin and CleanupTask all
     * build paths from.
     */
    private void initDirs() {
        FileUtil.ensureDir(Constant.SKIN_PATH);
        SkinConstants.skinDir = context.getFilesDir().getAbsolutePath() + File.separator + "skin";
        FileUtil.ensureDir(SkinConstants.skinDir);
    }

    /**
     * Builds the instance with the application context on first use and returns the same object
     * afterwards.
     */
    public static SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager(XApplication.getContext());
        }
        return instance;
    }

    /**
     * Adds the listener unless an identical object is already present, pruning cleared references
     * found during the scan.
     */
    public void addListener(Refreshable listener) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                WeakReference<Refreshable> weakRef = listeners.get(i);
                Refreshable ref = weakRef.get();
                if (ref == null) {
                    listeners.remove(i);
                    // Stepping back after a removal makes the next pass check the element that
                    // shifted into slot i. Example: [A, cleared, B] with B added: the cleared
                    // entry is removed, B is then found at index 1, and the list ends as [A, B].
                    i--;
                    continue;
                }
                if (ref == listener) {
                    return;
                }
            }
        } else {
            listeners = new ArrayList<WeakReference<Refreshable>>();
        }
        listeners.add(new WeakReference<Refreshable>(listener));
    }

    /**
     * Removes the first entry identical to the listener, pruning cleared references found before
     * it; nothing happens when the list was never created.
     */
    public void removeListener(Refreshable listener) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                WeakReference<Refreshable> weakRef = listeners.get(i);
                Refreshable ref = weakRef.get();
                if (ref == null) {
                    listeners.remove(i);
                    i--;
                    continue;
                }
                if (ref == listener) {
                    listeners.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Calls refresh on each live listener in list order; cleared references are skipped but not
     * removed here.
     */
    private void notifySkinChanged() {
        if (!CollectionUtils.isEmpty(listeners)) {
            for (WeakReference<Refreshable> refreshable : listeners) {
                if (refreshable != null && refreshable.get() != null) {
                    refreshable.get().refresh();
                }
            }
        }
    }

    /**
     * Does nothing when the model's id is already current. Example: current "-1", model id "7":
     * the local zip is checked, and a missing or mismatched file starts a download while a
     * matching one goes straight to startPrepare.
     */
    public void applySkin(SkinModel skinModel) {
        if (!currentSkinId.equals(skinModel.getSkinId())) {
            pendingModel = skinModel;
            // The local zip is SKIN_PATH plus the file name taken from the zip URL; it is stored
            // as downloadPath because matchesZipMd5 and copyZip read it from there.
            File zFile = new File(Constant.SKIN_PATH + File.separator + CommonUtils.getFileName(pendingModel.getZipUrl()));
            skinModel.setDownloadPath(zFile.getAbsolutePath());
            // Downloads when the file is missing, its MD5 cannot be computed, or it differs from
            // the expected MD5; otherwise it prepares the existing file.
            if (!zFile.exists() || TextUtils.isEmpty(FileMd5.getFileMd5(zFile)) || !FileMd5.getFileMd5(zFile).equals(pendingModel.getZipFileMd5())) {
                requestDownload(pendingModel, zFile.getAbsolutePath());
            } else {
                startPrepare(pendingModel);
            }
        }
    }

    /**
     * Returns false for an empty download path or an empty computed MD5; otherwise it returns
     * whether the file's MD5 equals the model's expected value.
     */
    private boolean matchesZipMd5(SkinModel model) {
        if (TextUtils.isEmpty(model.getDownloadPath())) {
            return false;
        }
        String md5 = FileMd5.getFileMd5(new File(model.getDownloadPath()));
        return !TextUtils.isEmpty(md5) && md5.equals(model.getZipFileMd5());
    }

    private void requestDownload(SkinModel model, String toPaths) {
        downloader.download(model, toPaths);
    }

    /**
     * A task cancelled with cancel(true) receives onCancelled instead of onPostExecute, so among
     * prepares started here only the newest one can reach onPrepared.
     */
    private void startPrepare(SkinModel model) {
    	if (prepareTask!=null) {
    		prepareTask.cancel(true);
    	}
        prepareTask = new PrepareSkinTask();
        prepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model);
    }

    public String getCurrentSkinId() {
        return currentSkinId;
    }

    /**
     * Deletes the files of the given, outgoing skin: an empty or default id is ignored, and an id
     * not found in skins leads to no action.
     */
    private void switchSkin(String skinId) {
        if (TextUtils.isEmpty(skinId) || SkinConstants.defaultSkinId.equals(skinId)) {
            return;
        }

        SkinResources targetSkin = null;
        targetSkin = findSkin(skinId);


        if (targetSkin != null) {
            switchTo(targetSkin);
        }
    }

    /**
     * Returns the first entry with an equal id, or null.
     */
    private SkinResources findSkin(String skinId) {
        for (SkinResources resources : skins) {
            if (resources.getSkinId().equals(skinId)) {
                return resources;
            }
        }
        return null;
    }

    /**
     * Starts CleanupTask on the thread pool and returns at once; the deletion finishes later.
     */
    private void switchTo(SkinResources targetSkin) {
        new CleanupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetSkin);
    }

    public boolean isDefaultSkin() {
        return currentSkinId.equals(SkinConstants.defaultSkinId);
    }

    /**
     * Order matters: the id is saved, the default id is set and listeners refresh so they read
     * built-in resources, and only then are the old skin's files removed. Example: current "7"
     * becomes "-1", listeners refresh, then skin "7" is cleaned up if it is in skins.
     */
    public void resetSkin() {
        if (!currentSkinId.equals(SkinConstants.defaultSkinId)) {
            String id = currentSkinId;
            currentSkinId = SkinConstants.defaultSkinId;
            notifySkinChanged();
            switchSkin(id);
        }
    }

    /**
     * Copies the downloaded zip into skinDir under the same file name, replacing an older copy; on
     * IOException the copied path on the model is left unchanged.
     */
    private void copyZip(SkinModel skinModel) {
        File outzip = new File(SkinConstants.skinDir + File.separator + CommonUtils.getFileName(skinModel.getDownloadPath()));// copy
        try {
            if (outzip.exists()) {
                outzip.delete();
            }
            FileUtil.copyFile(new File(skinModel.getDownloadPath()), outzip);
            skinModel.setCopiedZipPath(outzip.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Skips everything when no copied path is set. The target folder skinDir/<skinId> is cleared
     * first, so files from an earlier unpack of the same id do not mix in. Only the copy is
     * deleted after extraction; the zip under SKIN_PATH stays, so a later applySkin with a
     * matching MD5 skips the download.
     */
    private void unzip(SkinModel skinModel) {
        if (!TextUtils.isEmpty(skinModel.getCopiedZipPath())) {
            String unzipPath = SkinConstants.skinDir + File.separator + skinModel.getSkinId();
            FileUtil.deleteFile(unzipPath);
            ZipUtils.unzipFile(skinModel.getCopiedZipPath(), unzipPath);
            FileUtil.deleteFile(skinModel.getCopiedZipPath());
        }
    }

    /**
     * Builds SkinResources from the model and passes each file in skinDir/<id>/picRes to
     * setIconFile; when that folder is absent the resources get no icon files, and onPrepared
     * decides through isComplete whether to use them.
     */
    private SkinResources loadSkin(SkinModel skinModel) {
        File dir = new File(SkinConstants.skinDir + File.separator + skinModel.getSkinId() + File.separator + "picRes");
        SkinResources res = new SkinResources(skinModel);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                res.setIconFile(file);
            }
        }
        return res;
    }

    /**
     * White under the light theme, the skin's status bar color otherwise.
     */
    public int getStatusBarColor() {
        boolean isLight = isLightTheme();
        return isLight ? XApplication.getXResource().getColor(R.color.white) : currentSkin.getStatusBarColor();
    }

    public Drawable getTitleBarBackground() {
        boolean light = isLightTheme();
        return light ? new ColorDrawable(XApplication.getXResource().getColor(R.color.white)) : currentSkin.getTitleBarBackground();
    }

    /**
     * Black when isDarkTheme holds (default skin, none loaded, or skin code 2), white otherwise.
     */
    public int getTitleTextColor() {
        boolean isLight = isDarkTheme();
        return isLight ? XApplication.getXResource().getColor(R.color.black) : XApplication.getXResource().getColor(R.color.white);
    }

    /**
     * The ffec232d color resource under isDarkTheme, white otherwise.
     */
    public int getTitleBarAccentColor() {
        boolean isDark = isDarkTheme();
        return isDark ? XApplication.getXResource().getColor(R.color.ffec232d) : XApplication.getXResource().getColor(R.color.white);
    }

    public Drawable getBottomBarBackground() {
        boolean light = isLightTheme();
        return light ? new ColorDrawable(XApplication.getXResource().getColor(R.color.white)) : currentSkin.getBottomBarBackground();
     }

    public Drawable getSearchBarBackground() {
        boolean light = isLightTheme();
        return light ? ContextCompat.getDrawable(XApplication.getContext(), R.drawable.discovery_search_bg) : new ColorDrawable(XApplication.getXResource().getColor(R.color.white));
    }

    /**
     * Under the light theme, returns a five-slot array of built-in tab drawables whose third slot
     * is null; otherwise it returns the skin's array.
     */
    public Drawable[] getTabDrawables() {
        boolean light = isLightTheme();
        return light ? new Drawable[] { ContextCompat.getDrawable(context, R.drawable.tab_firstpage),
               ContextCompat.getDrawable(XApplication.getContext(), R.drawable.tab_explore), null, ContextCompat.getDrawable(XApplication.getContext(), R.drawable.tab_message),
               ContextCompat.getDrawable(XApplication.getContext(), R.drawable.tab_me) } : currentSkin.getTabDrawables();
    }

    public Drawable getTabPublishDrawable() {
        boolean light = isLightTheme();
        return light ? ContextCompat.getDrawable(XApplication.getContext(), R.drawable.selector_home_btn_publish) : currentSkin.getTabPublishDrawable();
    }

    /**
     * Intrinsic width of the built-in publish selector under the light theme, the skin's image
     * width otherwise; getPublishHeight uses the same rule for height.
     */
    public int getPublishWidth() {
        boolean light = isLightTheme();
        return light ? ContextCompat.getDrawable(XApplication.getContext(), R.drawable.selector_home_btn_publish).getIntrinsicWidth() : currentSkin.getImageWidth();
    }

    public int getPublishHeight() {
        boolean isLight = isLightTheme();
        return isLight ? ContextCompat.getDrawable(XApplication.getContext(), R.drawable.selector_home_btn_publish).getIntrinsicHeight() : currentSkin.getImageHeight();
    }

    /**
     * Like the other icon getters below that branch on isDarkTheme, returns a drawable resource
     * id: the first id with the default skin, no skin loaded, or skin code 2, and the second id
     * otherwise.
     */
    public int getFollowIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.ic_menu_follow : R.drawable.white_icon_add_friend;
    }

    public int getBackIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.action_bar_glyph_back : R.drawable.profile_back_white;
    }

    public int getTabTextColorRes() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.tab_text_color3 : R.drawable.tab_message_white_text_color;
    }

    /**
     * White under the light theme, the skin's tab text color otherwise.
     */
    public int getTabTextColor() {
         boolean isLight = isLightTheme();
         return isLight ? XApplication.getXResource().getColor(R.color.white) : currentSkin.getTabTextColor();
    }

    /**
     * Under the light theme, returns the built-in navigator_bg2 drawable; otherwise it builds a
     * new oval filled with the skin's tab bar color, sized by the dimen_39 resource in both
     * directions, on each call.
     */
    public Drawable getNavigatorBackground() {
        Drawable drawable = null;
        boolean isLight = isLightTheme();
        if (isLight) {
            drawable = ContextCompat.getDrawable(XApplication.getContext(), R.drawable.navigator_bg2);
        } else {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(currentSkin.getTabBarColor());
            shape.setSize(XApplication.getXResource().getDimensionPixelOffset(R.dimen.dimen_39),
                    XApplication.getXResource().getDimensionPixelOffset(R.dimen.dimen_39));
            drawable = shape;
        }
        return drawable;
    }

    public int getSettingIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.profile_setting_dark : R.drawable.profile_setting_white;
    }

    public int getChatIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.ic_profile_chat : R.drawable.ic_profile_chat_white;
    }

    public int getShareIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.profile_share : R.drawable.profile_share_white;
    }

    public int getMoreIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.other_profile_more_black : R.drawable.other_profile_more_white;
    }

    public int getProfileBackIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.back_black : R.drawable.profile_back_white;

    }

    public int getEditIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.profile_edit_dark : R.drawable.profile_edit_white;
    }

    public int getTriangleIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.triangle_down_new : R.drawable.triangle_down_white;
    }

    public int getScanIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.icon_open_scan_gray : R.drawable.icon_open_scan_white;
    }

    public int getCloseIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.ic_close : R.drawable.ic_close_light_normal;
    }

    public int getActionBackIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.ic_action_back_dark : R.drawable.white_back;
    }

    public int getOtherProfileMoreIcon() {
        boolean isDark = isDarkTheme();
        return isDark ? R.drawable.other_profile_more_black : R.drawable.other_profile_more_white;
    }

    /**
     * True under the default id or before any skin has loaded; after resetSkin it is true even
     * though currentSkin is still set.
     */
    private boolean isLightTheme() {
        return isDefaultSkin() || currentSkin == null;
    }

    /**
     * Adds skin code 2 to the light-theme cases. Example: a loaded skin with code 2 makes
     * isLightTheme false, so backgrounds come from the skin, while isDarkTheme is true, so the
     * icons use the first ids.
     */
    private boolean isDarkTheme(){
        return isDefaultSkin() || currentSkin == null || currentSkin.getSkinCode() == 2;
    }

    /**
     * Runs on the main thread through SkinDownloadManager's handler; it prepares the skin only
     * when the id matches pendingModel and the downloaded file's MD5 matches, and otherwise leaves
     * the current skin in place.
     */
    class DownloadCompleteHandler implements SkinDownloadManager.DownloadCompleteListener{

        @Override
        public void onDownloadComplete(String skinId) {
            if (pendingModel != null && !TextUtils.isEmpty(skinId) && skinId.equals(pendingModel.getSkinId())
                    && matchesZipMd5(pendingModel)) {
                startPrepare(pendingModel);
            }
        }
    }

    /**
     * Deletes the package path, version path and unpacked folder of the given resources; any
     * exception ends the cleanup without being reported.
     */
    class CleanupTask extends AsyncTask<SkinResources, Void, Void> {

        @Override
        protected Void doInBackground(SkinResources... params) {
            return cleanInBackground(params);
        }

        protected Void cleanInBackground(SkinResources... params) {
            SkinResources resources = params[0];
            try {
                FileUtil.deleteFile(resources.getSkinPackage());
                FileUtil.deleteFile(resources.getSkinVersion());
                FileUtil.deleteFile(SkinConstants.skinDir + File.separator + resources.getSkinId());
            } catch (Exception e) {
            }
            return null;
        }

    }



    /**
     * Takes a SkinModel and returns the loaded SkinResources, which onPostExecute hands to
     * onPrepared on the main thread.
     */
    class PrepareSkinTask extends AsyncTask<SkinModel, Void, SkinResources> {
        @Override
        protected SkinResources doInBackground(SkinModel... params) {
            return prepareInBackground(params);
        }

        @Override
        protected void onPostExecute(SkinResources aVoid) {
            onPrepared(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The order is required: unzip reads the copied path that copyZip sets, and loadSkin reads
         * the folder that unzip fills.
         */
        protected SkinResources prepareInBackground(SkinModel... params) {
            SkinModel skinModel = params[0];
            copyZip(skinModel);
            unzip(skinModel);
            return loadSkin(skinModel);
        }

        /**
         * Ignores null or incomplete resources, and resources for the id that is already current.
         * Example: current "-1" and prepared "7": "7" is added to skins and made current,
         * listeners refresh, and switchSkin("-1") returns without cleanup.
         */
        protected void onPrepared(SkinResources resources) {
            super.onPostExecute(resources);
            if (resources != null && resources.isComplete() && !currentSkinId.equals(resources.getSkinId())) {
                String originalSkinId = currentSkinId;
                skins.add(resources);
                currentSkinId = resources.getSkinId();
                currentSkin = resources;
                notifySkinChanged();
                switchSkin(originalSkinId);
            }
        }

    }
}
