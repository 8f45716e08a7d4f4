package org.lasque.tusdk.geev2;

import android.app.Activity;

import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.impl.components.TuAlbumComponent;
import org.lasque.tusdk.geev2.impl.components.TuAlbumMultipleComponent;
import org.lasque.tusdk.geev2.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.geev2.impl.components.TuRichEditComponent;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuDraftImageWrap;

/**
 * 组件模块帮助类
 *
 */
public class TuSdkGeeV2
{
    /** Version */
    public final static String GEEV2_VERSION = "1.1.1";

    /**
     * 默认的相册组件
     *
     * @param activity 当前上下文Activity
     * @param delegate 组件委托
     * @return 相册组件
     */
    public static TuAlbumComponent albumCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        return TuAlbumComponent.component(activity, delegate);
    }

    /**
     * 相册选择器组件
     *
     * @param activity 当前上下文Activity
     * @param delegate 组件委托
     * @return 相册组件
     */
    public static TuAlbumMultipleComponent albumMultipleCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        // Creates the component first, then adjusts its album list option, so the cap is in place
        // before the caller shows it.
        TuAlbumMultipleComponent component = TuAlbumMultipleComponent.component(activity, delegate);
        // The no-count overload caps selection at one photo, so the multiple-album picker behaves
        // as a single-image picker unless the maxSelection overload is used.
        component.componentOption().albumListOption().setMaxSelection(1);
        return component;
    }

    /**
     * 相册选择器组件
     *
     * @param activity     当前上下文Activity
     * @param delegate     组件委托
     * @param maxSelection 最多可选择照片数量
     * @return 相册组件
     */
    public static TuAlbumMultipleComponent albumMultipleCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate, int maxSelection)
    {
        TuAlbumMultipleComponent component = TuAlbumMultipleComponent.component(activity, delegate);
        // maxSelection is passed through unchecked; any range limit on zero or negative values is
        // left to setMaxSelection.
        component.componentOption().albumListOption().setMaxSelection(maxSelection);
        return component;
    }

    /**
     * 默认的草稿相册编辑器组件
     *
     * @param imageDraftList 草稿列表
     * @param activity       当前上下文Activity
     * @param delegate       组件委托
     * @return 相册编辑器组件
     */
    public static TuEditMultipleComponent editMultipleCommponentWithDraftImageList(List<TuDraftImageWrap> imageDraftList, Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        // Argument order differs from this method's: the factory takes the activity before the
        // draft list.
        return TuEditMultipleComponent.componentWithDraftImageList(activity, imageDraftList, delegate);
    }

    /**
     * 默认的图片相册编辑器组件
     *
     * @param imageSqlInfos 图片数据列表
     * @param activity      当前上下文Activity
     * @param delegate      组件委托
     * @return 相册编辑器组件
     */
    public static TuEditMultipleComponent editMultipleCommponentWithImageSqlInfoList(List<ImageSqlInfo> imageSqlInfos, Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        TuEditMultipleComponent component = TuEditMultipleComponent.componentWithImageSqlInfoList(activity,
                imageSqlInfos, delegate);

        // The factory already receives this list; it is set again on the returned component, so
        // the component holds this list whatever the factory did with it.
        component.setImageSqlInfoList(imageSqlInfos);

        return component;
    }

    /**
     * 默认的图片相册编辑器组件
     *
     * @param result   图片数据
     * @param activity 当前上下文Activity
     * @param delegate 组件委托
     * @return 相册编辑器组件
     */
    public static TuEditMultipleComponent editMultipleCommponentWithResult(TuSdkResult result, Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        // The result is handed to the factory as is; no null check is made here.
        return TuEditMultipleComponent.componentWithResult(result,
                activity, delegate);
    }

    /**
     * 美图主页
     *
     * @param fragment 当前上下文Fragment
     * @param delegate 组件委托
     * @return 主页功能组件
     */
    public static TuRichEditComponent richEditCommponent(TuFragment fragment, TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        // Overload for hosting inside a TuFragment; the Activity overload below builds the same
        // kind of component from an Activity.
        return TuRichEditComponent.component(fragment, delegate);
    }


    /**
     * 美图主页
     *
     * @param activity 当前上下文Activity
     * @param delegate 组件委托
     * @return 主页功能组件
     */
    public static TuRichEditComponent richEditCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        return TuRichEditComponent.component(activity, delegate);
    }
}
