/*
 * Keeps up to ten recently used sticker group ids, newest first, as one comma-separated string
 * (for example "42,17,5") under a single key in a private SharedPreferences store. The singleton
 * registers itself as a StickerLocalPackage listener when it is built. A finished download
 * prepends the group id and a removal strips it, and each change is then reported to one optional
 * delegate. Readers turn the stored ids back into StickerGroup objects from StickerLocalPackage's
 * categories, and mergeCategoryies wraps them in a virtual category.
 */
package org.lasque.tusdk.geev2.impl.components.sticker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.type.DownloadTaskStatus;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * 最近使用贴纸管理
 *
 */
public class StickerRecentlyLocalPackage implements StickerLocalPackage.StickerPackageDelegate
{
    private static StickerRecentlyLocalPackage sharedInstance;

    /**
     * Static, but assigned only in shared() right after the instance is built, and the constructor
     * is private, so it is set before any instance method can be called from outside.
     */
    private static SharedPreferences preferences;


    /**
     * Builds the instance and opens the preferences store together on the first call; later calls
     * return the same instance.
     */
    public static StickerRecentlyLocalPackage shared()
    {
        if(sharedInstance == null)
        {
            sharedInstance = new StickerRecentlyLocalPackage();
            // 名称为tusdk_shared_preferences_rectent_sticker的存储空间, 以 private 模式操作这个 preferences
            preferences = TuSdkContext.context().getSharedPreferences("tusdk_shared_preferences_rectent_sticker", Context.MODE_PRIVATE);
        }

        return sharedInstance;
    }

    /**
     * 注册监听贴纸事件
     */
    public void init()
    {
        // 注册监听贴纸事件
        StickerLocalPackage.shared().appenDelegate(this);
    }

    /**
     * 移除监听贴纸事件
     */
    public void removeStickerPackageDelegate()
    {
        // 移除监听贴纸事件
        StickerLocalPackage.shared().removeDelegate(this);
    }

    /**
     * Id given to the virtual recently-used category built by mergeCategoryies.
     */
    public static final long RECENT_STICKER_CATID = -1l;

    /**
     * Registering here means the single instance receives download and removal events for as long
     * as it stays registered.
     */
    private StickerRecentlyLocalPackage()
    {
        init();
    }

    public void setDelegate(StickerRecentlyLocalPackageDelegate delegate)
    {
        this.delegate = delegate;
    }
    private StickerRecentlyLocalPackageDelegate delegate;

    /**
     * 合并类目 获取最近使用贴纸分类
     */
    public StickerCategory mergeCategoryies()
    {

        StickerCategory category = new StickerCategory();
        // -1 表示虚拟分类ID
        category.id = RECENT_STICKER_CATID;
        category.datas = new ArrayList<StickerGroup>();
        category.name = TuSdkContext.getString("lsq_sticker_latest");
        // Replaces the empty list assigned above with the groups read from storage, so an empty
        // store yields an empty category.
        category.datas = getStickerGroups();
        return category;
    }

    /**
     * 获取最近使用的贴纸组列表
     */
    public List<StickerGroup> getStickerGroups()
    {
        List<StickerGroup> stickerGroups = new ArrayList<>();

        String recentSticker = preferences.getString("tusdk_rectent_sticker", null);

        if (!StringHelper.isEmpty(recentSticker))
        {
            // Only this class writes the string, always from long ids, so each piece parses as a
            // number.
            String[] strings = recentSticker.split(",");
            for (int i = 0; i < strings.length; i++)
            {
                long stickerGroupId = Long.parseLong(strings[i]);

                StickerGroup stickerGroup = findGroupById(stickerGroupId);
                // Ids whose group is no longer in the local package are skipped here but stay in
                // storage.
                if (stickerGroup != null)
                {
                    stickerGroups.add(stickerGroup);
                }
            }
        }
        return stickerGroups;
    }

    /**
     * 查找贴纸组
     */
    private StickerGroup findGroupById(long groupId)
    {
        // Linear scan over every group of every category; the first group with a matching id wins.
        List<StickerCategory> categories = StickerLocalPackage.shared().getCategories();

        for (StickerCategory category : categories)
        {
            for (StickerGroup group : category.datas)
            {
                if (group.groupId == groupId)
                    return group;
            }
        }
        return null;
    }

    /**
     * 移除最近使用贴纸组
     */
    public void removeStickerGroupId(long groupId)
    {
        // With nothing stored, "" splits into one empty string, so an empty value is written back.
        // Removing 17 from "42,17,5" builds "42,5," and the trailing comma is then dropped.
        String recentSticker = preferences.getString("tusdk_rectent_sticker", "");
        String[] strings = recentSticker.split(",");
        if (strings.length > 0)
        {
            StringBuilder sb = new StringBuilder();

            for (String string : strings)
            {
                // Compares text, so a match must equal the decimal form of the id exactly.
                if(String.valueOf(groupId).equals(string)) continue;
                sb.append(string).append(",");
            }

            if (sb.length() > 0)
            {
                // 移除最后的逗号
                sb.deleteCharAt(sb.length() - 1);
            }

            //获得Editor对象，对Editor对象进行设置，然后通过方法commit或者apply 来最终保存你的存储
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("tusdk_rectent_sticker", sb.toString());
            editor.commit();

        }
    }

    /**
     * 追加最近使用贴纸组
     */
    public void appendRecentStickerGroupId(long groupId)
    {
        final int MAX_COUNT = 10;
        String recentSticker = preferences.getString("tusdk_rectent_sticker", "");
        // An id already stored is left where it is; it is not moved to the front.
        if (!Arrays.asList(recentSticker.split(",")).contains(String.valueOf(groupId)))
        {
            String temp = "";
            // An empty store takes the bare id, which avoids a leading or trailing comma.
            if (StringHelper.isEmpty(recentSticker))
                temp = "" + groupId;
            else temp = groupId + "," + recentSticker;

            String[] strings = temp.split(",");

            // Appending to ten stored ids gives eleven; copyOf keeps the first ten, so the oldest
            // id at the end is dropped.
            if(strings.length > MAX_COUNT)
            {
                String[] tem = Arrays.copyOf(strings,MAX_COUNT);
                StringBuilder sb = new StringBuilder();

                for (String string : tem)
                {
                    sb.append(string).append(",");
                }

                // 移除最后的逗号,
                sb.deleteCharAt(sb.length() - 1);
                //获得Editor对象，对Editor对象进行设置，然后通过方法commit或者apply 来最终保存你的存储
                SharedPreferences.Editor edit = preferences.edit();

                edit.putString("tusdk_rectent_sticker", sb.toString());
                edit.commit();
            }
            else
            {
                //获得Editor对象，对Editor对象进行设置，然后通过方法commit或者apply 来最终保存你的存储
                SharedPreferences.Editor edit = preferences.edit();

                edit.putString("tusdk_rectent_sticker", temp);
                edit.commit();
            }

        }
    }

    @Override
    public void onStickerPackageStatusChanged(StickerLocalPackage sticker, TuSdkDownloadItem downType, DownloadTaskStatus status)
    {
        // 下载完成或删除后更新最近使用列表
        if(downType != null)
        {
            // A finished download records the item's id as a recent group id. The delegate is told
            // after commit has written the change, so getStickerGroups already sees it.
            if(status == DownloadTaskStatus.StatusDowned)
            {
                appendRecentStickerGroupId(downType.id);

                if(this.delegate != null)
                {
                    this.delegate.onStickerRecentlyPackageStatusChanged(this);
                }
            }
            else if(status == DownloadTaskStatus.StatusRemoved)
            {
                // A removed package is taken out of the recent list, and the delegate is then
                // notified the same way.
                removeStickerGroupId(downType.id);

                if(this.delegate != null)
                {
                    this.delegate.onStickerRecentlyPackageStatusChanged(this);
                }
            }
        }
    }
    /**
     * 贴纸组数据回调接口
     *
     */
    public interface StickerRecentlyLocalPackageDelegate
    {
        void onStickerRecentlyPackageStatusChanged(StickerRecentlyLocalPackage packge);
    }
}
