/*
 * Renders a panorama DataSource onto the PanoModel and drives each source's load lifecycle on the
 * GL thread. Loads are queued as frame tasks through queueSource: the first one (from initScene or
 * canLoad) builds the texture and adds the model in loadSource, and later ones swap texture and
 * model data in replaceSource. Image, bitmap and texture sources report loaded or failed at once;
 * other sources are handed to the player and finish only on a frame after onPrepared or on
 * onError. Each frame runs input dispatch, texture update and per-item drawing with per-index
 * sphere visibility, then the menu overlay, between the optional RenderListener's pre and post
 * callbacks. setModel swaps the PanoModel and waits on a semaphore if the first load has not
 * finished.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.MotionEvent;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.DataSource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.utils.Callback;
import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.orientation.ModelBinding;
import com.melsatra.insta360.sdk.render.orientation.OrientationTracker;
import com.melsatra.insta360.sdk.render.orientation.RenderModuleManager;
import com.melsatra.insta360.sdk.render.orientation.SceneController;
import com.melsatra.insta360.sdk.render.player.MediaPlayer2;
import com.melsatra.insta360.sdk.render.player.PlayerListener;
import com.melsatra.insta360.sdk.render.player.PlayerTextureProvider;
import com.melsatra.insta360.sdk.render.renderer.item.RenderItem;
import com.melsatra.insta360.sdk.render.renderer.menu.MenuOverlay;
import com.melsatra.insta360.sdk.render.renderer.model.PanoModel;
import com.melsatra.insta360.sdk.render.renderer.angle.ProjectionSet;
import com.melsatra.insta360.sdk.render.renderer.angle.TextureLoader;
import com.melsatra.insta360.sdk.render.renderer.selection.RenderItemFactory;
import com.melsatra.insta360.sdk.render.source.LoadGate;
import com.melsatra.insta360.sdk.render.source.SourceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.OrthographicCamera;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.renderer.AFrameTask;
import org.rajawali3d.view.ISurface;

import javax.microedition.khronos.opengles.GL10;

public class SourceRenderer extends BasePanoRenderer
        implements SurfaceTexture.OnFrameAvailableListener, LoadGate, PlayerListener,RenderItemFactory.ItemErrorListener {

    /**
     * Gets the frame callbacks that arrive while frameCount is at least 1, so the first one after
     * construction or after each onPrepared is not passed on.
     */
    protected SurfaceTexture.OnFrameAvailableListener frameListener;

    /**
     * True after a player-backed source has been handed to the player and before its first usable
     * frame or an error; onFrameAvailable and onError clear it, so the outcome is reported once.
     */
    protected boolean pendingLoad = false;
    /**
     * Set by onPrepared and cleared by the first frame that is handled, so one prepare can
     * complete at most one pending load.
     */
    protected boolean frameReady = false;
    /**
     * Counts frame callbacks since construction or the last onPrepared; a callback that arrives
     * while it is 0 is ignored.
     */
    private int frameCount = 0;
    /**
     * Starts with no permits. loadSource releases one, and a setModel call made before the first
     * load waits for it.
     */
    private Semaphore loadGate = new Semaphore(0);
    /**
     * False until loadSource has run; queued loads check it when they run to choose between
     * first-time creation and replacement.
     */
    protected boolean sceneReady = false;



    private RenderListener listener;
    protected TextureLoader textureController;
    protected RenderItemFactory itemFactory;
    protected ProjectionSet projection;

    protected MediaPlayer2 player;
    protected SourceLoader sourceManager;

    protected RenderModuleManager inputDispatcher;
    private DataSource currentSource;

    public SourceRenderer(Context context, ProjectionSet projection, MediaPlayer2 player,
                          PanoModel model, RenderItemFactory itemFactory)
    {
        this(context, new ArrayList<DataSource>(), projection, player, model, itemFactory);
    }

    public SourceRenderer(Context context, List<DataSource> sources, ProjectionSet projection,
                          MediaPlayer2 player, PanoModel model, RenderItemFactory itemFactory)
    {
        super(context);

        setAntiAliasingMode(ISurface.ANTI_ALIASING_CONFIG.MULTISAMPLING);

        this.itemFactory = itemFactory;
        this.itemFactory.setListener((RenderItemFactory.ItemErrorListener) this);

        this.model = model;
        this.player = player;

        sourceManager = new SourceLoader(this);
        if (sources != null)
        {
            sourceManager.addSources( sources );
        }

        // Created before applyProjection because resolveMainItem looks modules up in it;
        // applyProjection also needs model and itemFactory, which are set above.
        inputDispatcher = new RenderModuleManager(this);

        applyProjection(projection);

        // Needs player: the surface player made for this renderer is wrapped in the texture holder
        // that loadSource and replaceSource use.
        initPlayback();

        // Read once here for the first load in initScene, while canLoad rereads the manager's
        // current source each time.
        currentSource = sourceManager.getCurrentSource();
        tracker.reportAction("use_renderer");

        menu = new MenuOverlay();
    }

    @Override
    public void initScene()
    {
        super.initScene();

        // POINT: 此处进行首次Source加载
        if (currentSource != null && !sourceManager.isLoading()) {
            Logger.info("dev_test","initScene setTextureDirty");

            // Marking the manager as loading makes a canLoad call that arrives before this load
            // completes refuse to start a second one. An image source runs checkLocalFile first
            // and is queued from its callback.
            sourceManager.setLoading(true);
            // 如果没有checkLocal就直接queue Source
            if (currentSource instanceof ImageSource) {
                ((ImageSource) currentSource).checkLocalFile(mContext, new Callback() {
                    @Override
                    public void callback() {
                        queueSource(currentSource);
                    }
                });
            } else {
                queueSource(currentSource);
            }
        }
    }

    /**
     * Runs on the GL thread from a queued task, and only while sceneReady is false. If texture
     * creation fails, the bundled black image is used so the model still gets a texture.
     */
    private void loadSource(final DataSource source) {

        Logger.info("dev_test","initModelBySource begin:"+Thread.currentThread().getName());

        SourceException sourceException = null;
        try {
            playback.createTexture(this, source);
        }
        catch (SourceException e)
        {
            sourceException = e;

            Logger.error("dev", "load Texture failed , the source url :" + source.getData().toString());

            // 加载失败，则默认加载一个指定的图片
            playback.setTexture(new Texture("image", R.raw.black));
        }

        // The model is initialised from the source before it receives the texture and joins the
        // scene root.
        model.initModel(source);

        model.updateTexture(playback.getTexture());

        rootObject.addChild(model);

        // Static sources finish here, and an error from createTexture is reported through
        // onSourceError. Other sources go to the player asynchronously and finish in
        // onFrameAvailable or onError.
        if (isStaticSource(source))
        {


            // 加载经过SourceManager回调
            if (sourceException==null)
            {
                sourceManager.onSourceLoaded(source);

                // View time is recorded only when the data is a String, at position 0 for a still
                // source.
                if (source.getData() instanceof String)
                    tracker.recordViewTime((String) source.getData(), 0);
            }
            else
            {
                sourceManager.onSourceError(sourceException);
            }

        }
        else
        {
            pendingLoad = true;
            setDataSource(source);
        }

        // Set before the permit is released. A setModel thread woken by the permit then queues its
        // swap behind this load, and loads queued later take the replaceSource path.
        sceneReady = true;

        loadGate.release();
    }

    /**
     * Queues the player load as a further frame task, which runs after the current one. The data
     * is cast to String, so player-backed sources must carry a String.
     */
    private boolean setDataSource(final DataSource source)
    {
        return internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask()
            {
                // IMP: 异步接口setDataSource
                playback.loadSource((String) source.getData());
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // Example after onPrepared: the first frame arrives with frameCount 0 and is skipped. The
        // second sees 1 and frameReady true, so it reports the pending source as loaded with the
        // player's current position. The third finds frameReady false and is only forwarded.
        if (frameCount >= 1)
        {
            if (frameReady && surfaceTexture != null)
            {
                frameReady = false;

                if (pendingLoad)
                {
                    pendingLoad = false;

                    // ----------------- loading --> loaded ----------------
                    sourceManager.onSourceLoaded(sourceManager.getCurrentSource());

                    if (sourceManager.getCurrentSource().getData() instanceof String)
                        tracker.recordViewTime((String) sourceManager.getCurrentSource().getData(),
                                playback.getPlayer().getCurrentPosition());
                }
            }

            if (frameListener != null)
            {
                frameListener.onFrameAvailable(surfaceTexture);
            }
        }
        // Incremented for skipped frames too, which is what lets the second frame through.
        frameCount++;
    }

    protected void initPlayback() {

        org.rajawali3d.materials.textures.ISurfacePlayer defaultPlayback = player.create(this);

        PlayerTextureProvider provider = new PlayerTextureProvider();
        provider.setPlayer(defaultPlayback);

        playback = new SourceTextureHolder(mContext, provider, this);

    }

    /**
     * Re-arms completion; resetting frameCount means the first frame after preparation is skipped
     * again.
     */
    @Override
    public void onPrepared()
    {
        frameReady = true;
        frameCount = 0;
    }

    @Override
    public void onError(int what, int extra)
    {
        // An error is reported only while a load is pending, and only once, with the player's what
        // code; errors after a source has loaded go unreported here.
        if (pendingLoad)
        {
            pendingLoad = false;
            sourceManager.onSourceError(new SourceException(what, sourceManager.getCurrentSource()));
        }
    }

    /**
     * These types finish loading inside the frame task, with no player round trip.
     */
    private boolean isStaticSource(DataSource source)
    {
        return source.getType() == SOURCE_TYPE.IMAGE
                || source.getType() == SOURCE_TYPE.BITMAP
                || source.getType() == SOURCE_TYPE.TEXTURE;
    }

    /**
     * Returns false when a load is already in progress. For an ImageSource, a present player is
     * stopped and the load is queued after checkLocalFile, and true is returned before queueing
     * happens. Other sources return whether the frame task was accepted. Two concurrent canLoad
     * calls cannot both pass the isLoading check.
     */
    @Override
    public synchronized boolean canLoad()
    {
        boolean success = false;

        // IMP: 如果Source正在进行加载,则放弃此次Source
        if (sourceManager.isLoading())
        {
            Logger.error("error", "SourceManager has loading source ,can't load other!!");
        }
        else
        {
            Logger.info("dev_test","setTextureDirty");
            sourceManager.setLoading(true);

            final DataSource source = sourceManager.getCurrentSource();

            if (source != null && source instanceof ImageSource)
            {
                if (playback.getPlayer() != null)
                {
                    Logger.info("zzzz", "stop player!!");

                    playback.getPlayer().stop();
                }

                // IMP:加载图片时,进行获取本地文件的操作
                ((ImageSource) source).checkLocalFile(mContext, new Callback() {
                    @Override
                    public void callback()
                    {
                        queueSource(source);
                    }

                });

                success = true;
            }
            else
            {
                // IMP: 加载其他任何类型的Source
                success = queueSource(source);
            }
        }

        return success;
    }

    /**
     * Defers the load to the GL thread. sceneReady is checked when the task runs, so two tasks
     * queued before the first load give one loadSource followed by one replaceSource. A null
     * source queues a task that does nothing.
     */
    public boolean queueSource(final DataSource source)
    {
        return internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask()
            {
                if (source != null) {
                    // POINT: 第一次要生成texture，之后是replace texture
                    if (!sceneReady)
                    {
                        loadSource(source);
                    }
                    else
                    {
                        replaceSource(source);
                    }
                }
            }
        });

    }

    /**
     * Handles second and later loads: the model stays in the scene and is updated with updateModel
     * rather than rebuilt with initModel.
     */
    private void replaceSource(DataSource source) {

        Log.i("cccc","reloadTextureAndModel");

        SourceException sourceException = null;
        try {
            playback.loadTexture(SourceRenderer.this, source);
        }
        catch (SourceException e)
        {
            sourceException = e;
            Logger.error("dev", "replace Texture failed , the source url :" + source.getData().toString());
            // 加载错误，加载一张黑色的图片进去进行代替
            playback.setTexture(new Texture("image", R.raw.black));
            Log.i("cccc","reloadTextureAndModel failed");
        }
        catch (Exception e)
        {
            // Other exceptions get the same black-texture fallback, but only a SourceException is
            // kept for the error report below.
            Logger.error("dev", "replace Texture failed , the source url :" + source.getData().toString());
            // 加载错误，加载一张黑色的图片进去进行代替
            playback.setTexture(new Texture("image", R.raw.black));
            Log.i("cccc","reloadTextureAndModel Exception");
        }

        Log.i("cccc","reloadTextureAndModel updateTexture");
        model.updateTexture(playback.getTexture());
        Log.i("cccc","reloadTextureAndModel updateModel");
        model.updateModel(source);

        Log.i("cccc","reloadTextureAndModel finish callback");
        if (isStaticSource(source))
        {
            if (sourceException==null)
            {
                sourceManager.onSourceLoaded(source);
                Log.i("cccc","reloadTextureAndModel finish finish");
                if (source.getData() instanceof String)
                    tracker.recordViewTime((String) source.getData(), 0);
            }
            else
            {
                sourceManager.onSourceError(sourceException);
                Log.i("cccc","reloadTextureAndModel finish error");
            }
        }
        else
        {
            pendingLoad = true;
            setDataSource(source);
            Log.i("cccc","reloadTextureAndModel finish setdataSource");
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);

        // Touch events go to the registered input modules after the base hook.
        if (inputDispatcher != null)
            inputDispatcher.dispatch(1, event);
    }

    public SourceLoader getSourceManager() {
        return sourceManager;
    }

    public RenderModuleManager getInputDispatcher() {
        return inputDispatcher;
    }

    public SourceTextureHolder getPlayback() {
        return playback;
    }

    /**
     * Called from the base initScene, which first runs inside a surface size change after the
     * default viewport size is set, so the factory positions items for the actual surface size.
     */
    @Override
    public List<RenderItem> createItems() {
        itemFactory.setPosition(mDefaultViewportWidth, mDefaultViewportHeight);
        return itemFactory.collectObjects(this);
    }

    @Override
    public void prepareItem(int index, RenderItem item) {
        // The factory's enter and exit hooks bracket each item's draw with the shared camera. A
        // perspective camera takes its projection from the item's own size, for example 960 by
        // 1080, while an orthographic camera keeps its matrix.
        itemFactory.onHoverEnter( index, item, model.getTracker() );
        if (!(model.getTracker() instanceof OrthographicCamera)) {
            model.getTracker().setProjectionMatrix( (int)item.getWidth(), (int)item.getHeight() );
        }
        // IMP: 分镜头渲染
        if (model.isInitialized() && model.isReady()) {
            // Sphere switching waits until the model is both initialised and ready, because it
            // looks the children up by name.
            updateSphereVisibility(index);
        }

    }

    @Override
    public void finishItem(int index, RenderItem item) {
        itemFactory.onHoverExit( index, item , model.getTracker());
    }

    /**
     * Item 1 sees only sphere.1, and item 0 and every other index see only sphere.0; with three
     * items, the third draws sphere.0. Both named children must exist in the model.
     */
    private void updateSphereVisibility(int index) {
        if (index==0) {
            model.getChildByName("sphere.0").setVisible(true);
            model.getChildByName("sphere.1").setVisible(false);
        }
        else if (index==1) {
            model.getChildByName("sphere.0").setVisible(false);
            model.getChildByName("sphere.1").setVisible(true);
        }
        else {
            model.getChildByName("sphere.0").setVisible(true);
            model.getChildByName("sphere.1").setVisible(false);
        }
    }

    @Override
    protected void onRender(long elapsedFrameTime, double deltaTime)
    {
        if (listener != null)
        {
            listener.onPreRender();
        }

        if (inputDispatcher != null)
        {
            // Input modules run first in the frame, ahead of the texture update and item drawing.
            inputDispatcher.dispatch(2);
        }

        if (playback != null)
        {
            // Updates the source texture before any item is drawn from it.
            playback.updateTexture();
        }

        // IMP: 渲染流程
        super.onRender(elapsedFrameTime, deltaTime);

        // 渲染OverLay提示
        if(menu != null) {
            // The overlay is updated after all items and post-processing have drawn.
            menu.updateFocus(model);
        }

        if (listener != null)
        {
            listener.onPostRender();
        }
    }

    /**
     * The source is read when the swap is requested, not when it runs. On the GL thread the new
     * model is initialised and textured, and it replaces the old one within one frame task. The
     * projection is reapplied so the new model's tracker gets orientation and field of view, and
     * the callback runs on that thread afterwards.
     */
    private void replaceModel(final PanoModel model,final Callback callback)
    {
        final DataSource source = sourceManager.getCurrentSource();

        internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {

                Logger.info("dev_test","replaceRenderModel begin:"+Thread.currentThread().getName());
                // 重新初始化model
                model.initModel(source);

                model.updateTexture(playback.getTexture());

                rootObject.removeChild(SourceRenderer.this.model);

                SourceRenderer.this.model = model;
                rootObject.addChild(SourceRenderer.this.model);

                applyProjection(projection);

                rootObject.markLightingDirty();

                if (callback != null)
                {
                    callback.callback();
                }

                Logger.info("dev_test","replaceRenderModel end:"+Thread.currentThread().getName());
            }
        });
    }

    /**
     * Before the first load, a helper thread waits for loadSource's single permit, so the new
     * model is initialised after the source has set up the texture; an interrupt while waiting
     * still goes on to the swap. Otherwise the swap is queued at once.
     */
    public void setModel(final PanoModel model, final Callback callback)
    {
        // 队列化切换
        if(!sceneReady)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadGate.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    replaceModel(model,callback);
                }
            }).start();
        }
        else
        {
            replaceModel(model,callback);
        }
    }



    /**
     * Returns the controller's first scene object, or null when there is no controller or it has
     * no objects.
     */
    private ATransformable3D pickItem(SceneController module)
    {
        ATransformable3D result = null;
        if (module != null)
        {
            ATransformable3D[] items = module.getSceneObjects();
            if (items != null && items.length > 0)
            {
                result = items[0];
            }
        }
        return result;
    }

    /**
     * Chooses whose orientation applyProjection rotates. With neither module registered, it is the
     * model. With only ModelBinding, or with both and OrientationTracker disabled, it is
     * ModelBinding's first scene object. When OrientationTracker is registered alone, or is
     * enabled alongside ModelBinding, it is nothing.
     */
    private ATransformable3D resolveMainItem()
    {
        ATransformable3D mainRendered = null;

        PanoModel defaultModel = model;

        SceneController modelBinding   = inputDispatcher.getModule( ModelBinding.class.getSimpleName() );
        SceneController gyroControl    = inputDispatcher.getModule( OrientationTracker.class.getSimpleName() );

        if(modelBinding!=null&&gyroControl==null)
        {
            mainRendered = pickItem(modelBinding);
        }
        else if(modelBinding==null&&gyroControl!=null)
        {
            mainRendered = null;
        }
        else if (modelBinding!=null&&gyroControl!=null){
            if(modelBinding.isEnabled()&&gyroControl.isEnabled()==false){
                mainRendered = pickItem(modelBinding);
            }
            else if (modelBinding.isEnabled()==false&&gyroControl.isEnabled()==false)
            {
                mainRendered = pickItem(modelBinding);
            }
            else
            {
                mainRendered = null;
            }
        }
        else
        {
            mainRendered = defaultModel;
        }
        return mainRendered;
    }

    public ProjectionSet getProjection()
    {
        return projection;
    }

    /**
     * Converts the camera's current orientation through the projection rather than replacing it,
     * and takes the field of view from getYaw for the factory's order. Needs model, itemFactory
     * and inputDispatcher set.
     */
    private void applyProjection(ProjectionSet projection) {

        this.projection = projection;
        model.getTracker().setOrientation(projection.toOrientation(model.getTracker().getOrientation()));

        model.getTracker().setFieldOfView( projection.getYaw(itemFactory.getOrder()) );

        ATransformable3D mainRendered = resolveMainItem();
        if (mainRendered != null)
            mainRendered.setOrientation(projection.toOrientation(mainRendered.getOrientation()));
    }

    @Override
    public synchronized void onRenderSurfaceSizeChanged(GL10 gl, int w, int h)
    {
        // Listeners are told after the base class has stored the size, built the scene if needed
        // and started rendering.
        super.onRenderSurfaceSizeChanged(gl, w, h);

        if (listener != null)
        {
            listener.onSurfaceSizeChanged(w, h);
        }
    }

    public RenderItemFactory getItemFactory() {
        return itemFactory;
    }

    private MenuOverlay menu;

    /**
     * The base release runs first, destroying the scenes, resetting the model and releasing the
     * texture holder; the loader, input modules, item factory and menu follow. sourceManager,
     * inputDispatcher, itemFactory and menu are dereferenced without checks, so they must still be
     * set when this runs.
     */
    @Override
    public void release()
    {
        Logger.info("dev_test", "onDestroy:"+Thread.currentThread().getName());
        super.release();

        sourceManager.release();
        sourceManager = null;

        inputDispatcher.release();
        inputDispatcher = null;

        // 防止内存泄漏
        if (player!=null)
        {
            player = null;
        }

        if (projection!=null)
        {
            projection = null;
        }

        itemFactory.reset();
        itemFactory = null;

        if (textureController!=null)
        {
            textureController = null;
        }

        if (frameListener!=null)
        {
            frameListener = null;
        }

        menu.dispose();
        menu = null;
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                 int xPixelOffset, int yPixelOffset) {
    }

    /**
     * Called from the render loop: the pre and post callbacks bracket each frame's drawing and
     * menu update, and the size callback comes after the base class has applied the new size.
     */
    public interface RenderListener
    {
        void onPreRender();
        void onSurfaceSizeChanged(int width, int height);
        void onPostRender();
    }

}
