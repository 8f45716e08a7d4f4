/*
 * Builds a camera capture screen as a fragment. It looks up its child views lazily from the layout
 * by resource name and sends every click through one dispatcher. Once camera permission is
 * granted, initCameraView loads the filter bar, resets zoom, loads the album poster, places the
 * flash picker, and sets up the swipe gesture and the aspect-ratio bar. Settings held in fields
 * are copied into the camera by configCamera. Camera state changes toggle the starting mask and
 * the flash button. A taken picture is processed on a worker thread, then handed to a preview
 * fragment or straight to the delegate. The ratio buttons, fling gestures and the region handler
 * all act on the same current ratio type.
 */
package org.lasque.tusdk.geev2.impl.components.camera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.RectHelper;
import org.lasque.tusdk.core.utils.ReflectUtils;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.anim.AnimHelper;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCamera;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraInterface;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.core.utils.sqllite.AlbumSqlInfo;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.core.view.TuSdkImageView;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.geev2.impl.components.filter.TuFilterOnlineFragment;
import org.lasque.tusdk.impl.view.widget.RegionDefaultHandler;
import org.lasque.tusdk.impl.view.widget.RegionHandler;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.modules.components.camera.TuCameraFragmentBase;
import org.lasque.tusdk.modules.components.camera.TuCameraPreviewFragmentBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBaseView;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;

/**
 * 相机 视图
 * 
 */
public class TuCameraFragment extends TuCameraFragmentBase
implements TuSdkFragmentActivity.TuSdkFragmentActivityEventListener
{
	/** 获取布局文件 */
    public static int getLayoutId() 
    { 
    	// Resolves the layout resource by its name at runtime; onCreateView uses it only when no
    	// other root layout id has been set.
    	return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_camera_fragment"); 
    }
    
    /**
     *  相机组件接口
     */
	public static interface TuCameraFragmentDelegate extends TuSdkComponentErrorListener {
    	
		/**
		 * 相册
		 * @param fragmentBase
		 */
    	public void onTuAlbumDemand(TuCameraFragment fragmentBase);
    	
    	/**
    	 *  通知开发者处理
    	 * 
    	 * @param result 相机拍摄结果
    	 */
    	public void onTuCameraFragmentCaptured(TuCameraFragment fragmentBase, TuSdkResult result);
    	
    	/**
    	 *  通知开发者异步处理
    	 *  
    	 *  使用此方法将不显示等待提示
    	 * 
    	 * @param result 相机拍摄结果
    	 */
    	public boolean onTuCameraFragmentCapturedAsync(TuCameraFragment fragmentBase, TuSdkResult result);
	}
	
    /** 组件代理 */
    public TuCameraFragmentDelegate getDelegate()
    {
    	// Returns the delegate field declared further down; it stays null until setDelegate is
    	// called, and every caller checks for null before using it.
    	return delegate;
    }
    public void setDelegate(TuCameraFragmentDelegate delegate)
    {
    	// Keeps the delegate for album and capture callbacks and also registers it as the error
    	// listener, so a single object receives both kinds of notification.
    	this.delegate = delegate;
    	this.setErrorListener(delegate);
    }
    
	
    /** 默认摄像头位置 */
    private CameraConfigs.CameraFacing postion = CameraConfigs.CameraFacing.Back;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container,
    		Bundle savedInstanceState)
    {
    	// A root layout id that is already non-zero, for example one set by a subclass or caller
    	// before the view is created, takes precedence over the default layout.
    	if (this.getRootViewLayoutId() == 0)
    	{
    		this.setRootViewLayoutId(getLayoutId());
    	}
    	
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
	/**
	 *  摄像头默认位置 (Back)
	 */
	@Override
	public CameraConfigs.CameraFacing getAvPostion() {
		// A null facing, for instance after setAvPostion(null), falls back to the back camera
		// here, so callers never receive null.
		if(this.postion == null)
		{
			this.postion = CameraConfigs.CameraFacing.Back;
		}
		return postion;
	}
	public void setAvPostion(CameraConfigs.CameraFacing _postion) {
		this.postion = _postion;
	}
    
    /** 输出尺寸 */
    private TuSdkSize outputSize;
    
    /**
     * 获取输出尺寸
     */
    public TuSdkSize getOutputSize() 
    {
		return outputSize;
	}
    /**
     * 设置输出尺寸
     */
    public void setOutputSize(TuSdkSize outputSize) 
    {
		this.outputSize = outputSize;
	}
    
    /** 闪光灯模式 CameraFlash */
    private CameraConfigs.CameraFlash defaultFlashMode;
    /**
     * 获取默认闪光灯模式 (CameraFlash.Off)
     */
    public CameraConfigs.CameraFlash getDefaultFlashMode() {
    	// The null default is replaced by Off on first read. handleFlashModel stores whatever
    	// model it gets through the setter, so a null model also reads back as Off afterwards.
    	if(defaultFlashMode == null)
    	{
    		defaultFlashMode = CameraConfigs.CameraFlash.Off;
    	}
		return defaultFlashMode;
	}
    /**
     * 设置默认闪光灯模式 (CameraFlash)
     */
	public void setDefaultFlashMode(CameraConfigs.CameraFlash flash) {
		this.defaultFlashMode = flash;
	}
    
    /** 是否启用滤镜 (默认: NO ) */
    private boolean isEnableFilters;
    /** 是否启用滤镜 (默认: NO ) */
    public boolean isEnableFilters() {
		return isEnableFilters;
	}
    /** 是否启用滤镜 (默认: NO ) */
	public void setEnableFilters(boolean isEnableFilters) {
		this.isEnableFilters = isEnableFilters;
	}

	/** 是否显示默认滤镜 (默认: NO ) */
    private boolean showFilterDefault;
    /** 是否显示默认滤镜 (默认: NO ) */
	public boolean isShowFilterDefault() {
		return showFilterDefault;
	}
    /** 是否显示默认滤镜 (默认: NO ) */
	public void setShowFilterDefault(boolean showFilterDefault) {
		this.showFilterDefault = showFilterDefault;
	}
	
	/** 滤镜组Cell(Item)宽度 */
	private int groupFilterCellWidth;

	/** 滤镜组Cell(Item)宽度 */
	public int getGroupFilterCellWidth() {
		return groupFilterCellWidth;
	}
	/** 滤镜组Cell(Item)宽度 */
	public void setGroupFilterCellWidth(int groupFilterCellWidth) {
		this.groupFilterCellWidth = groupFilterCellWidth;
	}

	/** 滤镜组 Cell(Item) 视图 ID */
    private int groupTableCellLayoutId;
	/** 滤镜组 Cell(Item) 视图 ID */
    public int getGroupTableCellLayoutId() {
		return groupTableCellLayoutId;
	}
	/** 滤镜组 Cell(Item) 视图 ID */
	public void setGroupTableCellLayoutId(int groupTableCellLayoutId) {
		this.groupTableCellLayoutId = groupTableCellLayoutId;
	}
	
	/** 滤镜 Cell(Item) 视图 ID */
	private int filterTableCellLayoutId;
	/** 滤镜 Cell(Item) 视图 ID */
	public int getFilterTableCellLayoutId() {
		return filterTableCellLayoutId;
	}
	/** 滤镜 Cell(Item) 视图 ID */
	public void setFilterTableCellLayoutId(int filterTableCellLayoutId) {
		this.filterTableCellLayoutId = filterTableCellLayoutId;
	}

	/** 滤镜栏高度 */
	private int filterBarHeight;
	/** 滤镜栏高度 */
	public int getFilterBarHeight() {
		return filterBarHeight;
	}
	/** 滤镜栏高度 */
	public void setFilterBarHeight(int filterBarHeight) {
		this.filterBarHeight = filterBarHeight;
	}

	/** 默认显示滤镜组列表 */
	private List<String> filterGroup;
	/** 默认显示滤镜组列表 */
    public List<String> getFilterGroup()
    {
        return filterGroup;
    }
    /** 默认显示滤镜组列表 */
    public void setFilterGroup(List<String> filterGroup)
    {
        this.filterGroup = filterGroup;
    }

	/** 是否启用滤镜设置功能 */
	private boolean enableFilterConfig;
	/** 是否启用滤镜设置功能 */
	public boolean isEnableFilterConfig() {
		return enableFilterConfig;
	}
	/** 是否启用滤镜设置功能 */
	public void setEnableFilterConfig(boolean enableFilterConfig) {
		this.enableFilterConfig = enableFilterConfig;
	}

	/** 恢复上次使用的滤镜 (默认: NO) */
	private boolean saveLastFilter;
	/** 恢复上次使用的滤镜 (默认: NO) */
	public boolean isSaveLastFilter() {
		return saveLastFilter;
	}
	/** 恢复上次使用的滤镜 (默认: NO) */
	public void setSaveLastFilter(boolean saveLastFilter) {
		this.saveLastFilter = saveLastFilter;
	}

	/** 是否自动选择每个分组的第一个滤镜代替空滤镜 (默认: NO) */
	private boolean autoSelectGroupDefaultFilter;
	/** 是否自动选择每个分组的第一个滤镜代替空滤镜 (默认: NO) */
	public boolean isAutoSelectGroupDefaultFilter() 
	{
		return autoSelectGroupDefaultFilter;
	}
	/** 是否自动选择每个分组的第一个滤镜代替空滤镜 (默认: NO) */
	public void setAutoSelectGroupDefaultFilter(boolean autoSelectGroupDefaultFilter) 
	{
		this.autoSelectGroupDefaultFilter = autoSelectGroupDefaultFilter;
	}
	
    /** 手势焦点区域视图 ID */
    private int focusTouchViewId;

    /**
     * 手势焦点区域视图 ID
     */
    public int getFocusTouchViewId()
    {
        // Zero means unset, and the focus view layout from TuFocusTouchView is used; configCamera
        // passes this id to the adapter, which then creates the focus touch view that
        // setupGestureDetector attaches its listener to.
        if (focusTouchViewId == 0) focusTouchViewId = TuFocusTouchView.getLayoutId();
        return focusTouchViewId;
    }

    /**
     * 手势焦点区域视图 ID
     */
    public void setFocusTouchViewId(int focusTouchViewId)
    {
        this.focusTouchViewId = focusTouchViewId;
    }
	
    /** 输出比例 (默认: 0 为不裁剪) */
    private float cameraViewRatio;
    
    /**
     * 获取输出比例 (默认: 0 为不裁剪)
     */
    @Override
    public float getCameraViewRatio() {
    	// A negative ratio is clamped to 0 and written back into the field, so -1 reads as 0,
    	// which per the field doc means no cropping.
    	if(this.cameraViewRatio < 0) this.cameraViewRatio = 0;
		return cameraViewRatio;
	}
    
    /**
     * 设置输出比例  (默认: 0 为不裁剪)
     */
    public void setCameraViewRatio(float cameraViewRatio) {
		this.cameraViewRatio = cameraViewRatio;
	}
	
    /** 是否输出拍摄图像data (默认: NO) */
    private boolean isOutputImageData;
    
	/**
	 * 是否输出拍摄图像data (默认: NO)
	 */
	public boolean isOutputImageData() {
		return isOutputImageData;
	}
	/**
	 * 是否输出拍摄图像data (默认: NO)
	 */
	public void setOutputImageData(boolean isOutputImageData) {
		this.isOutputImageData = isOutputImageData;
	}
	
    /** 是否禁用拍照声音 */
    private boolean disableCaptureSound;
    
    /**
     * 是否禁用拍照声音
     */
    public boolean isDisableCaptureSound() {
		return disableCaptureSound;
	}
    
    /**
     * 是否禁用拍照声音
     */
    public void setDisableCaptureSound(boolean disableCaptureSound) {
		this.disableCaptureSound = disableCaptureSound;
	}

    /** 自定义拍照声音 */
    private int captureSoundRawId;

    /**
     * 自定义拍照声音
     */
    public int getCaptureSoundRawId()
    {
        return captureSoundRawId;
    }

    /**
     * 自定义拍照声音
     */
    public void setCaptureSoundRawId(int captureSoundRawId)
    {
        this.captureSoundRawId = captureSoundRawId;
    }

    /** 拍照后是否自动释放相机 */
    private boolean autoReleaseAfterCaptured;

    /**
     * 拍照后是否自动释放相机
     *
     */
    public boolean isAutoReleaseAfterCaptured()
    {
        return autoReleaseAfterCaptured;
    }

    /**
     * 拍照后是否自动释放相机
     *
     */
    public void setAutoReleaseAfterCaptured(boolean autoReleaseAfterCaptured)
    {
        this.autoReleaseAfterCaptured = autoReleaseAfterCaptured;
    }

    /** 聚焦缩放系数 (默认: 0) */
    private int focalDistanceScale = 0;
	/**
	 * 聚焦缩放系数 (默认: 0)
	 */
    public void setFocalDistanceScale(int focalDistanceScale) {
		this.focalDistanceScale = focalDistanceScale;
	}
	/**
	 * 聚焦缩放系数 (默认: 0)
	 */
	public int getFocalDistanceScale() {
		return focalDistanceScale;
	}
    
	/** 是否启用长触拍照 */
    private boolean enableLongTouchCapture;

	/**
	 * 是否启用长触拍照
	 */
	public boolean isEnableLongTouchCapture() {
		return enableLongTouchCapture;
	}
	/**
	 * 是否启用长触拍照
	 */
	public void setEnableLongTouchCapture(boolean enableLongTouchCapture) {
		this.enableLongTouchCapture = enableLongTouchCapture;
	}

	/**
	 * 是否启用聚焦缩放功能
	 */
	public void setEnableFocalDistance(boolean enableFocalDistance) {
		this.enableFocalDistance = enableFocalDistance;
	}

	/**
	 * 是否启用聚焦缩放功能
	 */
	public boolean isEnableFocalDistance() {
		return enableFocalDistance;
	}

	/**
     * 禁用聚焦声音
     */
    private boolean disableFocusBeep;

	/**
	 * 禁用聚焦声音
	 */
	public boolean isDisableFocusBeep() {
		return disableFocusBeep;
	}

	/**
	 * 禁用聚焦声音
	 */
	public void setDisableFocusBeep(boolean disableFocusBeep) {
		this.disableFocusBeep = disableFocusBeep;
	}
	
	/** 禁止连续聚焦 */
	private boolean disableContinueFocus;
	
	/**
	 *  禁止连续聚焦
	 */
	public boolean isDisableContinueFoucs() {
		return disableContinueFocus;
	}
	/**
	 *  禁止连续聚焦
	 */
	public void setDisableContinueFoucs(boolean disableContinueFocus) {
		this.disableContinueFocus = disableContinueFocus;
	}

	/** 是否使用统一参数 (默认: NO) */
	private boolean unifiedParameters = false;

	/**
	 * 是否使用统一参数 (默认: NO)
	 */
	public boolean isUnifiedParameters() {
		return unifiedParameters;
	}
	
	/**
	 * 是否使用统一参数 (默认: NO)
	 */
	public void setUnifiedParameters(boolean unifiedParameters) {
		this.unifiedParameters = unifiedParameters;
	}
	
	/** 取景框替换取景窗比例 (默认: 0.75, 范围: >0- 1) */
	private float previewEffectScale = 0.75f;
	
	/**
	 * 取景框替换取景窗比例 (默认: 0.75, 范围: >0- 1)
	 */
	public float getPreviewEffectScale() {
		// Clamps the stored value into the documented range on read: 0 or -2 becomes 0.75, 1.5
		// becomes 1, and 0.4 is returned unchanged. configCamera passes the clamped value to the
		// camera.
		if(previewEffectScale <= 0) previewEffectScale = 0.75f;
		else if(previewEffectScale > 1) previewEffectScale = 1;
		return previewEffectScale;
	}
	
	/**
	 * 取景框替换取景窗比例 (默认: 0.75, 范围: >0- 1)
	 */
	public void setPreviewEffectScale(float previewEffectScale) {
		this.previewEffectScale = previewEffectScale;
	}

	/** 取景框外区域颜色 (默认: 黑色) */
	private int regionViewColor = Color.BLACK;

	/**
	 * 取景框外区域颜色
	 */
	public int getRegionViewColor() {
		return regionViewColor;
	}

	/**
	 * 取景框外区域颜色
	 */
	public void setRegionViewColor(int regionViewColor) {
		this.regionViewColor = regionViewColor;
	}
	
    /** 是否显示辅助线 (默认: NO) */
    private boolean displayGuideLine;

	/**
	 * 是否显示辅助线
	 */
	public void setDisplayGuideLine(boolean displayGuideLine) {
		this.displayGuideLine = displayGuideLine;
	}
	/**
	 * 是否显示辅助线
	 */
	public boolean isDisplayGuideLine() {
		return displayGuideLine;
	}

	/** 是否禁止自拍镜像 (默认: NO) */
	private boolean disableMirrorFrontFacing;

	/**
	 * 是否禁止自拍镜像
	 */
	public boolean isDisableMirrorFrontFacing() {
		return disableMirrorFrontFacing;
	}

	/**
	 * 是否禁止自拍镜像
	 */
	public void setDisableMirrorFrontFacing(boolean disableMirrorFrontFacing) {
		this.disableMirrorFrontFacing = disableMirrorFrontFacing;
	}
	
    /** 是否开启滤镜历史 (默认: NO) */
    private boolean enableFiltersHistory;

    /** 是否开启滤镜历史 (默认: NO) */
    public boolean isEnableFiltersHistory()
    {
        return enableFiltersHistory;
    }

    /** 是否开启滤镜历史 (默认: NO) */
    public void setEnableFiltersHistory(boolean enableFiltersHistory)
    {
        this.enableFiltersHistory = enableFiltersHistory;
    }

    /** 是否启用滤镜简单描述 (默认: NO) */
    private boolean displayFiltersSubtitles;

    /** 是否启用滤镜简单描述 (默认: NO) */
    public boolean isDisplayFiltersSubtitles()
    {
        return displayFiltersSubtitles;
    }

    /** 是否启用滤镜简单描述 (默认: NO) */
    public void setDisplayFiltersSubtitles(boolean displayFiltersSubtitles)
    {
        this.displayFiltersSubtitles = displayFiltersSubtitles;
    }

    /** 是否启用默认滤镜管理 (默认: YES) */
    private boolean enableNormalFilter = true;

    /** 是否启用默认滤镜管理 (默认: YES) */
    public boolean isEnableNormalFilter()
    {
        return enableNormalFilter;
    }

    /** 是否启用默认滤镜管理 (默认: YES) */
    public void setEnableNormalFilter(boolean enableNormalFilter)
    {
        this.enableNormalFilter = enableNormalFilter;
    }

    /** 是否启用在线滤镜管理 (默认: NO) */
    private boolean enableOnlineFilter;

    /** 是否启用在线滤镜管理 (默认: NO) */
    public boolean isEnableOnlineFilter()
    {
        return enableOnlineFilter;
    }

    /** 是否启用在线滤镜管理 (默认: NO) */
    public void setEnableOnlineFilter(boolean enableOnlineFilter)
    {
        this.enableOnlineFilter = enableOnlineFilter;
    }
    
    /** 在线滤镜Fragment Clazz */
    private Class<?> onlineFragmentClazz;
    
	/**
	 *  在线滤镜Fragment Clazz (默认: TuFilterOnlineFragment 需要设置  enableOnlineFilter)
	 */
	public Class<?> getOnlineFragmentClazz() {
		if(onlineFragmentClazz == null)
		{
			onlineFragmentClazz = TuFilterOnlineFragment.class;
		}
		return onlineFragmentClazz;
	}
	
	/**
	 *  在线滤镜Fragment Clazz (默认: TuFilterOnlineFragment 需要设置  enableOnlineFilter)
	 */
	public void setOnlineFragmentClazz(Class<?> onlineFragmentClazz) {
		this.onlineFragmentClazz = onlineFragmentClazz;
	}

	/** 是否显示相册封面图 (默认: NO) */
    private boolean displayAlbumPoster;

    /**
     * 是否显示相册封面图 (默认: NO)
     */
    public boolean isDisplayAlbumPoster()
    {
        return displayAlbumPoster;
    }

    /**
     * 是否显示相册封面图 (默认: NO)
     */
    public void setDisplayAlbumPoster(boolean displayAlbumPoster)
    {
        this.displayAlbumPoster = displayAlbumPoster;
    }
    
    /** 是否启用人脸检测 (默认: NO) */
	private boolean enableFaceDetection;

	/**
	 *  是否启用人脸检测
	 */
	public boolean isEnableFaceDetection() {
		return enableFaceDetection;
	}

	/**
	 *  是否启用人脸检测
	 */
	public void setEnableFaceDetection(boolean enableFaceDetection) {
		this.enableFaceDetection = enableFaceDetection;
	}
    
	/** 是否启用音量键拍照 (默认: NO) */
	private boolean enableCaptureWithVolumeKeys;

	/**
	 * 是否启用音量键拍照
	 */
	public void setEnableCaptureWithVolumeKeys(Boolean enableCaptureWithVolumeKeys) {
		// The parameter is a boxed Boolean that is unboxed into the primitive field, so passing
		// null throws a NullPointerException.
		this.enableCaptureWithVolumeKeys = enableCaptureWithVolumeKeys;
	}

	/**
	 * 是否启用音量键拍照
	 */
	public boolean isEnableCaptureWithVolumeKeys() {
		return enableCaptureWithVolumeKeys;
	}
    
	/** 是否启用预览功能 (默认: NO) */
	private boolean enablePreview = false;

	/** 是否启用预览功能 (默认: NO) */
	public boolean isEnablePreview() {
		return enablePreview;
	}
	/** 是否启用预览功能 (默认: NO) */
	public void setEnablePreview(boolean enablePreview) {
		this.enablePreview = enablePreview;
	}
	
	/** 预览组件 Fragment Clazz */
	private Class<? extends TuCameraPreviewFragmentBase> previewFragmentClazz;
	
	/**
	 *  预览Fragment Clazz (默认: TuCameraPreviewFragment 需要设置   enablePreview)
	 */
	public Class<? extends TuCameraPreviewFragmentBase> getPreviewFragmentClazz() {
		if(previewFragmentClazz == null)
		{
			previewFragmentClazz = TuCameraPreviewFragment.class;
		}
		return previewFragmentClazz;
	}
	/**
	 *  预览Fragment Clazz (默认: TuCameraPreviewFragment 需要设置   enablePreview)
	 */
	public void setPreviewFragmentClazz(Class<? extends TuCameraPreviewFragmentBase> previewFragmentClazz) {
		this.previewFragmentClazz = previewFragmentClazz;
	}
	
	/**
	 * Created lazily by getRegionHandler unless setRegionDefaultHander has already supplied one;
	 * configCamera installs whichever instance this holds at that moment.
	 */
	private RegionHandler regionHandler;

	/**
	 * 获取Region调整模式
	 * @return
	 */
	public RegionHandler getRegionHandler() {
		if(regionHandler == null)
		{
			regionHandler = new RegionDefaultHandler(){
				/**
				 * 调整比例
				 * @param ratio 目标比例
				 * @param surfaceSize 当前Surface宽高
				 * @return RectF
				 */
				@Override
				protected RectF recalculate(float ratio,TuSdkSize surfaceSize){
					// Returns the region as fractions of the surface, with (0,0,1,1) meaning the
					// whole surface; the same full rect is returned when the ratio is 0 or the
					// surface size is unknown.
					RectF regionRect = new RectF(0,0,1,1);

					if (ratio == 0 || surfaceSize == null || !surfaceSize.isSize()) return  regionRect;

					TuSdkSize orignSize = TuSdkSize.create(surfaceSize);
					// Keeps the surface height and sets the width to height times the ratio, so
					// the helper receives the target aspect. With a 1080x1920 surface and a ratio
					// of 0.75, the size becomes 1440x1920.
					orignSize.width = (int)(orignSize.height * ratio);
					Rect originRect = RectHelper.makeRectWithAspectRatioInsideRect(orignSize,
							new Rect(0,0,surfaceSize.width,surfaceSize.height));

					float left = (float)originRect.left / surfaceSize.width;
					float right = (float)originRect.right / surfaceSize.width;
					// Top and bottom are shifted up by the config bar height in pixels, while left
					// and right are not shifted. For a helper result of (0,240,1080,1680), a bar
					// of 120 px and a height of 1920, top is (240-120)/1920 = 0.0625 and bottom is
					// 0.8125.
					float topBarHeight = getConfigBar().getHeight();
					float top = (originRect.top - topBarHeight) / surfaceSize.height;
					float bottom = (originRect.bottom - topBarHeight) / surfaceSize.height;

					regionRect = new RectF(left,top,right,bottom);
					return regionRect;
				}
			};
		}
		return regionHandler;
	}
    
	/**
	 *  设置 调整区域
	 */
	public void setRegionDefaultHander(RegionHandler regionHandler) {
		this.regionHandler = regionHandler;
	}
	
    /** 摄像视图 */
    private RelativeLayout cameraView;
    
    /** 摄像视图 */
    @Override
    public RelativeLayout getCameraView()
    {
    	if(cameraView == null)
    	{
    		// Each view getter follows this pattern: look up the view by its id name once, cache
    		// it in the field, and return null when the layout has no such view, which is why
    		// later callers check for null.
    		cameraView = (RelativeLayout) this.getViewById("lsq_cameraView");
    	}
        return cameraView;
    }
    
    /** 头部工具栏 */
    private ViewGroup configBar;
    /** 头部工具栏 */
    public ViewGroup getConfigBar() 
    {
    	if(configBar == null)
    	{
    		configBar = (ViewGroup) this.getViewById("lsq_configBar");
    	}
		return configBar;
	}
    	
	/** 关闭按钮 */
	private TuSdkImageButton closeButton;
	/** 关闭按钮 */
	public TuSdkImageButton getCloseButton() 
	{
		if(closeButton == null)
		{
			// On first lookup, the close button drawable has its color filter cleared and is set
			// back on the button, and the button is wired to the shared click dispatcher.
			closeButton = (TuSdkImageButton) this.getViewById("lsq_closeButton");
			if(closeButton != null)
			{
				Drawable drawable = closeButton.getDrawable();
				drawable.clearColorFilter();
				closeButton.setImageDrawable(drawable);
				closeButton.setOnClickListener(this.viewClickListener);
			}
		}
		return closeButton;
	}
    
	/** 闪光灯按钮 */
	private TuSdkImageButton flashButton;
	/** 闪光灯按钮 */
	public TuSdkImageButton getFlashButton() 
	{
		if(flashButton == null)
		{
			flashButton = (TuSdkImageButton) this.getViewById("lsq_flashButton");
			if(flashButton != null)
			{
				flashButton.setOnClickListener(this.viewClickListener);
			}
		}
		return flashButton;
	}
	
	/** 切换摄像头按钮 */
	private TuSdkImageButton switchButton;
	/** 切换摄像头按钮 */
	public TuSdkImageButton getSwitchButton() 
	{
		if(switchButton == null)
		{
			switchButton = (TuSdkImageButton) this.getViewById("lsq_switchButton");
			if(switchButton != null)
			{
				switchButton.setOnClickListener(this.viewClickListener);
			}
		}
		return switchButton;
	}
    
	/** 比例选择栏 */
	private ViewGroup ratioWrapBar;
	/** 比例选择栏 */
	public ViewGroup getRatioWrapBar() 
	{
		if(ratioWrapBar == null)
		{
			ratioWrapBar = (ViewGroup) this.getViewById("lsq_ratioWrapBar");
		}
		return ratioWrapBar;
	}
	
	/** 辅助线按钮 */
	private TuSdkImageButton guideLineButton;
	/** 辅助线按钮 */
	public TuSdkImageButton getGuideLineButton() 
	{
		if(guideLineButton == null)
		{
			guideLineButton = (TuSdkImageButton) this.getViewById("lsq_guideLineButton");
			if(guideLineButton != null)
			{
				guideLineButton.setOnClickListener(this.viewClickListener);
			}
		}
		return guideLineButton;
	}
	
	/** 相册封面图 */
	private TuSdkImageView albumPosterView;
	/** 相册封面图 */
	public TuSdkImageView getAlbumPosterView() 
	{
		if(albumPosterView == null)
		{
			albumPosterView = (TuSdkImageView) this.getViewById("lsq_albumPosterView");
			if(albumPosterView != null)
			{
				albumPosterView.setOnClickListener(this.viewClickListener);
			}
		}
		return albumPosterView;
	}

	/** 滤镜组件 */
	private TuCameraFilterView groupFilterView;
	/** 滤镜组件 */
	public TuCameraFilterView getGroupFilterView() 
	{
		if(groupFilterView == null)
		{
			// Settings are copied into the filter view only on this first lookup, so
			// filter-related setters must be called before loadView triggers it; changing them
			// later does not reach the view.
			groupFilterView = (TuCameraFilterView) this.getViewById("lsq_group_filter_view");
			if(groupFilterView != null)
			{
				this.configGroupFilterView(groupFilterView);
				groupFilterView.setDelegate(this.filterViewDelegate);
			}
		}
		return groupFilterView;
	}
	
	/**
	 * 设置GroupFilterView参数
	 * @param groupFilterView
	 */
	protected void configGroupFilterView(GroupFilterBaseView groupFilterView)
	{
		// Copies the fragment's filter options one by one into the filter view, including the
		// Activity and the online fragment class; getOnlineFragmentClazz supplies
		// TuFilterOnlineFragment when none was set.
		if(groupFilterView == null) return;
		groupFilterView.setGroupFilterCellWidth(this.getGroupFilterCellWidth());
		groupFilterView.setFilterBarHeight(this.getFilterBarHeight());
		groupFilterView.setGroupTableCellLayoutId(this.getGroupTableCellLayoutId());
		groupFilterView.setFilterTableCellLayoutId(this.getFilterTableCellLayoutId());
		groupFilterView.setFilterGroup(this.getFilterGroup());
		groupFilterView.setSaveLastFilter(this.isSaveLastFilter());
		groupFilterView.setAutoSelectGroupDefaultFilter(this.isAutoSelectGroupDefaultFilter());

        groupFilterView.setEnableHistory(this.isEnableFiltersHistory());
        groupFilterView.setDisplaySubtitles(this.isDisplayFiltersSubtitles());
        groupFilterView.setActivity(this.getActivity());

        groupFilterView.setEnableNormalFilter(this.isEnableNormalFilter());
        groupFilterView.setEnableOnlineFilter(this.isEnableOnlineFilter());
        groupFilterView.setOnlineFragmentClazz(this.getOnlineFragmentClazz());
	}

	/** 工具栏 */
	private RelativeLayout bottomBar;
	/** 工具栏 */
	public RelativeLayout getBottomBar() 
	{
		if(bottomBar == null)
		{
			bottomBar = (RelativeLayout) this.getViewById("lsq_bottomBar");
		}
		return bottomBar;
	}
    
	/** 拍照按钮 */
	private TuSdkImageButton captureButton;
	/** 拍照按钮 */
	public TuSdkImageButton getCaptureButton() 
	{
		if(captureButton == null)
		{
			captureButton = (TuSdkImageButton) this.getViewById("lsq_captureButton");
			if(captureButton != null)
			{
				captureButton.setOnClickListener(this.viewClickListener);
			}
		}
		return captureButton;
	}
	
	/** 滤镜按钮 */
	private TuSdkImageButton filterButton;
	/** 滤镜按钮 */
	public TuSdkImageButton getFilterButton() 
	{
		if(filterButton == null)
		{
			filterButton = (TuSdkImageButton) this.getViewById("lsq_filterButton");
			if(filterButton != null)
			{
				filterButton.setOnClickListener(this.viewClickListener);
			}
		}
		return filterButton;
	}
	
	/** 闪光灯选项 */
	private RelativeLayout flashView;
	/** 闪光灯选项 */
	public RelativeLayout getFlashView() 
	{
		if(flashView == null)
		{
			flashView = (RelativeLayout) this.getViewById("lsq_flashView");
			if(flashView != null)
			{
				flashView.setOnClickListener(this.viewClickListener);
			}
		}
		return flashView;
	}
	
	/** 闪光灯包裹层 */
	public LinearLayout getFlashWrapView() 
	{
		// Unlike the other getters this one does not cache; it looks up the wrap view on every
		// call, and initCameraView casts its layout params to RelativeLayout.LayoutParams.
		return (LinearLayout) this.getViewById("lsq_flashWrapView");
	}
	
	/** 闪光灯 - 自动 */
	private TuSdkTextButton flashModelAuto;
	/** 闪光灯 - 自动 */
	public TuSdkTextButton getFlashModelAuto() 
	{
		if(flashModelAuto == null)
		{
			flashModelAuto = (TuSdkTextButton) this.getViewById("lsq_flash_model_auto");
			if(flashModelAuto != null)
			{
				flashModelAuto.setOnClickListener(this.viewClickListener);
			}
		}
		return flashModelAuto;
	}
	
	/** 闪光灯 - 打开 */
	private TuSdkTextButton flashModelOpen;
	/** 闪光灯 - 打开 */
	public TuSdkTextButton getFlashModelOpen() 
	{
		if(flashModelOpen == null)
		{
			flashModelOpen = (TuSdkTextButton) this.getViewById("lsq_flash_model_open");
			if(flashModelOpen != null)
			{
				flashModelOpen.setOnClickListener(this.viewClickListener);
			}
		}
		return flashModelOpen;
	}
	
	/** 闪光灯 - 关闭 */
	private TuSdkTextButton flashModelOff;
	/** 闪光灯 - 关闭 */
	public TuSdkTextButton getFlashModelOff() 
	{
		if(flashModelOff == null)
		{
			flashModelOff = (TuSdkTextButton) this.getViewById("lsq_flash_model_off");
			if(flashModelOff != null)
			{
				flashModelOff.setOnClickListener(this.viewClickListener);
			}
		}
		return flashModelOff;
	}
    
	/** 摄像头初始化遮罩视图 */
	private ImageView startingView;
	/** 摄像头初始化遮罩视图 */
	public ImageView getStartingView() 
	{
		if(startingView == null)
		{
			startingView = (ImageView) this.getViewById("lsq_startingView");
			if(startingView != null)
			{
				startingView.setOnClickListener(this.viewClickListener);
			}	
		}
		return startingView;
	}

	/** 组件代理 */
	private TuCameraFragmentDelegate delegate;
    
    /** 滤镜视图代理 */
	private TuCameraFilterView.TuCameraFilterViewDelegate filterViewDelegate = new TuCameraFilterView.TuCameraFilterViewDelegate()
	{
		@Override
		public boolean onGroupFilterSelected(TuCameraFilterView groupFilterView, GroupFilterItem item, boolean isOffen) 
		{
			// A true return lets the filter view hide itself after the selection. When isOffen is
			// set, the selection is treated as a capture request and the method returns true
			// without looking at the item.
			boolean canHide = true;
			if(isOffen)
			{
				// 执行拍照操作
				handleCaptureButton();
				return canHide;
			}
			// Only TypeFilter items switch the filter, and handleSwitchFilter's result decides
			// whether the view may hide; every other item type leaves canHide true.
			switch (item.type) {
			case TypeFilter:
				canHide = handleSwitchFilter(item.getFilterCode());
				break;
			default:
				break;
			}
			return canHide;
		}

		@Override
		public void onGroupFilterShowStateChanged(TuCameraFilterView groupView,
				boolean isShown) 
		{
			// Only the hide transition is handled here: it fades the bottom bar back in, undoing
			// the fade-out started in handleFilterButton.
			if(!isShown)
			{
				// 滤镜组件隐藏
				onGroupFilterHidden(groupView);
			}
		}
	};
	
	/** 是否启用聚焦缩放功能 (默认: YES) */
	private boolean enableFocalDistance = true;
	
	/** 比例按钮点击事件监听器 */
	private View.OnClickListener ratioClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v) 
		{
			// Each ratio button carries its ratio type as an Integer tag, set in buildRatioButton;
			// the tag is unboxed here and becomes the new current ratio type.
			handleRatioButton((Integer)v.getTag());
		}
	};
	
	/** 点击事件监听器 */
	private View.OnClickListener viewClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v) 
		{
			dispatcherViewClick(v);
		}
	};
	
	/**
	 * 事件分发
	 * 
	 * @param v
	 */
	protected void dispatcherViewClick(View v)
	{
		// Each getter runs its lazy lookup before the comparison, and the first matching view
		// wins, so the order of this chain decides which handler runs when ids coincide.
		if(this.equalViewIds(v, this.getCloseButton()))
		{
			handleCloseButton();
		}
		else if(this.equalViewIds(v, this.getFlashButton()))
		{
			handleFlashButton();
		}
		else if(this.equalViewIds(v, this.getGuideLineButton()))
		{
			handleGuideLineButton();
		}
		else if(this.equalViewIds(v, this.getSwitchButton()))
		{
			handleSwitchButton();
		}
		else if(this.equalViewIds(v, this.getCaptureButton()))
		{
			handleCaptureButton();
		}
		else if(this.equalViewIds(v, this.getFilterButton()))
		{
			handleFilterButton();
		}
		else if(this.equalViewIds(v, this.getFlashView()))
		{
			// 点击关闭闪光灯选项
			handleFlashView();
		}
		else if(this.equalViewIds(v, this.getFlashModelAuto()))
		{
			handleFlashModel(CameraConfigs.CameraFlash.Auto); 
		}
		else if(this.equalViewIds(v, this.getFlashModelOpen()))
		{
			handleFlashModel(CameraConfigs.CameraFlash.On);
		}
		else if(this.equalViewIds(v, this.getFlashModelOff()))
		{
			handleFlashModel(CameraConfigs.CameraFlash.Off);
		}
		else if (this.equalViewIds(v,this.getAlbumPosterView()))
        {
        	// The album poster has no handler of its own; a tap is forwarded to the delegate, and
        	// nothing happens when no delegate is set.
        	if (delegate != null) {
        		delegate.onTuAlbumDemand(this);
        	}
		}
	}
	
	/**
	 * 组件视图加载
	 */
	@Override
	protected void loadView(ViewGroup view)
	{
		// Calls the getters mainly to force their lookups, which also attaches the click listeners
		// before the user can interact with the screen.
		super.loadView(view);
		this.getCameraView();
		this.getConfigBar();
		this.getCloseButton();
		
		// Applies the default flash mode before the camera has started so that the picker
		// highlights and button icon already match it; onCameraStateChangedImpl applies the mode
		// again once the camera starts.
		this.handleFlashModel(this.getDefaultFlashMode());
		// The switch-camera button is shown only when the device reports more than one camera, for
		// example hidden on a device with just a back camera.
		showViewIn(this.getSwitchButton(), CameraHelper.cameraCounts() > 1);
		
		this.getBottomBar();
		this.getCaptureButton();
		this.getGroupFilterView();
		
		showViewIn(this.getFilterButton(), this.isEnableFilters());
		showViewIn(this.getAlbumPosterView(),this.isDisplayAlbumPoster());
		
		showViewIn(this.getFlashView(), false);
		
		this.getFlashModelAuto();
		this.getFlashModelOpen();
		this.getFlashModelOff();
		this.getStartingView();
		
		if(this.getGroupFilterView() != null)
		{
			// The filter view starts fully transparent; loadFilterView later either fades it to 1
			// or sets it to 1 while marking it as not shown.
			ViewCompat.setAlpha(this.getGroupFilterView(), 0f);
		}
		
		updateGuideLineButton();
	}
	
	/**
	 * 视图加载完成
	 */
	@Override
	protected void viewDidLoad(ViewGroup view) 
	{
		super.viewDidLoad(view);
		
		if (getAlbumPosterView() != null) {
		}
		
		// The 0 ms delay posts initCameraView to run after the current view setup finishes rather
		// than inside it; without permission, initialization waits for onPermissionGrantedResult.
		if (this.hasRequiredPermission()) {
            ThreadHelper.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    initCameraView();
                }
            }, 0);
        } else {
            requestRequiredPermissions();
        }
	}
	
	@Override
    protected void onPermissionGrantedResult(boolean granted) {
        if (granted) {
            // The post moves initialization onto ThreadHelper's handler. A refusal instead shows
            // an alert naming the app, with close and settings buttons handled by the inherited
            // permissionAlertDelegate.
            ThreadHelper.post(new Runnable()
            {
                @Override
                public void run() {
                    initCameraView();
                }
            });
        } else {
            String message = TuSdkContext.getString("lsq_carema_no_access", ContextUtils.getAppName(getContext()));
            TuSdkViewHelper.alert(permissionAlertDelegate, getContext(),
                    TuSdkContext.getString("lsq_carema_alert_title"),
                    message,
                    TuSdkContext.getString("lsq_button_close"),
                    TuSdkContext.getString("lsq_button_setting"));
        }
    }
	
	/**
	 * 重新初始化组件
	 */
	@Override
	protected void initCameraView()
	{
		super.initCameraView();
		
		this.loadFilterView();
		// Sets zoom to focalDistanceScale, which defaults to 0, so each initialization resets the
		// zoom to that level; see applyZoom for the clamping rules.
		applyZoom(this.getFocalDistanceScale(), true);
		this.loadAlbumPosterImage();
		TuSdkSize size = ContextUtils.getDisplaySize(getActivity());
        
		int dp12 = TuSdkContext.dip2px(12);
    	int dp44 = TuSdkContext.dip2px(44);
    	
    	// Divides the width left after two 12 dp edges and five 44 dp slots into four gaps. At
    	// 1080 px with 3 px per dp this is (1080 - 72 - 660) / 4 = 87 px.
    	int lrGap = (size.width - dp12 * 2 - dp44 * 5) / 4;
    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getFlashWrapView().getLayoutParams();
    	// Sets a right margin that centers the flash wrap under the middle of the second 44 dp
    	// slot from the right edge, minus half its own width. In the same example, with a 600 px
    	// wrap, the margin is 36 + 87 + 198 - 300 = 21 px.
    	layoutParams.setMargins(0, dp44, dp12 + lrGap + dp44 * 3/2 - layoutParams.width/2,0);
        
		// The gesture setup reads the adapter's focus touch view, so it has to run after
		// super.initCameraView and configCamera have set that view up.
		setupGestureDetector();
		
		setupRatioBar();
	}
	
	protected void loadFilterView() 
	{
		if(this.getGroupFilterView() != null)
		{
			// With filters disabled the view is only marked hidden and no filters are loaded; with
			// filters enabled, loadFilters runs whether or not the bar is shown first.
			if(!isEnableFilters())
			{
				this.getGroupFilterView().setDefaultShowState(false);
			} else {
				// Showing the bar by default hides the bottom bar at once and fades the filter
				// view in over 300 ms, so the two bars never appear at the same time.
				if(isShowFilterDefault())
				{
					// 立即显示滤镜组件
					ViewCompat.setAlpha(this.getBottomBar(), 0f);
					ViewCompat.animate(this.getGroupFilterView()).alpha(1f).setDuration(300).setListener(null);
				} else {
					// 默认隐藏滤镜组件
					ViewCompat.setAlpha(this.getGroupFilterView(), 1f);
					this.getGroupFilterView().setDefaultShowState(false);
				}
				
				this.getGroupFilterView().loadFilters();
			}
		}
	}

	/**
	 * 加载相册封面图
	 */
	protected void loadAlbumPosterImage()
	{
		if(!this.isDisplayAlbumPoster()) return;
		
		// Looks for the first album whose title equals Camera, ignoring case; a null album list is
		// treated as empty.
		ArrayList<AlbumSqlInfo> albumArray = ImageSqlHelper.getAlbumList(getActivity());
        AlbumSqlInfo cameraAlbum = null;
        int unitSize = albumArray != null ? albumArray.size() : 0;
        AlbumSqlInfo item;
        for (int i = 0; i < unitSize; i++)
        {
            item = albumArray.get(i);
            if ("Camera".equalsIgnoreCase(item.title))
            {
                cameraAlbum = item;
                break;
            }
        }
        
        boolean isCameraPhotoShow = false;
        final TuSdkImageView posterView = this.getAlbumPosterView();
        if (null != cameraAlbum)
        {
        	final ArrayList<ImageSqlInfo> photoArray = ImageSqlHelper.getPhotoList(getActivity(), cameraAlbum.id);
        	// Only the first entry of the Camera album's photo list is used as the poster; the
        	// method returns here, and the placeholder below is set only when no Camera album or
        	// no photo is found.
        	if (null != photoArray && photoArray.size() > 0)
        	{
        		isCameraPhotoShow = true;
        		final ImageSqlInfo imageInfo = photoArray.get(0);
        		posterView.setScaleType(ImageView.ScaleType.CENTER);
        		// Decoding happens on a worker thread: the bitmap is loaded at a 34 dp target size
        		// and cropped to a 1.0, square, ratio, then posted back to the UI thread, because
        		// views may only be touched there.
        		ThreadHelper.runThread(new Runnable() {
					@Override
					public void run() {
						// 加载Bitmap并且裁剪
		        		Bitmap source = BitmapHelper.getBitmap(imageInfo, TuSdkContext.dip2px(34), false);
		    			final Bitmap bmp = BitmapHelper.imageCorp(source, 1.0f);

		    			runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setAlbumPosterBitmap(bmp);
							}
		    			});
					}
        		});
        		
        		return ;
        	} 
        }
        
        if (!isCameraPhotoShow)
        {
        	// Fallback when there is no camera photo: an empty-poster drawable on the album cover
        	// background color, centered like the real poster.
        	Drawable drawable = TuSdkContext.getDrawable("lsq_style_default_camera_album_poster_empty");
        	posterView.setBackgroundColor(TuSdkContext.getColor("lsq_background_album_cover"));
        	posterView.setScaleType(ImageView.ScaleType.CENTER);
        	posterView.setImageDrawable(drawable);
        }
	}
	
	private void setAlbumPosterBitmap(Bitmap bitmap)
	{
		getAlbumPosterView().setImageBitmap(bitmap);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Skips restarting capture while the fragment reports itself paused; otherwise capture
		// resumes on an existing camera.
		if (this.isFragmentPause()) return;
        
        if (this.getCamera() != null) this.getCamera().startCameraCapture();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
        
        if (this.getCamera() != null)
        {
        	// The starting mask covers the preview before capture stops and stays up until the
        	// camera next reports StateStarted.
        	this.showViewIn(getStartingView(), true);
        	this.getCamera().stopCameraCapture();
        }
	}
	
	@Override
	protected void configCamera(TuSdkStillCameraInterface camera)
	{
		// Copies every stored setting into the camera and its adapter, so setters called after
		// this point have no effect on the running camera until it is configured again.
		camera.setOutputSize(this.getOutputSize());
		
		camera.adapter().setRegionRatio(this.getCurrentRatio());
		// The focus view must be set on the adapter before it is read back, and the read-back view
		// is cast to TuFocusTouchView, so a custom focus view id must inflate that class or a
		// subclass.
		camera.adapter().setFocusTouchView(this.getFocusTouchViewId());
        TuFocusTouchView focusTouchView = (TuFocusTouchView) camera.adapter().getFocusTouchView();
        if (focusTouchView != null) {
            focusTouchView.getGuideRegionView().setGuideLineHeight(16);
            focusTouchView.getGuideRegionView().setGuideLineOffset(8);
        }
        
		camera.adapter().setEnableLongTouchCapture(this.isEnableLongTouchCapture());
		camera.adapter().setDisableFocusBeep(this.isDisableFocusBeep());
		camera.adapter().setDisableContinueFoucs(this.isDisableContinueFoucs());
        
		camera.adapter().setOutputImageData(this.isOutputImageData());
		
        camera.adapter().setDisableCaptureSound(this.isDisableCaptureSound());
        camera.adapter().setCaptureSoundRawId(this.getCaptureSoundRawId());
        camera.setAutoReleaseAfterCaptured(this.isAutoReleaseAfterCaptured());
        camera.setUnifiedParameters(this.isUnifiedParameters());
        
        camera.setPreviewEffectScale(this.getPreviewEffectScale());
        camera.adapter().setRegionViewColor(this.getRegionViewColor());
        camera.adapter().setDisplayGuideLine(this.isDisplayGuideLine());
        camera.adapter().setEnableFilterConfig(this.isEnableFilterConfig());
        camera.setDisableMirrorFrontFacing(this.isDisableMirrorFrontFacing());
        camera.setEnableFaceTrace(this.isEnableFaceDetection());
        
        // The region handler, either the lazily built default or a replacement, is installed last;
        // its recalculate method reads the config bar height each time it runs.
        this.getCamera().adapter().setRegionHandler(this.getRegionHandler());
	}
	
	/**
	 * 设备方向变化
	 * 
	 * @param interfaceOrientation
	 */
	@Override
	public void onOrientationChanged(InterfaceOrientation interfaceOrientation)
	{
		// Rotates the top-bar buttons over 200 ms; the guide line button is optional in the
		// layout, so only it gets a null check.
		AnimHelper.rotateAnimation(this.getFilterButton(), interfaceOrientation, 200);
		AnimHelper.rotateAnimation(this.getFlashButton(), interfaceOrientation, 200);
		AnimHelper.rotateAnimation(this.getSwitchButton(), interfaceOrientation, 200);
		if (this.getGuideLineButton() != null) 
		{
			AnimHelper.rotateAnimation(this.getGuideLineButton(), interfaceOrientation, 200);
        }
		
		View view;
		for (int i = 0; i < this.getRatioWrapBar().getChildCount(); i++)
		{
			view = this.getRatioWrapBar().getChildAt(i);
			// The ratio bar also holds spacer views between buttons, so only TuSdkImageButton
			// children are rotated.
			if(view == null || !(view instanceof TuSdkImageButton)) continue;
			AnimHelper.rotateAnimation(view, interfaceOrientation, 200);
		}
	}
	
	// MARK: - - 摄像头
	
	/**
	 * 相机状态改变
	 * 
	 * @param camera 相机
	 * @param state 相机状态
	 */
	@Override
	protected void onCameraStateChangedImpl(TuSdkStillCameraInterface camera, TuSdkStillCameraAdapter.CameraState state)
	{
		// A captured frame only shows the processing hub and stops; all other handling waits for
		// StateStarted, and any other state is ignored.
		if (state == TuSdkStillCameraAdapter.CameraState.StateCaptured) {
            hubStatus(getResString("lsq_carema_image_process"));
            return;
        }
		
		if (state != TuSdkStillCameraAdapter.CameraState.StateStarted) return;
		showViewIn(this.getStartingView(), false);
		showViewIn(this.getFlashView(), false);
		
		// Flash is disabled with a dedicated icon when the camera reports no flash support or
		// isBackFacingCameraPresent is false; otherwise the stored default mode is applied again
		// and the button enabled.
		if (!camera.canSupportFlash() || !camera.isBackFacingCameraPresent())
        {
			Drawable drawable = TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_disable");
	    	drawable.clearColorFilter();
        	this.getFlashButton().setImageDrawable(drawable);
        	this.getFlashButton().setEnabled(false);
        } else {
        	this.handleFlashModel(this.getDefaultFlashMode());
        	this.getFlashButton().setEnabled(true);
        }
		canSaveFile();
	}
	
	// MARK: - - 照片图像处理
	
	
	/**
	 * 照片图像处理
	 * 
	 * @param camera 相机
	 * @param result  图像数据
	 */
	@Override
	protected void onCameraTakedPictureImpl(
			final TuSdkStillCameraInterface camera, final TuSdkResult result)
	{
		// Picture processing runs off the UI thread; its results return through notifyProcessing
		// or asyncNotifyProcessing.
		ThreadHelper.runThread(new Runnable() {
			
			@Override
			public void run() 
			{
				asyncProcessingIfNeedSave(result);
			}
		});
	}
	
	/**
	 *  拍照结果处理完成
	 *  
	 *  @param info 拍照结果
	 */
	@Override
	protected void notifyProcessing(TuSdkResult info)
	{
		this.hubSuccess(getResString("lsq_carema_image_process_completed"));
		
		// The class is instantiated by reflection and cast to TuCameraPreviewFragment, so a custom
		// previewFragmentClazz must be that class or a subclass.
		if(this.isEnablePreview() && this.getPreviewFragmentClazz() != null)
		{
			TuCameraPreviewFragment fragment = (TuCameraPreviewFragment) 
					ReflectUtils.classInstance(this.getPreviewFragmentClazz());
	       	fragment.setImage(info.image);
	       	fragment.setImageSqlInfo(info.imageSqlInfo);
	       	fragment.setTempFilePath(info.imageFile);
	       	fragment.setPreviewDelegate(new TuCameraPreviewFragment.TuCameraPreviewFragmentDelegate() {

				@Override
				public void onCameraPreviewReTakedPicture(
						TuCameraPreviewFragment fragmentBase) 
				{
					// 返回继续拍照
		    		fragmentBase.popFragment();
				}
				
				@Override
				public void onCameraPreviewEdit(
						TuCameraPreviewFragment fragmentBase, TuSdkResult info) 
				{
					// 关闭并且执行编辑
		    		fragmentBase.dismissActivity();
		    		if(getDelegate() != null) getDelegate().onTuCameraFragmentCaptured(TuCameraFragment.this, info);
				}
			});
	        this.pushFragment(fragment);
		} else {
	    	// With preview disabled, the processed result goes straight to the delegate, if one is
	    	// set.
	    	if(getDelegate() != null) getDelegate().onTuCameraFragmentCaptured(this, info);
		}
	}
	
	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult info)
	{
		// Without a delegate this returns false; otherwise the delegate's own answer to the async
		// callback is returned.
		return this.delegate == null ? false : this.delegate.onTuCameraFragmentCapturedAsync(this, info);
	}
	
	// MARK: - - 点击事件
	
	@Override
	protected void handleFlashModel(CameraConfigs.CameraFlash model)
	{	
		// Selecting a mode closes the picker first and then stores the mode as the default, so a
		// later StateStarted reapplies the latest choice.
		this.handleFlashView();
		
		this.setDefaultFlashMode(model);
		
		if (model == null) return;
		
		
		// Exactly one option is drawn blue and the rest white, and each option gets the selected
		// or normal variant of its icon; for example, choosing On highlights Open and leaves Auto
		// and Off white.
		this.getFlashModelOpen().setTextColor((model == CameraConfigs.CameraFlash.On) ? TuSdkContext.getColor("lsq_color_blue"): Color.WHITE);
		this.getFlashModelOff().setTextColor((model == CameraConfigs.CameraFlash.Off) ? TuSdkContext.getColor("lsq_color_blue"): Color.WHITE);
		this.getFlashModelAuto().setTextColor((model == CameraConfigs.CameraFlash.Auto) ? TuSdkContext.getColor("lsq_color_blue"): Color.WHITE);

		this.getFlashModelOpen().setCompoundDrawables(TuSdkContext.getDrawable((model == CameraConfigs.CameraFlash.On) ? "lsq_geev2_style_default_camera_flash_on_selected": "lsq_geev2_style_default_camera_flash_on"), null, null, null);
		this.getFlashModelOff().setCompoundDrawables(TuSdkContext.getDrawable((model == CameraConfigs.CameraFlash.Off) ? "lsq_geev2_style_default_camera_flash_off_selected": "lsq_geev2_style_default_camera_flash_off"), null, null, null);
		this.getFlashModelAuto().setCompoundDrawables(TuSdkContext.getDrawable((model == CameraConfigs.CameraFlash.Auto) ? "lsq_geev2_style_default_camera_flash_auto_selected": "lsq_geev2_style_default_camera_flash_auto"), null, null, null);
		
		if(model == CameraConfigs.CameraFlash.On)
			this.getFlashButton().setImageDrawable(TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_on"));
		if(model == CameraConfigs.CameraFlash.Off)
			this.getFlashButton().setImageDrawable(TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_off"));
		if(model == CameraConfigs.CameraFlash.Auto)
			this.getFlashButton().setImageDrawable(TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_auto"));
		
		// The button icon follows the chosen mode, and only then does the base class apply the
		// mode; a null model returns before any of this.
		super.handleFlashModel(model);
	}
	
	
	/**
	 * 隐藏闪光灯模式选择视图
	 */
	protected void handleFlashView()
	{
		AnimHelper.alphaHidden(this.getFlashView());
	}
	
	/**
	 * 闪光灯按钮事件
	 */
	protected void handleFlashButton()
	{
		// Opens the picker only when the camera supports flash and isFrontFacingCameraPresent is
		// false; otherwise the tap does nothing.
		if (!this.getCamera().canSupportFlash() || this.getCamera().isFrontFacingCameraPresent()) return;
        
        AnimHelper.alphaShow(this.getFlashView());
	}
	
	/**
	 * 切换镜头点击事件
	 */
	@Override
	protected void handleSwitchButton()
	{
		// Shows the mask before the base class switches cameras; it is hidden again when the new
		// camera reports StateStarted.
		this.showViewIn(this.getStartingView(), true);
		super.handleSwitchButton();
	}
	
	/**
	 * 辅助线点击事件
	 */
	@Override
	protected void handleGuideLineButton()
	{
		// The base handler runs first; then the local flag is toggled and the button icon updated.
		// The flag reaches the adapter only through configCamera.
		super.handleGuideLineButton();
		this.setDisplayGuideLine(! this.isDisplayGuideLine());
		this.updateGuideLineButton();
	}
	
	/**
	 * 滤镜按钮
	 */
	protected void handleFilterButton()
	{
		if(this.getGroupFilterView() != null)
		{
			this.getGroupFilterView().showGroupView();
			// Shows the filter bar and fades the bottom bar to 0 over 80 ms; onGroupFilterHidden
			// restores it when the filter view hides.
			ViewCompat.animate(this.getBottomBar()).alpha(0).setDuration(80);
		}
	}

	/**
	 * 比例按钮点击事件
	 * 
	 * @param ratioType
	 */
	protected void handleRatioButton(int ratioType)
	{
		this.setCurrentRatioType(ratioType);
	}
	
	/**
	 *  滤镜视图隐藏
	 *  
	 *  @param view 滤镜视图
	 */
	protected void onGroupFilterHidden(TuCameraFilterView view)
	{
		ViewCompat.animate(this.getBottomBar()).alpha(1).setDuration(80);
	}
	
	/**
	 *  初始化RatioBarView
	 * 
	 * 	默认使用 不裁剪 正方形 长方形三种
	 * 	可继承 TuCameraFragment 实现自定义
	 */
	private void setupRatioBar()
	{
		buildRatioButtons();
		
		// A single ratio type hides the whole bar. The first type in ratioTypes becomes the
		// initial ratio, 1 with the defaults.
		if(ratioTypes().length == 1) this.showViewIn(this.getRatioWrapBar(), false);
		
		this.setCurrentRatioType(this.ratioTypes()[0]);
	}
	
	/** 更新辅助线按钮 */
	private void updateGuideLineButton()
	{
		if(this.getGuideLineButton() != null)
		{
			// Chooses the selected or normal guide line icon from the current flag; without a
			// guide line button in the layout, nothing is done.
			Drawable drawable = TuSdkContext.getDrawable(this.isDisplayGuideLine() 
					? "lsq_geev2_style_default_camera_guideline_selected" 
					: "lsq_geev2_style_default_camera_guideline");
			
			this.getGuideLineButton().setImageDrawable(drawable);
		}
	}
	
	@Override
	protected void setCurrentRatioType(int ratioType)
	{
		// Nothing changes while the camera is null, including the base-class ratio state and the
		// button icons.
		if(this.getCamera() == null) return;
		
		super.setCurrentRatioType(ratioType);
		
		// Converts the type into a numeric ratio with RatioType.ratio and hands it to the adapter,
		// which recalculates the region through the region handler.
		this.getCamera().adapter().changeRegionRatio(RatioType.ratio(ratioType));
		
		View view;
		TuSdkImageButton ratioButton;
		for (int i = 0; i < this.getRatioWrapBar().getChildCount(); i++)
        {
            view = this.getRatioWrapBar().getChildAt(i);
            if(view == null || !(view instanceof TuSdkImageButton)) continue;
            ratioButton = (TuSdkImageButton)view;
            // Each button's tag picks its resource name, and the button matching the new type gets
            // the name plus the _selected suffix; for example, type 2 selects the 1_1 icon and
            // sets the other two icons back to normal.
            String resourceKey = this.ratioResourceName((Integer)ratioButton.getTag());
            if (((Integer)ratioButton.getTag()).intValue() == ratioType)
            {
            	ratioButton.setImageDrawable(TuSdkContext.getDrawable(resourceKey + "_selected"));
            } else {
            	ratioButton.setImageDrawable(TuSdkContext.getDrawable(resourceKey));
            }
        }
	}
	
	/**
	 *  Build Ratio Buttons
	 */
	protected void buildRatioButtons()
	{
		// Clears the bar and then interleaves buttons with weight-1 spacer views, with none after
		// the last one; three types give five children: button, space, button, space, button.
		this.getRatioWrapBar().removeAllViews();
		// 构建Button
		for (int i = 0; i < ratioTypes().length; i++) 
		{
			buildRatioButton(ratioTypes()[i], i);
			
			if(i == ratioTypes().length -1) break;
			
			// 空白弹簧
			View spaceView = new View(this.getContext());
			LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			spaceView.setLayoutParams(viewLayoutParams);
			this.getRatioWrapBar().addView(spaceView);
		}
	}
	
	/**
	 * 比例按钮资源名称获取
	 */
	@SuppressLint("UseSparseArrays")
    private String ratioResourceName(int ratioType)
	{
        // Only types 1, 2 and 8 have names; a subclass that returns other values from ratioTypes
        // must also supply names for them here, since any other type gets null from the map.
        HashMap<Integer, String> ratioResource = new HashMap<Integer, String>(3);
        ratioResource.put(1, "lsq_geev2_style_default_camera_ratio_orgin");
        ratioResource.put(2, "lsq_geev2_style_default_camera_ratio_1_1");
        ratioResource.put(8, "lsq_geev2_style_default_camera_ratio_3_4");
        
        return ratioResource.get(ratioType);
	}
	
	@SuppressLint("UseSparseArrays")
    protected void buildRatioButton(int ratioType, int index)
	{
		// Builds a 32x32 dp button carrying its type as an Integer tag; ratioClickListener and
		// setCurrentRatioType both read that tag back.
		TuSdkImageButton button = new TuSdkImageButton(this.getContext());
		
		button.setLayoutParams(new LinearLayout.LayoutParams(
				TuSdkContext.dip2px(32), TuSdkContext.dip2px(32)));
		
		button.setImageDrawable(TuSdkContext.getDrawable(this.ratioResourceName(ratioType)));
		button.setTag(ratioType);
		button.setOnClickListener(this.ratioClickListener);
		this.getRatioWrapBar().addView(button);
	}
	
	/**
	 *  Ratio类型，需要按照大小顺序排列
	 */
	protected int[] ratioTypes()
	{
		// The array order is the stepping order for previousRatioType and nextRatioType, and the
		// first entry is the initial ratio chosen in setupRatioBar.
		return new int[]{1, 2, 8,};
	}
	/**
	 *  向前移动比例
	 */
	protected void previousRatioType()
	{
		// Maps the current numeric ratio back to a type and steps one place back in ratioTypes; at
		// the first entry, or for a type not in the list, nothing changes.
		int ratio = RatioType.radioType(this.getCurrentRatio());
		int[] ratios = this.ratioTypes();
		for (int i = 0; i < ratios.length; i++) 
		{
			if(ratios[i] == ratio && (i - 1) >= 0)
			{
				this.setCurrentRatioType(ratios[i-1]);
			}
		}
	}
	/**
	 *  向后移动比例
	 */
	protected void nextRatioType()
	{
		// Same lookup as previousRatioType but steps forward; with the defaults, type 2 moves to 8
		// and type 8 stays at 8.
		int ratio = RatioType.radioType(this.getCurrentRatio());
		int[] ratios = this.ratioTypes();
		for (int i = 0; i < ratios.length; i++) 
		{
			if(ratios[i] == ratio && (i + 1) < ratios.length)
			{
				this.setCurrentRatioType(ratios[i+1]);
			}
		}
	}
	
	/** 手势探测器 */
	private GestureDetectorCompat gestureDetector;
	
	/**
	 *  设置手势识别
	 */
	private void setupGestureDetector()
	{
		// A fling counts only when it moves more than 100 px horizontally faster than 150 px/s.
		// Right-to-left calls nextRatioType and left-to-right calls previousRatioType; for
		// example, a 180 px leftward swipe at 400 px/s moves from 1 to 2.
		this.gestureDetector = new GestureDetectorCompat(this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
			
			private int minDistanceX = 100;
			private int minVelocity = 150;
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) 
			{
				if(e1.getX() - e2.getX() > minDistanceX && Math.abs(velocityX) > minVelocity)
				{
					// 向后移动比例
					nextRatioType();
				}
				if(e2.getX() - e1.getX() > minDistanceX && Math.abs(velocityX) > minVelocity )
				{
					// 向前移动比例
					previousRatioType();
				}
				
				return false;
			}
		});
        
		// The touch listener replaces any listener already on the focus touch view.
        this.getCamera().adapter().getFocusTouchView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Single-finger events go to the gesture detector and are consumed; events with
				// several pointers are not consumed and return false.
				boolean b = true;
				if (event.getPointerCount() == 1)
				{
					gestureDetector.onTouchEvent(event);
				} else {
					b = false;
				}
				return b;
			}
		});
	}
	
	// MARK: - 处理ZOOM事件
	
	@Override
	public boolean onActivityKeyDispatcher(TuSdkFragmentActivity activity, int keyCode) 
	{
		boolean result = false;
    	
    	// 使用音量键拍照
    	if (this.isEnableCaptureWithVolumeKeys())
    	{
    		// When volume-key capture is enabled, both volume keys trigger a capture and the key
    		// is reported handled; all other keys, or any key while it is disabled, return false.
    		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				this.handleCaptureWithVolume();
	    		result = true;
				break;
    		}
    	}
    	
    	return result;
	}
	
	@Override
	public boolean onActivityTouchMotionDispatcher(
			TuSdkFragmentActivity activity, boolean show) 
	{
		boolean result = false;
    	
    	// 调节聚焦焦距
    	if (this.isEnableFocalDistance())
    	{
    		// Each call moves the zoom by one step, in when show is true and out when false, and
    		// reports the event handled; with focal distance disabled, it returns false and leaves
    		// the zoom alone.
    		if (show)
    		{
    			applyZoom(-1, true);
    		} else {
    			applyZoom(-1, false);
    		}
    		result = true;
    	}
    	
    	return result;
	}
	
	/** 处理缩放 */
	private void applyZoom(int zoom, boolean up)
	{
		// getCamera is cast to TuSdkStillCamera, and its parameters are read, changed and written
		// back to the input camera; null parameters end the call without changing anything.
		Camera.Parameters para = ((TuSdkStillCamera)this.getCamera()).inputCameraParameters();
		if(para == null) return;
		
		if (para.isZoomSupported())
		{
			int maxZoom = para.getMaxZoom();
			int nowZoom = para.getZoom();
			// A negative zoom steps by one within 0..max. With max 30 and current 5, up gives 6
			// and down gives 4, and at 0 a down step stays 0. A value from 0 to max is used as
			// given, so 10 gives 10, while anything above max, such as 40, resets to 0.
			if (zoom < 0) {
				if (up) {
					if (nowZoom < maxZoom) nowZoom++;
				}
				else if(nowZoom > 0) nowZoom--;
			} else if (zoom >= 0 && zoom <= para.getMaxZoom()){
				nowZoom = zoom;
			} else {
				nowZoom = 0;
			}
			
			para.setZoom(nowZoom);
			((TuSdkStillCamera)this.getCamera()).inputCamera().setParameters(para);
		} else {
			// On devices without zoom support nothing is changed and only an error is logged.
			TLog.e("Device not support Zoom");
		}
	}
}
