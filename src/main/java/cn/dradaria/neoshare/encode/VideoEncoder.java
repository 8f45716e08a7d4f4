/*
 * Java side of a native video encoder. The class loads its native library once, when it is first
 * initialized, and each native method works on a VideoEncoderStruct.
 */
package cn.dradaria.neoshare.encode;

public class VideoEncoder {

    static {
        System.loadLibrary("nubiaffmpeg");
    }

    public native void encodeVideoStruct(VideoEncoderStruct videoEncoderStruct);

    public native void releaseVideoStruct(VideoEncoderStruct videoEncoderStruct);

    public native void createVideoStruct(VideoEncoderStruct videoEncoderStruct);

    public native void stopEncodeVideoStruct(VideoEncoderStruct videoEncoderStruct);


}
