/*
 * Lays out each cover-flow page from its offset to the current page. ViewPager calls transformPage
 * for every visible page, and rotation, scale and horizontal shift are each derived from that
 * offset. A factor of zero turns its effect off, and the three effects do not depend on each
 * other.
 */
package cn.dradaria.neoshare.discovery.gallery.coverflow.core;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import cn.dradaria.neoshare.discovery.gallery.coverflow.CoverflowMath;

public class CoverTransformer
  implements ViewPager.PageTransformer
{
  private float mRotationAngle = 0.0F;
  public float mScaleFactor = 0.0F;
  private float mTranslationFactor = 0.0F;
  private float mTranslationLimit = 0.0F;

  public CoverTransformer(float scaleFactor, float translationFactor, float translationLimit, float rotationAngle)
  {
    this.mScaleFactor = scaleFactor;
    this.mTranslationFactor = translationFactor;
    this.mTranslationLimit = translationLimit;
    this.mRotationAngle = rotationAngle;
  }

  @Override
  public void transformPage(View view, float position)
  {
    // Logs every call, and the pager calls this for each visible page as it scrolls.
    Log.d("CoverTransformer", "position:" + position);
    if (this.mRotationAngle != 0.0F)
    {
      // Rotation grows with distance but stops at the configured angle. With 40 degrees, position
      // -0.5 gives 20 and position -2 gives 40. Pages right of centre get the negative value.
      float rotation = Math.min(this.mRotationAngle, Math.abs(this.mRotationAngle * position));
      view.setRotationY(position < 0.0F ? rotation : -rotation);
    }
    if (this.mScaleFactor != 0.0F)
    {
      // Shrinks with distance and never goes below 0.3. Factor 0.2 gives 0.8 at position 1 and
      // reaches the 0.3 floor from position 3.5.
      float scale = CoverflowMath.clamp(1.0F - Math.abs(this.mScaleFactor * position), 0.3F, 1.0F);
      view.setScaleX(scale);
      view.setScaleY(scale);
    }
    if (this.mTranslationFactor != 0.0F)
    {
      float translation = position * this.mTranslationFactor;
      if (this.mTranslationLimit != 0.0F)
      {
        // extra offset of at most 50, pointing away from the centre page
        float offset = CoverflowMath.clamp(Math.abs(this.mTranslationLimit * position), 0.0F, 50.0F);
        // With factor -100, limit 30 and position 1 this gives 30 + -100 = -70.
        translation = (position > 0.0F ? offset : -offset) + translation;
      }
      view.setTranslationX(translation);
    }
  }
}
