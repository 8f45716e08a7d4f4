/*
 * Hosts a multi-image editor. The screen has a swipeable preview pager of draft images, a
 * horizontal strip of 30dp thumbnails, bottom buttons for each enabled edit module, and undo,
 * redo, auto-adjust, cancel and done controls. Swiping the pager and tapping a thumbnail both go
 * through changeDraftImageByIndex, which moves the highlight, records the processing index and
 * draft in the base class, and refreshes step button states. Edit actions, image appends and
 * results are forwarded to the delegate. When results arrive, the EXIF data read in
 * setDraftImageList is written back into the output files before the delegate is called. View
 * getters look up their views lazily and cache them, so they only work once the fragment's layout
 * has been inflated.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.exif.ExifInterface;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.image.ExifHelper;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.core.view.TuSdkImageView;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.geev2.impl.components.widget.view.TuViewPager;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.modules.components.edit.TuDraftImageWrap;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.lasque.tusdk.modules.components.edit.TuEditMultiplePlaygroundFragmentBase;

/**
 * 美图组件 - 容器视图
 * 
 * @see TuEditMultipleFragmentDelegate
 */
public class TuEditMultipleFragment extends TuEditMultiplePlaygroundFragmentBase
{
	/**
	 * 获取美颜处理视图布局
	 * 
	 * @return
	 */
	public static int getLayoutId()
	{
		// Default root layout, applied by onCreateView only when no other root layout id was set.
		return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_edit_multiple_fragment");
	}

	public TuEditMultipleFragment()
	{
		// 编辑头操作历史大小
		setLimitHistoryCount(5);
	}

	/** 允许追加静态图片操作 (默认: true) */
	private boolean enableAppendImage = true;

	/**
	 * 允许追加静态图片操作
	 * 
	 * @return enableAppendImage 是否允许追加静态图片操作
	 */
	public Boolean isEnableAppendImage()
	{
		return enableAppendImage;
	}

	/**
	 * 允许追加静态图片操作
	 * 
	 * @param enableAppendImage
	 *            是否允许追加静态图片操作
	 */
	public void setEnableAppendImage(Boolean enableAppendImage)
	{
		// The parameter is a boxed Boolean assigned to a primitive field, so passing null throws
		// NullPointerException on unboxing.
		this.enableAppendImage = enableAppendImage;
	}

	/** 允许未经编辑直接保存图片 (默认: true) */
	private boolean enableSaveWhenNoChange = true;

	/**
	 * 允许未经编辑直接保存图片
	 * 
	 * @return 允许未经编辑直接保存图片
	 */
	public Boolean isEnableSaveWhenNoChange()
	{
		return enableSaveWhenNoChange;
	}

	/**
	 * 允许未经编辑直接保存图片
	 * 
	 * @param enableSaveWhenNoChange
	 *            允许未经编辑直接保存图片
	 */
	public void setEnableSaveWhenNoChange(Boolean enableSaveWhenNoChange)
	{
		this.enableSaveWhenNoChange = enableSaveWhenNoChange;
	}

	/** 最大编辑图片数量 (默认: 9, 范围: 1 - 10) */
	private int maxEditImageCount = 9;

	/**
	 * 最大编辑图片数量 (默认: 9, 范围: 1 - 10)
	 * 
	 * @return the maxEditImageCount
	 */
	public int getMaxEditImageCount()
	{
		return maxEditImageCount;
	}

	/**
	 * 最大编辑图片数量 (默认: 9, 范围: 1 - 10)
	 * 
	 * @param maxEditImageCount
	 *            the maxEditImageCount to set
	 */
	public void setMaxEditImageCount(int maxEditImageCount)
	{
		// Clamps the count into 1..10, for example 0 becomes 1, 15 becomes 10 and 5 stays 5.
		// handleAddDraftImage compares this limit with the current draft count.
		this.maxEditImageCount = Math.max(1, Math.min(10, maxEditImageCount));
	}

	/** 美颜处理 组件代理 */
	private TuEditMultipleFragmentDelegate delegate;

	/**
	 * 美颜处理 组件代理
	 * 
	 * @return the delegate
	 */
	public TuEditMultipleFragmentDelegate getDelegate()
	{
		return delegate;
	}

	/**
	 * 美颜处理 组件代理
	 * 
	 * @param delegate
	 *            the delegate to set
	 */
	public void setDelegate(TuEditMultipleFragmentDelegate delegate)
	{
		this.delegate = delegate;
		// The delegate interface extends TuSdkComponentErrorListener, so the same object is also
		// registered to receive component errors.
		setErrorListener(delegate);
	}

	/** 页面代理 */
	private TuEditMultipleFragmentActivityDelegate activityDelegate;

	/**
	 * 设置页面代理
	 * 
	 * @param delegste
	 *            页面代理
	 */
	public void setActivityDelegate(TuEditMultipleFragmentActivityDelegate delegste)
	{
		// Notified both by the cancel button and by onBackPressed.
		activityDelegate = delegste;
	}

	/** 图片预览Cell Layout ID */
	private int cellLayoutId;

	/**
	 * 获取图片预览Cell Layout ID
	 * 
	 * @return the cellLayoutId
	 */
	public int getPageCellLayoutId()
	{
		// A value of zero or below means unset, so calling setCellLayoutId(0) brings back the
		// default preview cell layout on the next call.
		if (cellLayoutId <= 0)
			cellLayoutId = TuSdkContext
					.getLayoutResId("tusdk_geev2_impl_component_album_multiple_preview_item_view");
		return cellLayoutId;
	}

	/**
	 * 设置图片预览Cell Layout ID
	 * 
	 * @param cellLayoutId
	 *            the cellLayoutId to set
	 */
	public void setCellLayoutId(int cellLayoutId)
	{
		this.cellLayoutId = cellLayoutId;
	}

	/** 允许左右滑动切换 */
	private boolean enableSlidePage = true;

	/**
	 * @return the enableSlidePage
	 */
	public boolean isEnableSlidePage()
	{
		return enableSlidePage;
	}

	/**
	 * @param enableSlidePage
	 *            the enableSlidePage to set
	 */
	public void setEnableSlidePage(boolean enableSlidePage)
	{
		this.enableSlidePage = enableSlidePage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// 初始化默认布局
		if (getRootViewLayoutId() == 0)
		{
			// A layout id set by the caller before view creation takes precedence over the
			// default.
			setRootViewLayoutId(getLayoutId());
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		hubDismissRightNow();
	}

	private List<ExifInterface> exifInterfaces;

	@Override
	public void setDraftImageList(List<TuDraftImageWrap> list)
	{
		super.setDraftImageList(list);
		// The list is rebuilt on every call and holds one entry per draft, in draft order.
		// notifyProcessing and appendDraftImages depend on this index alignment. A null list
		// leaves it empty, so no EXIF data is written later.
		exifInterfaces = new ArrayList<ExifInterface>();
		if (list == null) return;

		for (TuDraftImageWrap item : list)
		{
			exifInterfaces.add(ExifHelper.getExifInterface(item.getImageSqlInfo().path));
		}
	}

	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		if (delegate == null) return;
		// Result images are matched to EXIF entries in draft order, passing over drafts that are
		// not saved. Drafts with no EXIF tags are skipped.
		int exifIndex = 0;
		for (int i = 0; i < result.images.size(); i++)
		{
			// Worked example: drafts A (changed), B (unchanged, with save-when-no-change off) and
			// C (changed) produce result images [a, c]. For i=0, A passes, EXIF 0 goes to a, and
			// exifIndex becomes 1. For i=1, B fails prepareSaveDraftImage, so exifIndex moves to
			// 2, and C's EXIF goes to c.
			while (exifIndex < getDraftImageList().size() && !prepareSaveDraftImage(getDraftImageList().get(exifIndex)))
				exifIndex++;
			// If there are more result images than EXIF entries, the remaining images are left
			// untouched.
			if (exifIndex >= exifInterfaces.size()) break;
			ExifInterface exif = exifInterfaces.get(exifIndex++);
			// exifIndex has already advanced at this point, so skipping an empty entry does not
			// shift the pairing for the images after it.
			if (exif.getAllTags() == null) continue;
			ExifHelper.writeExifInterface(exif, result.images.get(i).path);
		}
		delegate.onTuEditMultipleFragmentEdited(this, result);
		// The result is destroyed as soon as the synchronous callback returns, so the delegate
		// must finish using it inside onTuEditMultipleFragmentEdited.
		result.destroy();
	}

	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// Without a delegate this returns false.
		return (delegate == null) ? false : delegate.onTuEditMultipleFragmentEditedAsync(this, result);
	}

	// =========================================================================
	// Settings
	// =========================================================================
	/** 裁切比例类型 */
	private int ratioType;

	/**
	 * @return the ratioType
	 */
	public int getRatioType()
	{
		return ratioType;
	}

	/**
	 * @param ratioType
	 *            the ratioType to set
	 */
	public final void setRatioType(int ratioType)
	{
		this.ratioType = ratioType;
	}

	/** 默认比例类型列表 */
	private int[] ratioTypeList;

	/**
	 * 默认比例类型列表
	 * 
	 * @return the ratioTypeList
	 */
	public final int[] getRatioTypeList()
	{
		return ratioTypeList;
	}

	/**
	 * 默认比例类型列表
	 * 
	 * @param ratioTypeList
	 *            the ratioTypeList to set
	 */
	public final void setRatioTypeList(int[] ratioTypeList)
	{
		this.ratioTypeList = ratioTypeList;
	}

	@Override
	public final int[] getRatioTypes()
	{
		int[] types = this.getRatioTypeList();
		// Fallback chain: a non-empty explicit list is filtered through validRatioTypes; otherwise
		// the types come from the single ratioType value. If either step yields nothing, every
		// type in RatioType.ratioTypes is used.
		if (types != null && types.length > 0) types = RatioType.validRatioTypes(types);
		else types = RatioType.getRatioTypesByValue(this.getRatioType());
		if (types == null || types.length <= 0) types = RatioType.ratioTypes;
		return types;
	}

	// =========================================================================
	// Layouts
	// =========================================================================
	/** 图片预览视图 */
	private TuViewPager viewPager;

	/**
	 * 图片预览视图
	 * 
	 * @return the viewPager
	 */
	public TuViewPager getViewPager()
	{
		if (viewPager == null)
		{
			// Slide enablement is read only here, at first creation. Calling setEnableSlidePage
			// after loadView does not change the pager that already exists.
			viewPager = (TuViewPager) this.getViewById("lsq_viewPager");
			viewPager.setEnableScroll(isEnableSlidePage());
			viewPager.setAdapter(getDraftViewPagerAdapter());
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					CrashTrail.getInstance().onPageSelectedEnter(position, TuEditMultipleFragment.class);
					// A swipe has already moved the pager, so scroll is false. The index guard in
					// changeDraftImageByIndex stops the loop when the selection came from
					// setCurrentItem.
					changeDraftImageByIndex(position, false);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
			});
		}
		return viewPager;
	}

	/** 图片预览及浏览适配器 */
	private DraftViewPagerAdapter draftViewPagerAdapter;

	/**
	 * 图片预览及浏览适配器
	 * 
	 * @return the draftViewPagerAdapter
	 */
	public DraftViewPagerAdapter getDraftViewPagerAdapter()
	{
		if (draftViewPagerAdapter == null)
		{
			draftViewPagerAdapter = new DraftViewPagerAdapter();
		}
		return draftViewPagerAdapter;
	}

	/** 步骤提示条 */
	private LinearLayout stepWrap;

	/**
	 * 步骤提示条
	 * 
	 * @return the stepWrap
	 */
	public LinearLayout getStepwrap()
	{
		if (stepWrap == null)
		{
			stepWrap = (LinearLayout) this.getViewById("lsq_stepwrap");
		}
		return stepWrap;
	}

	/** 上一步按钮 */
	private TuSdkImageView stepPrevButton;

	/**
	 * 上一步按钮
	 * 
	 * @return the stepPrevButton
	 */
	public TuSdkImageView getStepPrevButton()
	{
		if (stepPrevButton == null)
		{
			stepPrevButton = (TuSdkImageView) this.getViewById("lsq_step_prev");
			// The shared click listener is attached once, on the first successful lookup. loadView
			// calls each button getter so that listeners are in place before any click.
			if (stepPrevButton != null) stepPrevButton.setOnClickListener(mButtonClickListener);
		}
		return stepPrevButton;
	}

	/** 关闭按钮 */
	private TuSdkImageButton cancelButton;

	/**
	 * 关闭按钮
	 * 
	 * @return the cancelButton
	 */
	public TuSdkImageButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = (TuSdkImageButton) this.getViewById("lsq_cancelButton");
			if (cancelButton != null) cancelButton.setOnClickListener(mButtonClickListener);
		}
		return cancelButton;
	}

	/** 完成按钮 */
	private TuSdkTextButton doneButton;

	/**
	 * 完成按钮
	 * 
	 * @return the doneButton
	 */
	public TuSdkTextButton getDoneButton()
	{
		if (doneButton == null)
		{
			doneButton = (TuSdkTextButton) this.getViewById("lsq_doneButton");
			if (doneButton != null) doneButton.setOnClickListener(mButtonClickListener);
		}
		return doneButton;
	}

	/** 下一步按钮 */
	private TuSdkImageView stepNextButton;

	/**
	 * 下一步按钮
	 * 
	 * @return the stepNextButton
	 */
	public TuSdkImageView getStepNextButton()
	{
		if (stepNextButton == null)
		{
			stepNextButton = (TuSdkImageView) this.getViewById("lsq_step_next");
			if (stepNextButton != null) stepNextButton.setOnClickListener(mButtonClickListener);
		}
		return stepNextButton;
	}

	/** 一键美化按钮 */
	private TuSdkImageView autoAdjustButton;

	/**
	 * 一键美化按钮
	 * 
	 * @return the autoAdjustButton
	 */
	public TuSdkImageView getAutoAdjustButton()
	{
		if (autoAdjustButton == null)
		{
			autoAdjustButton = (TuSdkImageView) this.getViewById("lsq_auto_adjust");
			if (autoAdjustButton != null) autoAdjustButton.setOnClickListener(mButtonClickListener);
		}
		return autoAdjustButton;
	}

	/** 操作WrapView */
	private LinearLayout actionsWrap;

	/**
	 * 操作WrapView
	 * 
	 * @return the actionsWrap
	 */
	public LinearLayout getActionsWrap()
	{
		if (actionsWrap == null)
		{
			actionsWrap = (LinearLayout) this.getViewById("lsq_actions_wrapview");
		}
		if (actionsWrap == null)
		{
			actionsWrap = (LinearLayout) this.getViewById("lsq_actions_wrapview");
		}
		return actionsWrap;
	}

	/** 图片操作WrapView */
	private LinearLayout imagesWrap;

	/**
	 * 图片操作WrapView
	 * 
	 * @return the imagesWrap
	 */
	public LinearLayout getImagesWrap()
	{
		if (imagesWrap == null)
		{
			imagesWrap = (LinearLayout) this.getViewById("lsq_images_wrapView");
		}
		return imagesWrap;
	}

	/** 当前处理的图片视图 */
	private View currentPageView;

	/**
	 * 视图切换点击监听器
	 */
	protected View.OnClickListener mDraftImageClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			// The tag is the draft index, set in buildDraftImageButtons or appendDraftImages.
			int currentIndex = (Integer) v.getTag();
			changeDraftImageByIndex(currentIndex, true);
		}
	};

	/**
	 * 追加图片按钮点击事件监听器
	 */
	protected View.OnClickListener mAppendDraftImageClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			handleAddDraftImage();
		}
	};

	/** 按钮点击事件监听器 */
	protected View.OnClickListener mButtonClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			dispatcherViewClick(v);
		}
	};

	/**
	 * 事件分发处理
	 * 
	 * @param view
	 */
	protected void dispatcherViewClick(View view)
	{
		// Order matters: the step and auto-adjust buttons are matched by id first, then any view
		// tagged with a TuEditActionType goes to handleAction. Cancel and done are checked only
		// after that, so they must not carry an action-type tag.
		if (equalViewIds(view, this.getStepPrevButton()))
		{
			handleStepPrevButton(this.getCurrentImageView(), null);
		}
		else if (equalViewIds(view, this.getStepNextButton()))
		{
			handleStepNextButton(this.getCurrentImageView(), null);
		}
		else if (equalViewIds(view, this.getAutoAdjustButton()))
		{
			handleAutoAdjust();
		}
		else if (view.getTag() != null && view.getTag() instanceof TuEditActionType)
		{
			this.handleAction((TuEditActionType) view.getTag());
		}
		else if (equalViewIds(view, this.getCancelButton()))
		{
			// The base navigator cancel runs first, then the hosting page is asked to handle back
			// navigation.
			this.navigatorBarCancelAction(null);
			if (this.activityDelegate != null) this.activityDelegate.onActivityBackPress();
		}
		else if (equalViewIds(view, this.getDoneButton()))
		{
			this.handleCompleteButton();
		}
	}

	/**
	 * 回退事件 (true:拦截此事件,不继续执行 | false:继续马上此事件)
	 * 
	 * @return 拦截此事件
	 */
	@Override
	public boolean onBackPressed()
	{
		// The page delegate is told about the back press whether or not the base class then
		// intercepts it.
		if (this.activityDelegate != null) this.activityDelegate.onActivityBackPress();

		return super.onBackPressed();
	}

	// =========================================================================
	// Process
	// =========================================================================
	@Override
	protected boolean prepareSave(int stepCount, int changeCount)
	{
		// Example: with changeCount 0 and save-when-no-change off, this returns false. With any
		// change, it returns true regardless of the flag.
		return changeCount > 0 || isEnableSaveWhenNoChange();
	}

	@Override
	protected boolean prepareSaveDraftImage(TuDraftImageWrap draftImageWrap)
	{
		// A null draft is never saved. A changed draft is always saved. An unchanged draft with
		// image info is saved only when save-when-no-change is on, and an unchanged draft without
		// image info is saved.
		boolean canSave = (draftImageWrap == null) ? false : true;
		if (canSave && !draftImageWrap.isChanged() && draftImageWrap.getImageSqlInfo() != null)
		{
			canSave = isEnableSaveWhenNoChange();
		}
		return canSave;
	}

	/**
	 * 异步执行处理完成后任务
	 * 
	 * @param result
	 *            返回结果
	 */
	@Override
	protected void asyncEditWithResult(TuSdkResult result)
	{
		asyncProcessingIfNeedSave(result);
	}

	@Override
	public void appendHistory(File file)
	{
		super.appendHistory(file);
		// After the base class records the new history file, the current preview reloads the
		// processing draft, so the edit shows up on screen.
		this.asyncLoadImage(getCurrentImageView(), this.getProcessingDraftImageWrap(), false, null);
	}

	// =========================================================================
	// Override methods
	// =========================================================================
	/**
	 * 布局加载
	 * 
	 * @param mainView
	 *            Fragment主布局
	 */
	@Override
	protected void loadView(ViewGroup mainView)
	{
		super.loadView(mainView);
		// 步骤提示条
		showView(this.getStepwrap(), !this.isDisableStepsSave());

		// 视图加载
		this.getStepPrevButton();
		// These calls force the view lookups and listener attachment. refreshStepStates, below,
		// dereferences the step and auto-adjust buttons.
		this.getStepNextButton();
		this.getAutoAdjustButton();
		this.getCancelButton();
		this.getDoneButton();
		this.getViewPager();
		buildActionButtons();

		refreshStepStates();
	}

	/**
	 * 视图加载完成
	 * 
	 * @param mainView
	 *            主视图
	 */
	@Override
	protected void viewDidLoad(ViewGroup mainView)
	{
		super.viewDidLoad(mainView);
		// Thumbnails are added before the append button, so strip child i is draft i.
		// changeDraftImageByIndex depends on that when it calls getChildAt.
		buildDraftImageButtons();
		buildAppendDraftImageButton();
		// Without permission, the first image is selected later, in onPermissionGrantedResult,
		// once access is granted.
		if (hasRequiredPermission())
		{
			changeDraftImageByIndex(0, true);
		}
		else
		{
			requestRequiredPermissions();
		}
	}

	/**
	 * 获取编辑项类型列表
	 * 
	 * @return the editActionTypes
	 */
	private List<TuEditActionType> getEditActionTypes()
	{
		List<TuEditActionType> list = new ArrayList<TuEditActionType>();
		list.add(TuEditActionType.TypeEdit);
		list.add(TuEditActionType.TypeSticker);
		list.add(TuEditActionType.TypeFilter);
		list.add(TuEditActionType.TypeSkin);
		list.add(TuEditActionType.TypeAdjust);
		// Smudge is offered only when the SDK validation enables it.
		if (SdkValid.shared.smudgeEnabled()) list.add(TuEditActionType.TypeSmudge);
		return list;
	}

	/**
	 * 开放编辑项Module
	 * 
	 * @return
	 */
	@Override
	public List<TuEditActionType> getModules()
	{
		List<TuEditActionType> types = super.getModules();

		List<TuEditActionType> list = getEditActionTypes();

		// retainAll keeps this method's fixed order and drops types the base class does not offer.
		// For example, a base list of [Filter, Edit] yields [Edit, Filter].
		list.retainAll(types);

		return list;
	}

	/**
	 *  按钮标准宽度
	 * 
	 * @return
	 */
	protected int actionButtonWidth()
	{
		int fullWidth = TuSdkContext.getDisplaySize().width;
		int min_width = (int) (80.0f * TuSdkContext.context().getResources().getDisplayMetrics().density);
		// Each button is at least 80dp wide. Example: a 1080px display at density 3 with 5 modules
		// gives max(216, 240) = 240px, so the row can be wider than the screen.
		return Math.max(fullWidth / this.getModules().size(), min_width);
	}

	/**
	 * 构建操作按钮
	 */
	private void buildActionButtons()
	{
		LinearLayout actionWrap = this.getActionsWrap();
		if (actionWrap == null) return;
		actionWrap.removeAllViews();

		// cellIndex counts only the buttons actually built, so skipped types leave no gap in the
		// numbering.
		int cellIndex = 0;
		for (TuEditActionType actionType : getModules())
		{
			View view = buildActionButton(actionType, cellIndex);
			if (view == null) continue;

			cellIndex += 1;
			// This tag is what dispatcherViewClick uses to route the click to handleAction.
			view.setTag(actionType);
			view.setOnClickListener(mButtonClickListener);
			actionWrap.addView(view);
		}
	}

	/**
	 * 构建编辑项按钮
	 * 
	 * @param entryType
	 *            编辑项类型
	 * @return 编辑项按钮
	 */
	protected View buildActionButton(TuEditActionType entryType, int cellIndex)
	{
		// A null type, or a type without a case below, returns null and is skipped by
		// buildActionButtons.
		if (entryType == null) return null;

		String title = null;
		String icon = null;

		switch (entryType)
		{
			case TypeEdit:
				title = "lsq_edit_multiple_title";
				icon = "lsq_geev2_style_default_edit_icon_edit";
				break;
			case TypeFilter:
				title = "lsq_edit_entry_filter";
				icon = "lsq_geev2_style_default_edit_icon_filter";
				break;
			case TypeSticker:
				title = "lsq_edit_entry_sticker";
				icon = "lsq_geev2_style_default_edit_icon_sticker";
				break;
			case TypeSkin:
				title = "lsq_edit_skin_title";
				icon = "lsq_geev2_style_default_edit_icon_skin";
				break;
			case TypeAdjust:
				title = "lsq_filter_set_adjustment";
				icon = "lsq_geev2_style_default_edit_icon_adjustment";
				break;
			case TypeSmudge:
				title = "lsq_edit_entry_smudge";
				icon = "lsq_geev2_style_default_edit_icon_smudge";
				break;
			default:
				return null;
		}

		// title and icon are resource names, which createActionButton resolves through
		// TuSdkContext.
		return createActionButton(title, icon, cellIndex);
	}

	/**
	 * 创建操作按钮
	 *
	 * @param title
	 * @param icon
	 * @param cellIndex
	 * @return
	 */
	private TuSdkTextButton createActionButton(String title, String icon, int cellIndex)
	{
		TuSdkTextButton btn = new TuSdkTextButton(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(actionButtonWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(lp);
		btn.setCompoundDrawablePadding(TuSdkContext.getDimenSize("lsq_btn_drable_text_padding"));
		btn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		btn.setTextColor(TuSdkContext.getColor("lsq_text_bottombar_color"));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		btn.setText(TuSdkContext.getString(title));
		// The icon is placed above the centered 12sp label.
		btn.setCompoundDrawables(null, TuSdkContext.getDrawable(icon), null, null);
		return btn;
	}

	/**
	 * 图片缩略图尺寸
	 * 
	 * @return
	 */
	private TuSdkSize getDraftThumbSize()
	{
		// Shared by thumbnail layout and background decoding, so decoded bitmaps match the 30dp
		// button size.
		int thumbSize = TuSdkContext.dip2px(30);
		return TuSdkSize.create(thumbSize, thumbSize);
	}

	/**
	 * 构建单个图片消息视图
	 * 
	 * @param draftImage
	 *            图片任务包装类
	 * @return buildDraftImageView 图片任务视图
	 */
	protected TuSdkImageButton buildDraftImageView(TuDraftImageWrap draftImage)
	{
		TuSdkImageButton imageView = new TuSdkImageButton(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setOnClickListener(mDraftImageClickListener);

		TuSdkSize thumbSize = getDraftThumbSize();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize.width, thumbSize.height);
		// These margins match those of the append button, so every item in the strip lines up.
		lp.leftMargin = TuSdkContext.dip2px(19);
		lp.topMargin = TuSdkContext.dip2px(6);
		lp.bottomMargin = TuSdkContext.dip2px(6);
		imageView.setLayoutParams(lp);

		// 加载缩略图
		imageView.setImageDrawable(TuSdkContext.getDrawable("lsq_style_default_album_cover_empty"));
		// The empty-cover placeholder stays visible until the background task has decoded the real
		// thumbnail.
		new DraftImageAsyncLoadTask().execute(new Pair<TuSdkImageButton, TuDraftImageWrap>(imageView, draftImage));

		return imageView;
	}

	/**
	 * 构建图片消息按钮
	 */
	protected void buildDraftImageButtons()
	{
		if (this.getDraftImageList() == null) return;

		for (int i = 0; i < this.getDraftImageList().size(); i++)
		{
			TuSdkImageButton imageView = buildDraftImageView(this.getDraftImageList().get(i));
			// Each thumbnail's index is stored as its tag for mDraftImageClickListener.
			imageView.setTag(i);
			this.getImagesWrap().addView(imageView);
		}
	}

	/**
	 * 构建追加图片按钮
	 */
	protected void buildAppendDraftImageButton()
	{
		// When appending is off, the strip holds only draft thumbnails.
		if (!this.isEnableAppendImage()) return;

		TuSdkTextButton btn = new TuSdkTextButton(getContext());
		btn.setOnClickListener(mAppendDraftImageClickListener);
		Drawable addDrawable = TuSdkContext.getDrawable("lsq_geev2_style_default_btn_add_normal");
		// The blue color filter uses PorterDuff SRC_OUT mode on the add icon.
		addDrawable.setColorFilter(TuSdkContext.getColor("lsq_color_blue"), PorterDuff.Mode.SRC_OUT);
		btn.setCompoundDrawables(null, addDrawable, null, null);

		int thumbSize = TuSdkContext.dip2px(30);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
		lp.leftMargin = TuSdkContext.dip2px(19);
		lp.topMargin = TuSdkContext.dip2px(6);
		lp.bottomMargin = TuSdkContext.dip2px(6);
		btn.setLayoutParams(lp);

		this.getImagesWrap().addView(btn);
	}

	/**
	 * 异步加载单个图片消息视图 任务
	 */
	private class DraftImageAsyncLoadTask extends
			AsyncTask<Pair<TuSdkImageButton, TuDraftImageWrap>, Void, Pair<TuSdkImageButton, Bitmap>>
	{
		@Override
		protected Pair<TuSdkImageButton, Bitmap> doInBackground(Pair<TuSdkImageButton, TuDraftImageWrap>... p)
		{
			// Only the first pair is read, since each execute call passes exactly one pair.
			Pair<TuSdkImageButton, TuDraftImageWrap> pair = p[0];
			TuSdkSize size = getDraftThumbSize();
			// Thumbnail decoding runs off the UI thread, in doInBackground.
			Bitmap image = pair.second.getThumbImage(size.width, size.height);
			return new Pair<TuSdkImageButton, Bitmap>(pair.first, image);
		}

		@Override
		protected void onPostExecute(Pair<TuSdkImageButton, Bitmap> result)
		{
			// onPostExecute runs on the UI thread, so touching the button here is allowed. A null
			// bitmap clears the placeholder.
			result.first.setImageBitmap(result.second);
		}
	}

	/**
	 * 权限请求结果回调
	 * 
	 * @param granted
	 *            是否已授权
	 */
	@Override
	protected void onPermissionGrantedResult(boolean granted)
	{
		// A grant makes the same first-image selection as viewDidLoad. A denial shows an alert
		// with close and settings buttons, handled by permissionAlertDelegate.
		if (granted)
		{
			changeDraftImageByIndex(0, true);
		}
		else
		{
			String alertMessage = TuSdkContext.getString("lsq_edit_no_access", ContextUtils.getAppName(getContext()));
			TuSdkViewHelper.alert(permissionAlertDelegate, getContext(),
					TuSdkContext.getString("lsq_edit_alert_title"), alertMessage,
					TuSdkContext.getString("lsq_button_close"), TuSdkContext.getString("lsq_button_setting"));
		}
	}

	/**
	 * 编辑项操作
	 * 
	 * @param entryType
	 *            编辑项类型
	 */
	protected void handleAction(TuEditActionType entryType)
	{
		// Without a delegate, action buttons do nothing.
		if (delegate == null) return;

		delegate.onTuEditMultipleFragmentAction(this, entryType);
	}

	/**
	 * 添加多张图片显示
	 * 
	 * @param appendItems
	 */
	public void appendDraftImages(List<TuDraftImageWrap> appendItems)
	{
		// The insertion index is taken before the list grows. Example: with 3 drafts and 2
		// appended, the new thumbnails get tags 3 and 4 and child positions 3 and 4, which puts
		// them before the append button.
		int index = getDraftImageList().size();
		for (int i = 0; i < appendItems.size(); i++)
		{
			TuSdkImageButton imageView = buildDraftImageView(appendItems.get(i));
			imageView.setTag(index + i);
			this.getImagesWrap().addView(imageView, index + i);
			// EXIF entries are appended in the same order as the drafts, so the pairing in
			// notifyProcessing stays aligned.
			exifInterfaces.add(ExifHelper.getExifInterface(appendItems.get(i).getImageSqlInfo().path));
		}

		getDraftImageList().addAll(appendItems);
		// The adapter count reads the live draft list, so the pager has to be notified after
		// addAll.
		getViewPager().getAdapter().notifyDataSetChanged();
	}

	/**
	 * 根据索引切换图片
	 * 
	 * @param index
	 *            图片索引
	 * @param scroll
	 *            是否自动滚动
	 */
	public void changeDraftImageByIndex(int index, boolean scroll)
	{
		// 索引验证
		if (index == this.getProcessingDraftIndex() || this.getDraftImageList() == null
				|| this.getDraftImageList().size() == 0)
			return;

		// 切换图片列表高亮显示
		for (int i = 0; i < this.getDraftImageList().size(); i++)
		{
			// The early return above skips reselecting the current draft and an empty list. It
			// also ends the re-entry from onPageSelected after setCurrentItem below.
			TuSdkImageButton imageView = (TuSdkImageButton) this.getImagesWrap().getChildAt(i);

			if (imageView.getDrawable() != null)
			{
				imageView.getDrawable().clearColorFilter();
			}
			// The selected thumbnail loses its click listener, so it can't be reselected. Every
			// other thumbnail gets it back.
			imageView.setOnClickListener(i == index ? null : mDraftImageClickListener);
			if (i == index)
			{
				imageView.setColorFilter(TuSdkContext.getColor("lsq_geev2_draftimage_cover_color"),
						PorterDuff.Mode.SRC_OVER);
				// The strip's parent is cast to HorizontalScrollView and scrolled so the selected
				// thumbnail's left edge is in view.
				HorizontalScrollView scroll_view = (HorizontalScrollView) this.getImagesWrap().getParent();
				scroll_view.smoothScrollTo(imageView.getLeft(), 0);
			}
		}

		// The processing index must be set before setCurrentItem. Otherwise the onPageSelected
		// callback would not match the guard and would run the selection again.
		setProcessingDraftImageIndex(index);
		setProcessingDraftImageWrap(this.getDraftImageList().get(index));
		refreshStepStates();

		if (scroll) this.getViewPager().setCurrentItem(index, true);
	}

	/**
	 * 添加图片
	 */
	public void handleAddDraftImage()
	{
		// Example: with a maximum of 9 and 9 drafts, canAddCount is 0, so a toast is shown and the
		// delegate is not asked.
		int canAddCount = getMaxEditImageCount() - this.getDraftImageList().size();
		if (canAddCount <= 0)
		{
			TuSdkViewHelper.toast(this.getContext(),
					TuSdkContext.getString("lsq_edit_max_count_msg", getMaxEditImageCount()));
			return;
		}
		// The delegate is expected to provide the new images, for example through
		// appendDraftImages.
		if (this.delegate != null) this.delegate.onTuEditMultipleFragmentAppendImageAction(this);
	}

	@Override
	protected void onRefreshStepStates(int remainPrevCount, int remainNextCount)
	{
		// Undo and auto-adjust are exclusive. With remainPrevCount 1, undo is disabled and
		// auto-adjust is enabled. With 2, undo is enabled and auto-adjust is disabled.
		this.getStepPrevButton().setImageResource(
				TuSdkContext.getDrawableResId(remainPrevCount > 1 ? "lsq_geev2_style_default_edit_undo"
						: "lsq_geev2_style_default_edit_undo_disable"));
		this.getStepNextButton().setImageResource(
				TuSdkContext.getDrawableResId(remainNextCount > 0 ? "lsq_geev2_style_default_edit_redo"
						: "lsq_geev2_style_default_edit_redo_diable"));
		this.getAutoAdjustButton().setImageResource(
				TuSdkContext.getDrawableResId(remainPrevCount <= 1 ? "lsq_geev2_style_default_edit_auto_adjust"
						: "lsq_geev2_style_default_edit_auto_adjust_disable"));
		this.getStepPrevButton().setEnabled(remainPrevCount > 1);
		this.getStepNextButton().setEnabled(remainNextCount > 0);
		this.getAutoAdjustButton().setEnabled(remainPrevCount <= 1);
	}

	private ImageView getCurrentImageView()
	{
		// currentPageView is set only by setPrimaryItem, so this returns null until the pager has
		// chosen a primary page.
		return currentPageView == null ? null : (ImageView) currentPageView.findViewById(TuSdkContext
				.getIDResId("imageView"));

	}

	/**
	 * 横向图片浏览预览适配器
	 */
	class DraftViewPagerAdapter extends PagerAdapter
	{

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The page object is the inflated cell itself, so removing it detaches the whole page.
			container.removeView((View) object);
		}

		@Override
		public void destroyItem(View view, int position, Object object)
		{
			ImageView imageView = (ImageView) view.findViewById(TuSdkContext.getIDResId("imageView"));
			getDraftImageList().get(position).setImage(null);
			if (imageView != null) imageView.setImageBitmap(null);
		}

		@Override
		public int getCount()
		{
			// Tracks the draft list directly, with no copy.
			return getDraftImageList().size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// instantiateItem returns the view itself, so identity is the right check.
			return arg0 == arg1;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			// Records the visible page, which undo, redo and appendHistory use through
			// getCurrentImageView.
			currentPageView = (View) object;
		}

		/** 图片显示选项 */
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new SimpleBitmapDisplayer()).build();

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// A fresh cell is inflated for each page, from getPageCellLayoutId.
			final View mainView = View.inflate(getActivity(), getPageCellLayoutId(), null);
			container.addView(mainView);

			final ImageView imageView = (ImageView) mainView.findViewById(TuSdkContext.getIDResId("imageView"));
			RelativeLayout loadingView = (RelativeLayout) mainView.findViewById(TuSdkContext.getIDResId("loading_view"));
			// The loading view is stored as the image view's tag before asyncLoadImage receives
			// that image view.
			imageView.setTag(loadingView);
			imageView.setVisibility(View.VISIBLE);
			// The image is brought in front of its siblings inside the cell.
			imageView.getParent().bringChildToFront(imageView);
			loadingView.setVisibility(View.GONE);
			TuDraftImageWrap draftImageWrap = getDraftImageList().get(position);
			// The preview always loads the draft at this page's position.
			asyncLoadImage(imageView, draftImageWrap, false, null);
			return mainView;
		}
	}

	/**
	 * 美颜处理 组件代理
	 */
	public interface TuEditMultipleFragmentDelegate extends TuSdkComponentErrorListener
	{
		/**
		 * 组件完成回调
		 * 
		 * @param multipleFragment
		 *            多图编辑组件
		 * @param result
		 *            返回结果
		 */
		void onTuEditMultipleFragmentEdited(TuEditMultipleFragment multipleFragment, TuSdkResult result);

		/**
		 * 组件异步完成回调
		 * 
		 * @param multipleFragment
		 *            多图编辑组件
		 * @param result
		 *            处理结果
		 * @return
		 */
		boolean onTuEditMultipleFragmentEditedAsync(TuEditMultipleFragment multipleFragment, TuSdkResult result);

		/**
		 * 编辑项操作
		 * 
		 * @param multipleFragment
		 *            多图编辑视图组件
		 * @param entryType
		 *            编辑类型
		 */
		void onTuEditMultipleFragmentAction(TuEditMultipleFragment multipleFragment, TuEditActionType entryType);

		/**
		 * 添加图片操作
		 * 
		 * @param multipleFragment
		 *            多图编辑视图组件
		 */
		void onTuEditMultipleFragmentAppendImageAction(TuEditMultipleFragment multipleFragment);
	}

	/**
	 * 美颜处理 页面代理
	 */
	public interface TuEditMultipleFragmentActivityDelegate
	{
		/** 页面回退事件 */
		void onActivityBackPress();
	}

}
