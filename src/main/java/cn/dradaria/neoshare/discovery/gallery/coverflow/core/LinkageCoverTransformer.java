/*
 * Applies the same cover-flow layout to pages of a LinkagePager. Scale, shift and Y rotation are
 * each derived from the page's offset and are skipped when their factor is zero. Unlike the
 * ViewPager transformer, it does not log and does not cap the rotation.
 */
package cn.dradaria.neoshare.discovery.gallery.coverflow.core;

import android.support.v4.view.LinkagePager;
import android.view.View;

import cn.dradaria.neoshare.discovery.gallery.coverflow.CoverflowMath;

public class LinkageCoverTransformer
  implements LinkagePager.PageTransformer
{
  private float mRotationAngle = 0.0F;
  public float mScaleFactor = 0.0F;
  public float mTranslationFactor = 0.0F;
  public float mTranslationLimit = 0.0F;

  public LinkageCoverTransformer(float scaleFactor, float translationFactor, float translationLimit, float rotationAngle)
  {
    this.mScaleFactor = scaleFactor;
    this.mTranslationFactor = translationFactor;
    this.mTranslationLimit = translationLimit;
    this.mRotationAngle = rotationAngle;
  }

  @Override
  public void transformPage(View view, float position)
  {
    if (this.mScaleFactor != 0.0F)
    {
      // Scale is 1 at the centre page and is clamped to the 0.3 to 1 range. Factor 0.5 gives 0.75
      // at position 0.5.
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
        translation = (position > 0.0F ? offset : -offset) + translation;
      }
      view.setTranslationX(translation);
    }
    if (this.mRotationAngle != 0.0F)
    {
      // There is no upper bound here: angle 30 at position 2 gives 60 degrees, with the sign
      // flipped for pages right of centre.
      float rotation = Math.abs(this.mRotationAngle * position);
      view.setRotationY(position < 0.0F ? rotation : -rotation);
    }
  }
}
