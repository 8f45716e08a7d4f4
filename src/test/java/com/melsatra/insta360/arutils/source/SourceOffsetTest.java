package com.melsatra.insta360.arutils.source;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A source's lens offset string parsed into the fish-eye lens model of the panorama player. */
@RunWith(RobolectricTestRunner.class)
public class SourceOffsetTest {
    private static final String TWO_LENSES = "2_575.5_720_720_0_0_0_580.25_2160_720_180_1.5_-2_2880_1440";

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void offsetGivesOneLensModelPerLensWithItsValues() {
        BitmapSource source = new BitmapSource(bitmap());
        source.updateOffset(TWO_LENSES);

        assertTrue(source.hasOffset());
        String texture = source.getTextureVO().toString();
        assertTrue(texture, texture.contains("mCount:2"));
        assertTrue(texture, texture.contains("centerX=720.0, centerY=720.0, centerR=575.5"));
        assertTrue(texture, texture.contains("centerX=2160.0, centerY=720.0, centerR=580.25, yawAngle=180.0, pitchAngle=1.5, rollAngle=-2.0"));
        assertTrue(texture, texture.contains("originWidth=2880, originHeight=1440"));
        // without the lens field: the B-side HuaKe lens, offset version 1
        assertTrue(texture, texture.contains("lenVersion=4, offsetVersion=1"));
    }

    @Test
    public void lensFieldCarriesTypeInLowByteAndOffsetVersionInHighByte() {
        BitmapSource air2 = new BitmapSource(bitmap(), TWO_LENSES + "_" + 0x020B);
        String texture = air2.getTextureVO().toString();
        assertTrue(texture, texture.contains("fieldOfView=210"));
        assertTrue(texture, texture.contains("lenVersion=11, offsetVersion=2"));

        BitmapSource atomV0 = new BitmapSource(bitmap(), TWO_LENSES + "_" + 0x0008);
        assertTrue(atomV0.getTextureVO().toString().contains("lenVersion=8, offsetVersion=1"));
    }

    @Test
    public void emptyOffsetKeepsTheGivenOne() {
        BitmapSource source = new BitmapSource(bitmap(), TWO_LENSES);
        source.updateOffset("");
        assertTrue(TWO_LENSES.equals(source.getOffset()));
        assertFalse(source.offsetSet);
    }
}
