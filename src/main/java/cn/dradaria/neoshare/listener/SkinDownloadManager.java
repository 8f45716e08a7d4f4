/*
 * Starts skin zip downloads through the shared Downloader and relays their outcome to the main
 * thread. Each download registers a SkinDownloadListener in downloadingTasks, and that entry
 * blocks a second download for the same skin id. The listener ignores Downloader callbacks for
 * other URLs and posts the skin id with code 3 for completion or 4 for error to a main-looper
 * Handler. On error the handler drops the entry. On completion, when a DownloadCompleteListener is
 * set, it reports the id and then drops the entry.
 */
package cn.dradaria.neoshare.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.service.DownloadListener2;
import cn.dradaria.neoshare.service.Downloader;
import cn.dradaria.neoshare.utils.HandlerUtil;

import java.util.ArrayList;
import java.util.List;

public class SkinDownloadManager {
    /**
     * One listener per skin id currently downloading; entries are added in download and removed by
     * the handler.
     */
    private List<SkinDownloadListener> downloadingTasks;
    private DownloadCompleteListener listener;
    /**
     * Bound to the main looper, so completion callbacks and list removals run on the UI thread
     * whichever thread Downloader reports from.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: // download complete
                    if (listener != null){
                        Object obj = msg.obj;
                        // The instanceof test also rejects null; obj is expected to be the skin id
                        // posted by SkinDownloadListener.
                        if (obj != null && obj instanceof String){
                            listener.onDownloadComplete((String)obj);
                            removeDownloading((String)obj);
                        }
                    }
                    break;
                case 4: // download error
                    Object obj = msg.obj;
                    if (obj != null && obj instanceof String){
                        removeDownloading((String)obj);
                    }
                    break;
            }
        }
    };


    public SkinDownloadManager() {
        super();
        downloadingTasks = new ArrayList<SkinDownloadListener>();
    }


    /**
     * Does nothing for a null model, an empty save path, or a skin id that already has an entry in
     * downloadingTasks.
     */
    public void download(SkinModel skinModel, String savePath){
        if (skinModel == null || TextUtils.isEmpty(savePath)){
            return;
        }
        if (isDownloading(skinModel.getSkinId())){
            return;
        }

        // The listener is registered with Downloader before the download is started, so callbacks
        // for this URL reach it.
        SkinDownloadListener listener = new SkinDownloadListener(skinModel);
        downloadingTasks.add(listener);
        Downloader.INSTANCE.addOnDownloadListener(listener);
        Downloader.INSTANCE.download(skinModel.getZipUrl(), savePath);
    }

    private boolean isDownloading(String skinId){
        for (SkinDownloadListener listener : downloadingTasks){
            // Matches by equals on the skin id; the first matching entry counts as downloading.
            if (skinId.equals(listener.getSkinId())){
                return true;
            }
        }
        return false;
    }

    private void removeDownloading(String skinId){
        for (SkinDownloadListener listener : downloadingTasks){
            if (skinId.equals(listener.getSkinId())){
                // The break right after the removal keeps the for-each loop from calling next on
                // the changed ArrayList, which would throw ConcurrentModificationException.
                downloadingTasks.remove(listener);
                break;
            }
        }
    }

    public void setListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Captures the zip URL and skin id at construction; because it is registered on the shared
     * Downloader, it may receive callbacks for other downloads and filters them by exact URL.
     */
    class SkinDownloadListener implements DownloadListener2{
        private String skinId;
        private String zipUrl;
        private SkinModel skinModel;
        public SkinDownloadListener(SkinModel skinModel) {
            this.skinModel = skinModel;
            this.zipUrl = skinModel.getZipUrl();
            this.skinId = skinModel.getSkinId();
        }

        public String getSkinId() {
            return skinId;
        }

        /**
         * Start events are not used.
         */
        @Override
        public void onStart(String url, String fileName) {

        }

        /**
         * Progress events are not used.
         */
        @Override
        public void onProgress(String url, String fileName, float progress) {

        }

        @Override
        public void onError(String url, String fileName) {
            // Only an error for this listener's exact zip URL is forwarded; the handler's case 4
            // reads the skin id as msg.obj.
            if (zipUrl.equals(url)){
                HandlerUtil.postObjectNow(handler, 4, skinModel.getSkinId());
            }
        }

        @Override
        public void onComplete(String url, String fileName) {
            if (zipUrl.equals(url)){
                // Only a completion for this exact URL is forwarded, as code 3 with the skin id.
                HandlerUtil.postObjectNow(handler, 3, skinModel.getSkinId());
            }
        }
    }

    /**
     * Receives the id of a finished skin download, called from the main-looper handler.
     */
    public interface DownloadCompleteListener {
        void onDownloadComplete(String skinId);
    }
}
