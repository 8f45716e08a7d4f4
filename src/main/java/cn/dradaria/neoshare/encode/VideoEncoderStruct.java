/*
 * Plain settings holder passed to VideoEncoder's native methods; rotation starts at -1, while the
 * other numeric fields start at 0.
 */
package cn.dradaria.neoshare.encode;

public class VideoEncoderStruct {
    public boolean rescale;
    public boolean supportBreakPoint;
    public int width;
    public int height;
    public int rotation = -1;
    public String srcFileName;
    public String destFileName;
    public VideoEncoderListener videoEncoderListener;
}
