package cn.dradaria.neoshare.video;

import cn.dradaria.neoshare.encode.NativeVideoEncoder;
import cn.dradaria.neoshare.encode.VideoEncoder;
import cn.dradaria.neoshare.encode.VideoEncoderStruct;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Binds VideoEncoder's JNI methods to the encoder library's stand-in (stubs/), as the device binds them to
 * libnubiaffmpeg (robolectric.properties registers it for every run).
 */
@Implements(VideoEncoder.class)
public class ShadowVideoEncoder {

    @Implementation
    protected void createVideoStruct(VideoEncoderStruct job) {
        NativeVideoEncoder.create(job);
    }

    @Implementation
    protected void encodeVideoStruct(VideoEncoderStruct job) {
        NativeVideoEncoder.encode(job);
    }

    @Implementation
    protected void stopEncodeVideoStruct(VideoEncoderStruct job) {
        NativeVideoEncoder.stop(job);
    }

    @Implementation
    protected void releaseVideoStruct(VideoEncoderStruct job) {
        NativeVideoEncoder.release(job);
    }
}
