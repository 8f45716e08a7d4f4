/*
 * Describes one photo upload. The constructor works out the file to send, the upload URL and a
 * remote name built from the photo id and the path's extension. The uploading code then reads and
 * sets the request's pause, cancel, state and header fields. Calling resumeFrom records a byte
 * offset and cuts the remaining bytes into Block ranges of 262144 bytes each. Progress and outcome
 * are reported through the nested UploadListener.
 */
package cn.dradaria.neoshare.service.fileupload;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.model.Block;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileUploadRequest {
    private Photo photo;
    private File file;
    /**
     * Byte position the upload resumes from. It stays zero until resumeFrom is called, and it is
     * added to every piece boundary.
     */
    private long offset;
    private boolean paused;
    private boolean cancelled = false;
    private Map<String, String> headers;
    private boolean resumable = false;
    private UploadListener listener;
    private String fileKey;
    private String uploadUrl;
    private int uploadState;
    /**
     * Only splitPieces fills this list, so it stays null until resumeFrom runs.
     */
    private List<Block> pieces;
    private String remoteName;

    public boolean isResumable() {
        return resumable;
    }

    public FileUploadRequest(Photo photo, String url,
                             boolean resumable, UploadListener listener) {
        LogUtil2.logFeedError("FileUploadRequest file photoId="+photo.getPhotoId()
                +";filePath="+photo.getUrl());

        this.uploadUrl = url;

        String appUid = AccountPrefs.getAppUid(XApplication.getContext());
        // When an app uid is stored, it is appended as a query string, so getFilePath returns the
        // URL with that query attached. An empty uid leaves the URL as given.
        if (!TextUtils.isEmpty(appUid)) {
            this.uploadUrl += "?testvalue=" + appUid;

        }

        this.listener = listener;
        this.resumable = resumable;
        this.photo = photo;
        this.file = new File(photo.getDisplayPath());
        fileKey = photo.getEffectivePhotoId();
        // The extension comes from the compressed path or the photo URL, not from the display path
        // opened above.
        remoteName = fileKey+"."+getFileExtension();
    }

    public void setPaused(boolean pause) {
        paused = pause;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getRemoteName(){
        return remoteName;
    }
    private String getFileExtension() {
        String path;
        if (photo.getCompress()) {
            path = photo.getCompressLocalPath();
        } else {
            path = photo.getUrl();
        }
        LogUtil2.logInfoTag("tmktmk", "getFileType path = " + path);
        // Takes the text after the last dot, so a path with no dot yields the whole path.
        String[] split = path.split("\\.");
        return split[split.length - 1];
    }

    public void resumeFrom(long position) {
        // The offset must be set before splitPieces, because that method measures the remaining
        // length from it.
        this.offset = position;
        uploadState = 6;
        splitPieces();
    }

    private void splitPieces() {
        pieces = new ArrayList<Block>();
        long length = file.length() -  offset;
        int pieceNum;
        // Ceiling division. For example, a file length of 600000 with offset 100000 leaves 500000
        // bytes, and 500000 / 262144 is 1 with a remainder, so there are two pieces.
        if (length % 262144L == 0) {
            pieceNum = (int)(length / 262144L);
        } else {
            pieceNum = (int)(length / 262144L) + 1;
        }
        for (int i = 0; i < pieceNum; i++) {
            // Only the final piece is flagged last. When no bytes remain, there are zero pieces
            // and the list is left empty.
            boolean last = i == pieceNum - 1;
            Block block = new Block(i, getPieceStart(i), getPieceEnd(i, pieceNum), last);
            pieces.add(block);
        }
    }

    private long getPieceStart(int num) {
        return num * 262144 + offset;
    }

    private long getPieceEnd(int num, int pieceNum) {
        // Each inner piece ends one byte before the next one starts, and the last piece ends at
        // the file's final byte. Continuing the example, piece 0 spans 100000..362143 and piece 1
        // spans 362144..599999.
        return num < pieceNum - 1 ? (num + 1) * 262144 - 1 + offset : file.length() - 1;
    }

    public String getFileKey() {
        return fileKey;
    }

    public File getFile() {
        return file;
    }

    public long getOffset() {
        return offset;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * Returns the upload URL, including any query added in the constructor, not a local file path.
     */
    public String getFilePath() {
        return uploadUrl;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public UploadListener getListener() {
        return listener;
    }

    public int getState() {
        return uploadState;
    }

    public void setState(int state) {
        uploadState = state;
    }

    public interface UploadListener {
        void onProgress(FileUploadRequest request, long progress);

        void onSuccess(FileUploadRequest request);

        void onError(FileUploadRequest request, RequestException exception);
    }
}
