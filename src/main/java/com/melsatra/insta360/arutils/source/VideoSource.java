/*
 * Video-backed DataSource whose data is a path or URL string and whose source type starts as
 * VIDEO. Constructors that do not receive an explicit type fire a background check of plain-http
 * m3u8 playlists, which can later switch the type to LIVE_STREAM. The fisheye texture is built
 * lazily on first request, from the supplied offset or else from an offset read through
 * ARMetadataRetriever. The model type comes from the same retriever's metadata, keyed by the data
 * and the current type.
 */
package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;
import android.util.Base64;

import com.melsatra.insta360.arutils.metadata.ARMetadata;
import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.arutils.vo.FishEyeTexture;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

@Instrumented
public class VideoSource extends Source<String> {
    /**
     * Read by getType and written by the probe thread, so callers that read it before the probe
     * finishes still see VIDEO.
     */
    protected SOURCE_TYPE sourceType = SOURCE_TYPE.VIDEO;

    /**
     * The string constructor is one of two that probe for a live m3u8.
     */
    public VideoSource(String data) {
        this.data = data;
        checkLiveStream();
    }

    /**
     * Neither probes nor changes the type, so a File source always stays VIDEO.
     */
    public VideoSource(File data) {
        this.data = data.getAbsolutePath();
    }

    public VideoSource(String url, SOURCE_TYPE type) {
        this.data = url;
        this.sourceType = type;
    }

    public VideoSource(String data, String offsetUrl) {
        this.data = data;
        this.offset = offsetUrl;
        checkLiveStream();
    }

    public VideoSource(String data, String offsetUrl, SOURCE_TYPE type) {
        this.data = data;
        this.sourceType = type;
        this.offset = offsetUrl;
    }

    @Override
    public MODEL_TYPE getModelType() {
        ARMetadata metadata = ARMetadataRetriever.getInstance().getARMetadata(data, getType());
        if (metadata != null && metadata.getSpherical() != null) {
            // Only an exact SPHERICAL_MONO name is mapped here; any other value, or missing
            // metadata, defers to the inherited choice.
            if (metadata.getSpherical().equals(MODEL_TYPE.SPHERICAL_MONO.getName())) {
                return MODEL_TYPE.SPHERICAL_MONO;
            } else {
                return super.getModelType();
            }
        }
        return super.getModelType();
    }

    // An http m3u8 playlist is probed in the background; a live playlist switches the type to LIVE_STREAM
    private void checkLiveStream() {
        if(data.toLowerCase().startsWith("http://") && data.toLowerCase().endsWith(".m3u8")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isLiveSource = VideoSource.isLiveM3u8Source(VideoSource.this.data);
                    if(isLiveSource) {
                        sourceType = SOURCE_TYPE.LIVE_STREAM;
                    }
                }
            }).start();
        }
    }

    @Override
    public FishEyeTexture getTextureVO() {
        // Built once: after textureVO is set, later calls return it unchanged. An explicitly
        // supplied offset takes priority over one loaded from metadata.
        if (textureVO == null) {
            if (!TextUtils.isEmpty(offset)) {
                applyOffset(offset);
            }else {
                String strOffset = loadOffset(data);
                applyOffset(strOffset);
            }
            // offsetSet is only raised when an offset produced a texture; the default texture
            // leaves it as it was.
            if (textureVO == null) {
                textureVO = getDefaultTextureVO();
            } else {
                offsetSet = true;
            }
        }
        return textureVO;
    }

    public boolean hasOffset() {
        // Forces the lazy texture build so offsetSet reflects whether an offset was actually
        // applied.
        if (textureVO == null) {
            getTextureVO();
        }
        return offsetSet;
    }

    @Override
    public SOURCE_TYPE getType() {
        return sourceType;
    }

    private String loadOffset(String dataUrl) {
        String strOffset = null;
        strOffset = ARMetadataRetriever.getInstance().getOffset(dataUrl, getType());
        Logger.info("video", "strOffset:" + strOffset);
        // Empty offsets become null; otherwise Base64 content is decoded first and the decoded
        // text must then pass isOffsetData or it is discarded as null.
        if(TextUtils.isEmpty(strOffset)) {
            Logger.warn("offset", "offset is null!!!!:");
            strOffset = null;
        }else {
            if(isBase64Data(strOffset)) {
                strOffset = new String(Base64.decode(strOffset, Base64.DEFAULT));
            }
            if (!isOffsetData(strOffset)) {
                Logger.warn("offset", "是offset数据:" + strOffset);
                strOffset = null;
            }
        }
        return strOffset;
    }

    /**
     * Blocking HTTP GET of the playlist, which is why checkLiveStream runs it on its own thread. A
     * body starting with "#EXTM3U" but lacking "#EXT-X-ENDLIST" counts as live; with the end tag
     * it is on-demand. Failed requests, non-success codes, exceptions or memory errors all yield
     * false.
     */
    public static boolean isLiveM3u8Source(String url) {
        boolean isM3u8LiveResource = false;
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = OkHttpInstrumentation.newCall3(httpClient, request).execute();
            if (response.isSuccessful()) {
                String str = response.body().string();
                if(str.startsWith("#EXTM3U")) {
                    if(str.contains("#EXT-X-ENDLIST")) {
                        isM3u8LiveResource = false;
                        Logger.info("xym", "是点播资源");
                    }else {
                        isM3u8LiveResource = true;
                        Logger.info("xym", "是直播资源");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return isM3u8LiveResource;
    }
}
