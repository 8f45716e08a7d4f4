/*
 * Returns a copy of a bitmap with a logo drawn bottom-centred, optionally followed by "@" plus the
 * given text. All sizes scale with the shorter side relative to 800 pixels. The area of the source
 * under the watermark is cut out and its brightness measured. A bright area gets the black logo
 * and text colour, and a darker one gets the white. The source bitmap is only read, never drawn
 * on.
 */
package cn.dradaria.neoshare.sharesdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.BitmapBrightness;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class WatermarkHelper {

    public static Bitmap addWatermark(Bitmap src, String watermarkText){
        int bitmapWidth = src.getWidth();
        int bitmapHeight = src.getHeight();
        // Scale factor from the shorter side. A 1600x1200 image gives 1200/800 = 1.5, so fontSize
        // 45, logo 171x49, bottom margin 49 and text gap 9, each truncated to int.
        double radio = (Math.min(bitmapWidth,bitmapHeight)+0.0)/800;

        int fontSize = (int) (radio*30);

        int logoWidth = (int) (radio*114);
        int logoHeight = (int) (radio*33);
        int logoMarginBottom = (int) (radio*33);

        int textMarginLeft = (int) (radio*6);
        int textHeight = 0;
        int textBaseline = 0;

        // The result is a new ARGB_8888 bitmap with src painted at the origin. Every later draw
        // goes onto this copy.
        Bitmap wtBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wtBitmap);
        canvas.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // without text the watermark area is just the logo
        int textWidth = logoWidth;
        if (!TextUtils.isEmpty(watermarkText)) {
            paint.setTextSize(fontSize);
            paint.setTypeface(Typeface.SANS_SERIF);
            watermarkText = "@"+watermarkText;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Text height runs from the font's top to its descent. The baseline is raised by the
            // descent so the lowest glyph parts sit on the bottom margin line, level with the
            // logo's bottom.
            textHeight = (int) Math.ceil(fm.descent - fm.top);
            textBaseline = bitmapHeight - logoMarginBottom - (int) fm.descent;
            // Logo, gap and measured text width together, capped at the image width so the centred
            // box never starts left of x = 0.
            textWidth = Math.min(Math.round(paint.measureText(watermarkText))+logoWidth+textMarginLeft,bitmapWidth);
        }
        // Cuts from src the box the watermark will cover. With no text on the 1600x1200 example it
        // is 171x49 at x = (1600-171)/2 = 714, y = 1200-49-49 = 1102.
        Bitmap bitmap = Bitmap.createBitmap(src, (bitmapWidth-textWidth)/2, bitmapHeight - logoMarginBottom-Math.max(logoHeight,textHeight), textWidth, Math.max(logoHeight,textHeight));
        int brightness = BitmapBrightness.getBrightness(bitmap);
        Bitmap logo;
        // Brightness above 180 counts as a light background and gets the dark logo and colour.
        // Anything else, including exactly 180, gets the light ones.
        if(brightness>180){
            paint.setColor(XApplication.getXResource().getColor(R.color.black_watermark_color));
            logo = Bitmap.createScaledBitmap(BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(),R.drawable.watermark_logo_black),logoWidth,logoHeight,true);
        }else{
            paint.setColor(XApplication.getXResource().getColor(R.color.white_watermark_color));
            logo =  Bitmap.createScaledBitmap(BitmapFactoryInstrumentation.decodeResource(XApplication.getXResource(),R.drawable.watermark_logo_white),logoWidth,logoHeight,true);
        }

        // The logo's bottom edge sits radio*33 above the image bottom, the same margin the text
        // baseline uses.
        canvas.drawBitmap(logo, (bitmapWidth-textWidth)/2, (int) (bitmapHeight - logoHeight - radio*33), paint);
        // Text is drawn only when given, as textBaseline is set only then.
        if (!TextUtils.isEmpty(watermarkText)) {
            canvas.drawText(watermarkText, (bitmapWidth-textWidth)/2 + logoWidth + textMarginLeft, textBaseline, paint);
        }
        return wtBitmap;
    }



}
