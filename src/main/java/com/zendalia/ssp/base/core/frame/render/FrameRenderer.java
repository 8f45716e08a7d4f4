/*
 * View-backed renderer for a single AdData. loadAd reports with a boolean, and isReady can be
 * polled before drawing. A MediaPlayer prepared listener and a DrawCallback can be attached, and
 * drawFrame renders at a given scale. The drawText overloads write text into the box from (x1, y1)
 * to (x2, y2) and return a RectF. release lets the owner free the renderer.
 */
package com.zendalia.ssp.base.core.frame.render;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.View;

import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.frame.callback.DrawCallback;

/**
 * 渲染器,View接口
 */
public interface FrameRenderer {
	
	public View getView();
	
	public boolean loadAd(AdData adData);
	
	public boolean isReady();
	
	public void release();

	public long[] getErrImpTiem();

	public void setPrepareListen(MediaPlayer.OnPreparedListener onPreparedListener);

	public void setOnDrawListener(DrawCallback drawCallback);

	public void drawFrame(Canvas canvas, final float scale);

	/**
	 * The overloads differ only in their last options: a text size, fake bold, or fake bold with a
	 * background toggle.
	 */
	public RectF drawText(Canvas canvas, String text, int x1, int y1, int x2, int y2, int textSize);

	public RectF drawText(Canvas canvas, String text, int x1, int y1, int x2, int y2, boolean fakeBoldText);

	public RectF drawText(Canvas canvas, String text, int x1, int y1, int x2, int y2, boolean fakeBoldText, boolean bShowBackGround);
}
