package com.melsatra.insta360.sdk.render.renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.render.renderer.item.RenderItem;
import com.melsatra.insta360.sdk.render.renderer.model.PanoModel;
import com.melsatra.insta360.sdk.render.renderer.model.Viewport;
import com.melsatra.insta360.sdk.render.util.ProjectionFactory;
import com.melsatra.insta360.sdk.statistic.StatisticReporter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 此为全景场景下会使用到的最基础的场景控制器，作为后续拓展的二次开发的基类使用
 *
 */
public  abstract class  BasePanoRenderer extends org.rajawali3d.renderer.Renderer {

    protected StatisticReporter tracker;

    protected org.rajawali3d.scene.Scene scene;
    protected org.rajawali3d.scene.Scene rootObject;
    protected PanoModel model;
    protected SourceTextureHolder playback;

    private List<RenderItem> renderItems;

    protected org.rajawali3d.postprocessing.PostProcessingManager postProcessor;

    private static int nextId = 0;
    private final int id = nextId++;

    /**
     * The scene is made here; the post-processing that draws it is made with the GL surface
     * (onRenderSurfaceCreated).
     */
    public BasePanoRenderer(Context context)
    {
        super(context, true);
        tracker = new StatisticReporter(context);

        // 后处理特效以及场景

        scene = new org.rajawali3d.scene.Scene(this);
        Logger.info("BasePanoRenderer", "init renderer");
    }


    public void setupPostProcessing()
    {
    }

    @Override
    public void initScene()
    {
        tracker.attachCrashHandler();

        rootObject = getCurrentScene();

        List<RenderItem> items = createItems();
        // A copy-on-write list lets the frame loop walk the items while they change on another
        // thread. Each call of initScene() replaces the list, so earlier items are dropped from it.
        renderItems = Collections.synchronizedList(new CopyOnWriteArrayList<RenderItem>());

        // createItems may return null; the list then stays empty and the per-item loop draws
        // nothing.
        if (items != null)
        {
            renderItems.addAll(items);
        }

        for (RenderItem item : renderItems)
        {
            scene.addChild(item);
            addRenderTarget(item.getRenderTarget());
        }
        addScene(scene);

        // model must be set before initScene() runs, since its tracker is attached here.
        rootObject.switchCamera(model.getTracker());

        postProcessor.setSize(mDefaultViewportWidth, mDefaultViewportHeight);
    }

    /**
     * Unique among the renderers made in this process; texture and item names carry it.
     */
    public int getId()
    {
        return id;
    }

    public abstract  List<RenderItem> createItems();


    @Override
    protected void onRender(long elapsedFrameTime, double deltaTime)
    {

        // The size is read on every pass and each item is read by index. Items that are not visible
        // are skipped, and prepareItem and finishItem are always called as a pair for each drawn
        // item.
        for (int i = 0; i < renderItems.size(); i++)
        {
            if (renderItems.get(i).isVisible())
            {
                // The tracker is reattached before each item because prepareItem may reconfigure
                // it per index.
                rootObject.switchCamera(model.getTracker());
                prepareItem(i, renderItems.get(i));

                rootObject.render(elapsedFrameTime, deltaTime, renderItems.get(i).getRenderTarget(), null);

                finishItem(i, renderItems.get(i));
            }
        }

        // Items may have set their own viewport, so the full surface size (from the last size
        // change) is restored before post-processing.
        GLES20.glViewport(0, 0, mDefaultViewportWidth, mDefaultViewportHeight);
        if (postProcessor != null)
        {
            postProcessor.render(elapsedFrameTime, deltaTime);
        }
    }

    public abstract void prepareItem(int index, RenderItem item);

    public abstract void finishItem(int index, RenderItem item);



    public void release()
    {
        Logger.info("BasePanoRenderer", "onDestroy");

        if (mSurface != null)
        {
            if (mSurface instanceof View)
            {
                ViewParent parent = ((View) mSurface).getParent();
                if (parent != null && parent instanceof ViewGroup)
                {
                    Log.i("View", "removeView");
                    ((ViewGroup) parent).removeView(((View) mSurface));
                }
            }

            mSurface = null;
        }

        // When no context is held, only the error is logged and the release of scene objects below
        // still goes ahead.
        if (mContext != null)
        {
            // 判断生成渲染器的宿主是Activity
            if (mContext instanceof Activity)
            {
                // 释放所有包含Context的对象，防止出现内存泄漏
                if (mTextureManager != null && mTextureManager.getContext() != null
                        && mTextureManager.getContext().equals(mContext))
                {
                    mTextureManager.setContext((Context) null);
                }

                if (mMaterialManager != null && mMaterialManager.getContext() != null
                        && mMaterialManager.getContext().equals(mContext))
                {
                    mMaterialManager.setContext((Context) null);
                }
            }
            else
            {
                Logger.debug("BasePanoRenderer", "Don't need to reset Manager context !");
            }

            // IMP: 渲染上下文的释放
            mContext = null;
        }
        else
        {
            Logger.error("BasePanoRenderer", "Renderer context is null, could not release!!");
        }


        if (tracker != null){
            tracker.release();
            tracker = null;
        }

        // IMP: 场景对象的释放
        if(rootObject != null)
        {
            rootObject.destroyScene();
            rootObject = null;
        }

        // IMP: 底层场景的释放
        if(scene != null)
        {
            scene.destroyScene();
            scene = null;
        }

        if(renderItems != null)
        {
            renderItems.clear();
            renderItems = null;
        }

        if(model != null)
        {
            model.reset();
            model = null;
        }

        if (playback!=null)
        {
            playback.release();
            playback = null;
        }

        setFPSUpdateListener((org.rajawali3d.util.OnFPSUpdateListener) null);

        if (postProcessor!=null)
        {
            postProcessor = null;
        }
    }



    @Override
    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height)
    {
        super.onRenderSurfaceCreated(config, gl, width, height);
        // Rajawali's PostProcessingManager builds its copy pass's material, which reads the GL
        // driver's capabilities, so it is made on the GL thread once the context exists. The scene
        // exists before the pass that draws it is added; setupPostProcessing runs last, so an
        // override already sees postProcessor and scene set.
        if (postProcessor == null)
        {
            postProcessor = new org.rajawali3d.postprocessing.PostProcessingManager(this);
            postProcessor.addPass(new org.rajawali3d.postprocessing.passes.RenderPass(scene, ProjectionFactory.createHighPrecisionProjection(), 0));

            setupPostProcessing();
        }
        Logger.info("BasePanoRenderer", " surface created");

        Logger.info("dev_test","onRenderSurfaceCreated:"+Thread.currentThread().getName());
    }

    @Override
    public void onRenderSurfaceDestroyed(SurfaceTexture st)
    {

        super.onRenderSurfaceDestroyed(st);
        Logger.info("dev_test","onRenderSurfaceDestroyed:"+Thread.currentThread().getName());
    }


    /**
     * 此时Surface的尺寸已经更改
     *
     * 底层的Surface尺寸更改接口
     */
    @Override
    public synchronized void onRenderSurfaceSizeChanged(GL10 gl, int w, int h)
    {




        Logger.info("dev_test","onRenderSurfaceSizeChanged start width:"+w+" height:"+h+" "+Thread.currentThread().getName());

        Logger.info("BasePanoRenderer", "onRenderSurfaceSizeChanged w:" + w + " height:" + h);
        Logger.info("Insta", "onRenderSurfaceSizeChanged w:" + w + " height:" + h);

        // 更新渲染尺寸
        mDefaultViewportWidth = w;
        mDefaultViewportHeight = h;
        Viewport.width = mDefaultViewportWidth;
        Viewport.height = mDefaultViewportHeight;

        // A value of -1 means unset and falls back to the surface size, e.g. an override of -1 and a
        // surface 1080 wide gives a width of 1080.
        int lucencyWidth = mOverrideViewportWidth > -1 ? mOverrideViewportWidth : mDefaultViewportWidth;
        int lucencyHeight = mOverrideViewportHeight > -1 ? mOverrideViewportHeight : mDefaultViewportHeight;
        setViewPort(lucencyWidth, lucencyHeight);

        // mSceneInitialized is false only before the first size change, so the scene is built
        // through initScene() exactly once, here.
        if (!mSceneInitialized)
        {
            getCurrentScene().resetGLState();

            // 场景初始化
            this.initScene();
            getCurrentScene().initScene();
        }

        if (!getSceneCachingEnabled())
        {
            mTextureManager.reset();
            mMaterialManager.reset();

            clearScenes();
        }
        else if (getSceneCachingEnabled() && mSceneInitialized)
        {
            // IMP: 重新调整Item的Viewport
            for (RenderItem item : renderItems)
            {
                item.setViewportSize(mDefaultViewportWidth, mDefaultViewportHeight);
            }

            // 更新PostProcessor的尺寸
            if (postProcessor != null)
            {
                postProcessor.setSize(mDefaultViewportWidth, mDefaultViewportHeight);
            }

            mTextureManager.taskReload();
            mMaterialManager.taskReload();

            reloadScenes();
        }

        // 首次初始化
        mSceneInitialized = true;

        startRendering();

        Logger.info("dev_test","onRenderSurfaceSizeChanged end ");
    }


    @Deprecated
    public void resume()
    {
        Logger.info("BasePanoRenderer", "resume");
    }

    @Deprecated
    public void pause()
    {
        Logger.info("BasePanoRenderer", "pause");
    }


    public void onTouchEvent(MotionEvent event) {

    }




}
