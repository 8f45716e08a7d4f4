/*
 * A sticker editing screen built on TuEditStickerFragmentBase that places stickers over a loaded
 * photo. Views are looked up lazily by id through getters, and each getter configures its view on
 * the first lookup: the sticker view's delegate and type, the mask colours, the bar's grid sizes
 * and delegate, and the button listeners. loadView runs every getter once. Stickers come from the
 * bar, the modal choose screen or the online screen, and each one goes through appendStickerItem.
 * The two modal paths also refresh the bar's group and record the choice in chooseStickerData.
 * Results go to the delegate: notifyProcessing passes them on when no preview handles them, and
 * asyncNotifyProcessing hands them to the delegate's non-UI-thread method.
 */
package org.lasque.tusdk.geev2.impl.components.sticker;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.TuMaskRegionView;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.geev2.impl.components.widget.sticker.StickerBarView;
import org.lasque.tusdk.impl.components.widget.sticker.StickerView;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.modules.components.sticker.TuEditStickerFragmentBase;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * 贴纸编辑界面
 */
public class TuEditStickerFragment extends TuEditStickerFragmentBase implements TuStickerChooseFragment.TuStickerChooseFragmentDelegate, TuStickerOnlineFragment.TuStickerOnlineFragmentDelegate, StickerBarView.StickerBarViewDelegate {
    /**
     * Also registered as the error listener in setDelegate, which works because the delegate
     * interface extends TuSdkComponentErrorListener.
     */
    private TuEditStickerFragmentDelegate delegate;
    public static int getLayoutId()
    {
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_sticker_edit_sticker_fragment");
    }

    /**
     * 贴纸编辑委托
     */
    public TuEditStickerFragmentDelegate getDelegate()
    {
        return delegate;
    }

    /**
     * 贴纸编辑委托
     */
    public void setDelegate(TuEditStickerFragmentDelegate delegate)
    {
        this.delegate = delegate;
        // 设置错误委托
        setErrorListener(delegate);
    }

    /** 网格宽度 */
    private int gridWidth;
    /** 网格高度 */
    private int gridHeight;
    /** 每个网格自定义布局 Id */
    private int gridLayoutId;
    /** 间隙 */
    private int gridPadding = -1;
    /** 贴纸 */
    private List<StickerCategory> categories;
    /** 贴纸 delegate */
    private StickerView.StickerViewDelegate stickerViewDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id has to be in place before the base onCreateView runs.
        setRootViewLayoutId(getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void notifyProcessing(TuSdkResult result) {
        // The delegate receives the result only when showResultPreview returns false, and only if
        // a delegate is set.
        if (!showResultPreview(result) && delegate != null)
        {
            delegate.onTuEditStickerFragmentEdited(this, result);
        }
    }

    @Override
    protected boolean asyncNotifyProcessing(TuSdkResult result)
    {
        // With no delegate, reports false; otherwise returns the delegate's own answer.
        if (delegate == null) return false;

        return delegate.onTuEditStickerFragmentEditedAsync(this, result);
    }

    /**
     * 网格宽度
     */
    public int getGridWidth()
    {
        return gridWidth;
    }

    /**
     * 网格宽度
     */
    public void setGridWidth(int gridWidth)
    {
        this.gridWidth = gridWidth;
    }

    /**
     * 网格高度
     */
    public int getGridHeight()
    {
        return gridHeight;
    }

    /**
     * 网格高度
     */
    public void setGridHeight(int gridHeight)
    {
        this.gridHeight = gridHeight;
    }

    /**
     * 网格间距
     */
    public int getGridPadding()
    {
        return gridPadding;
    }

    /**
     * 网格间距
     */
    public void setGridPadding(int gridPadding)
    {
        this.gridPadding = gridPadding;
    }

    /**
     * 网格布局ID
     */
    public int getGridLayoutId()
    {
        return gridLayoutId;
    }

    /**
     * 网格布局ID
     */
    public void setGridLayoutId(int gridLayoutId)
    {
        this.gridLayoutId = gridLayoutId;
    }

    public List<StickerCategory> getCategories()
    {
        return categories;
    }

    public void setCategories(List<StickerCategory> categories)
    {
        this.categories = categories;
    }

    public StickerView.StickerViewDelegate getStickerViewDelegate()
    {
        return stickerViewDelegate;
    }

    public void setStickerViewDelegate(StickerView.StickerViewDelegate stickerViewDelegate)
    {
        this.stickerViewDelegate = stickerViewDelegate;
    }

    private ImageView imageView;

    /** 照片编辑 视图. */
    public ImageView getImageView()
    {
        if (imageView == null)
        {
            imageView = getViewById("lsq_imageView");
        }

        return imageView;
    }

    private StickerView stickerView;

    @Override
    public StickerView getStickerView()
    {
        if (stickerView == null)
        {
            stickerView = getViewById("lsq_stickerView");
            if(stickerView != null)
            {
                // Reads stickerViewDelegate only at this first lookup, so setStickerViewDelegate
                // must be called before loadView for the delegate to take effect.
                stickerView.setDelegate(getStickerViewDelegate());
                stickerView.changeOrUpdateStickerType(StickerView.StickerType.Image);
            }
        }
        return stickerView;
    }

    private TuMaskRegionView cutRegionView;

    @Override
    public TuMaskRegionView getCutRegionView()
    {
        if (cutRegionView == null)
        {
            cutRegionView = getViewById("lsq_cutRegionView");
            if(cutRegionView != null)
            {
                cutRegionView.setEdgeMaskColor(TuSdkContext.getColor("lsq_geev2_background_editor"));
                // The mask colour comes from a colour resource, and the edge side is drawn in
                // semi-transparent white given as an ARGB value.
                cutRegionView.setEdgeSideColor(0x80ffffff);
            }
        }
        return cutRegionView;
    }
    private StickerBarView stickerBarView;
    public StickerBarView getStickerBarView()
    {
        if (stickerBarView == null)
        {
            // A null result leaves the field null, so the lookup is retried on the next call and
            // the configuration below is applied once the bar is found.
            stickerBarView = getViewById("lsq_sticker_bar");

            if(stickerBarView != null)
            {
                stickerBarView.setGridLayoutId(getGridLayoutId());
                stickerBarView.setGridWidth(getGridWidth());
                stickerBarView.setGridPadding(getGridPadding());
                stickerBarView.setGridHeight(getGridHeight());
                stickerBarView.setDelegate(this);
            }

        }
        return stickerBarView;
    }

    private TuSdkImageButton cancelButton;

    /** 取消按钮. */
    public TuSdkImageButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = getViewById("lsq_bar_cancelButton");
            // The listener is attached once, on the first successful lookup; clicks then reach
            // dispatcherViewClick.
            if(cancelButton != null) cancelButton.setOnClickListener(mButtonClickListener);
        }
        return cancelButton;
    }

    private TuSdkImageButton completeButton;

    /** 确定按钮. */
    public TuSdkImageButton getCompleteButton()
    {
        if (completeButton == null)
        {
            completeButton = getViewById("lsq_bar_completeButton");
            if(completeButton != null) completeButton.setOnClickListener(mButtonClickListener);
        }
        return completeButton;
    }

    /***************************************** 贴纸Bar视图********************************************/
    private TextView groupNameTextView;

    /**
     * Bar贴纸组名称
     */
    public TextView getGroupNameTextView()
    {
        if (groupNameTextView == null)
        {
            groupNameTextView = getViewById("lsq_sticker_bar_group_name");
        }
        return groupNameTextView;
    }

    /** UI事件分发 */
    protected View.OnClickListener mButtonClickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        @Override
        public void onSafeClick(View v)
        {
            dispatcherViewClick(v);
        }
    };

    /**
     * 事件分发
     */
    protected void dispatcherViewClick(View v)
    {
        // Matches by view id. Cancel runs handleBackButton, complete runs handleCompleteButton,
        // and any other view is ignored.
        if (this.equalViewIds(v, getCancelButton()))
        {
            handleBackButton();
        }
        else if (this.equalViewIds(v, getCompleteButton()))
        {
            handleCompleteButton();
        }
    }
    @Override
    protected void loadView(ViewGroup view)
    {
        super.loadView(view);

        // Calling every getter here finds and configures all views once the base has loaded the
        // root. The bar comes last and picks up the grid settings as they stand at this point.
        getImageView();
        getStickerView();
        getCutRegionView();
        getCancelButton();
        getCompleteButton();
        getStickerBarView();
    }

    @Override
    protected void viewDidLoad(ViewGroup view)
    {
        super.viewDidLoad(view);

        loadImageWithThread();

        // A sticker given through setChooseStickerData before the view loads is placed at once,
        // and its group is shown in the bar.
        if(chooseStickerData != null)
        {
            appendStickerItem(chooseStickerData);
            showStickerGroupStickers(chooseStickerData);
        }
    }


    // 记录选择的贴纸数据
    private StickerData chooseStickerData;

    /**
     * 设置选择的贴纸
     */
    public void setChooseStickerData(StickerData data)
    {
        this.chooseStickerData = data;
    }

    /**
     * 显示贴纸信息
     */
    public void showStickerGroupStickers(StickerData data)
    {
        StickerGroup group = findStickerGroup(data);

        // A null mode list means the bar has no group yet, so it gets this sticker's group.
        // Otherwise the bar is reloaded only when the sticker differs from the previous choice and
        // belongs to another group. For example, a previous group 3 with a new sticker from group
        // 3 keeps the bar, while a new sticker from group 5 reloads it.
        if(getStickerBarView().getTableView().getModeList() == null)
        {
            // 第一次
            getStickerBarView().setStickerGroup(group);
        }
        else
        {
            // 不是第一次
            if(this.chooseStickerData != data )
            {
                if(this.chooseStickerData.groupId != data.groupId)
                {
                    getStickerBarView().setStickerGroup(group);
                }
            }

        }

        // A null group leaves the label unchanged.
        if(group != null)
        {
            // Looks up the group's localized name as a string resource and falls back to
            // group.name when the lookup returns null.
            String name = TuSdkContext.getString(group.getNameOfLanguage());

            getGroupNameTextView().setText(name == null? group.name: name);
        }
    }

    /**
     * 查找StickerGroup
     */
    private StickerGroup findStickerGroup(StickerData data)
    {
        // Searches only the category named by the sticker's categoryId and returns null when no
        // group there has a matching id.
        StickerCategory category = StickerLocalPackage.shared().getCategory(data.categoryId);

        for (int i = 0; i < category.datas.size(); i++)
        {
            StickerGroup group = category.datas.get(i);

            if(group.groupId == data.groupId)
            {
                return group;
            }
        }
        return null;
    }
    /**
     * 异步加载图片, 加载完毕后回调
     */
    @Override
    protected void asyncLoadImageCompleted(Bitmap bitmap)
    {
        super.asyncLoadImageCompleted(bitmap);

        if(bitmap != null)
        {
            setImageRegionMask(bitmap);
        }
    }

    protected void setImageRegionMask(Bitmap bitmap)
    {
        if(bitmap != null)
        {
            // 设置预览图片
            if (getImageView() != null) getImageView().setImageBitmap(bitmap);

            // 设置裁剪比例
            if (getCutRegionView() != null)
            {
                // The cut region takes the bitmap's aspect ratio so that the region matches the
                // preview image.
                getCutRegionView().setRegionRatio(TuSdkSize.create(bitmap).getRatioFloat());
            }
        }
    }

    /**
     * 点击列表按钮, 弹出贴纸选择界面
     */
    protected void handleListButton()
    {
        // A new choose fragment is built for each press. Its selection comes back through
        // onTuStickerChooseFragmentSelected.
        TuStickerChooseFragment stickerChooseFragment = new TuStickerChooseFragment();
        stickerChooseFragment.setDelegate(this);

        this.presentModalNavigationActivity(stickerChooseFragment, true);
    }

    @Override
    public void onTuStickerChooseFragmentSelected(TuStickerChooseFragment fragment, StickerData data) {
        // The sticker is placed first. showStickerGroupStickers then compares it with the previous
        // choice, and only afterwards is the new choice recorded, so this order decides whether
        // the bar reloads. The modal screen is closed last.
        appendStickerItem(data);

        showStickerGroupStickers(data);

        this.chooseStickerData = data;

        if(fragment != null)
        {
            // 关闭当前容器控制器
            fragment.dismissActivityWithAnim();
        }
    }

    /**
     * 点击在线按钮, 弹出在线贴纸选择界面
     */
    protected void handleOnlineButton()
    {
        // A new online fragment is built for each press. Its selection comes back through
        // onTuStickerOnlineFragmentSelected.
        TuStickerOnlineFragment stickerOnlineFragment = new TuStickerOnlineFragment();
        stickerOnlineFragment.setDelegate(this);

        // 以模态方式弹出组件容器
        this.presentModalNavigationActivity(stickerOnlineFragment, true);
    }

    @Override
    public void onTuStickerOnlineFragmentSelected(TuStickerOnlineFragment fragment, StickerData data)
    {
        // Same steps and order as the choose-screen callback: place the sticker, update the bar
        // against the previous choice, record the new choice, then close the screen.
        appendStickerItem(data);
        showStickerGroupStickers(data);
        this.chooseStickerData = data;

        if(fragment != null)
        {
            // 关闭当前容器控制器
            fragment.dismissActivityWithAnim();
        }
    }

    @Override
    public void onStickerBarViewSelected(StickerBarView view, StickerData data)
    {
        // A pick from the bar only places the sticker. It leaves chooseStickerData, the bar's
        // group and the group name unchanged.
        appendStickerItem(data);
    }

    /**
     * The bar's choose-sticker button opens the modal sticker choose screen.
     */
    @Override
    public void onStickerBarViewChooseStickerItemSelected(StickerBarView view)
    {
        // 点击贴纸列表按钮事件
        handleListButton();
    }

    /**
     * 贴纸编辑委托
     */
    public interface TuEditStickerFragmentDelegate extends TuSdkComponentErrorListener
    {
        /**
         * 用户编辑贴纸完成时触发
         *
         * @param fragment 当前操作控制器
         * @param result   组件处理完成后的数据
         */
        void onTuEditStickerFragmentEdited(TuEditStickerFragment fragment, TuSdkResult result);

        /**
         * 组件执行完毕后异步执行线程方法 注意：该方法为异步执行（非UI线程）
         *
         * @param fragment 当前操作控制器
         * @param result   组件处理完成后的数据
         * @return 异步处理结果
         */
        boolean onTuEditStickerFragmentEditedAsync(TuEditStickerFragment fragment, TuSdkResult result);
    }

}
