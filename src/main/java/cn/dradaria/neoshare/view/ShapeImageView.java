/*
 * Image view that, when shapeType is ROUND_RECT, paints its drawable through a BitmapShader
 * clipped to a rectangle whose rounded corners are chosen by cornerType; any other shape draws as
 * a plain ImageView. Settings come from the ShapeImageViewAttr attributes, possibly through a
 * referenced style, or from setters that invalidate. onLayout caches the view size; onDraw calls
 * drawBitmapShape, which turns the drawable into a bitmap, builds a scale and offset from the
 * scale type, and fills the path built by buildRoundRectPath. When drawBitmapShape returns false,
 * the view falls back to the normal ImageView drawing.
 */
package cn.dradaria.neoshare.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.NeoLog;

/**
 * 描述: ImageView类，支持绘制标准形状及圆角矩形的图片.
 */
public class ShapeImageView extends ImageView {
    /**
     * Tag for the error logs written when the shaped drawing is skipped.
     */
    private static final String TAG = ShapeImageView.class.getSimpleName();

    /**
     * 图片形状
     */
    private ShapeType shapeType;
    /**
     * 圆角方位
     */
    private CornerType cornerType;
    /**
     * 圆角路径
     */
    private Path clipPath;
    /**
     * 圆角大小
     */
    private int radiusInPx;
    /**
     * View 宽度
     */
    private int viewWidth;
    /**
     * View 高度
     */
    private int viewHeight;

    /**
     * A new shader is made on every shaped draw; paint and matrix are created once and reused.
     */
    private BitmapShader shader;
    private Paint paint;
    private Matrix matrix;


    public ShapeImageView(Context context) {
        this(context, null);
    }

    public ShapeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The TypedArray is recycled once readAttributes has copied the values into fields.
     */
    public ShapeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ShapeImageViewAttr,
                defStyleAttr, 0);
        readAttributes(ta);
        ta.recycle();
        initDrawingObjects(context);
    }

    /**
     * Same as the three-argument form, but defStyleRes is passed to the superclass; this
     * constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShapeImageView(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ShapeImageViewAttr,
                defStyleAttr, 0);
        readAttributes(ta);
        ta.recycle();
        initDrawingObjects(context);
    }

    /**
     * Cases are styleable indices. Index 0 names a style whose attributes are read recursively
     * through this same method. Attributes that are never set leave shapeType and cornerType null
     * and radiusInPx at 0.
     */
    private void readAttributes(TypedArray ta) {
        for (int i = 0; i < ta.getIndexCount(); i++) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case 0:
                    // 引用的样式资源
                    readAttributes(getContext().obtainStyledAttributes(ta.getResourceId(attr, R.style.shape_image_view_style), R.styleable.ShapeImageViewAttr));
                    break;

                case 1:
                    // The attribute's integer is used as an ordinal: 0 is STANDARD and 1 is
                    // ROUND_RECT; any other value throws ArrayIndexOutOfBoundsException.
                    shapeType = ShapeType.values()[ta.getInt(attr, 0)];
                    break;

                case 2:
                    // Ordinals 0 to 8 map to ALL through RIGHT in declaration order.
                    cornerType = CornerType.values()[ta.getInt(attr, 0)];
                    break;

                case 3:
                    radiusInPx = (int) ta.getDimension(attr, 8);
                    break;

                default:
                    break;
            }
        }
    }

    private void initDrawingObjects(Context c) {
        clipPath = new Path();
        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The cached size feeds the radius check and the path size of the cover branch in
        // drawBitmapShape.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null or STANDARD shapeType takes the plain ImageView path.
        if (shapeType == ShapeType.ROUND_RECT) {
            if (!drawBitmapShape(canvas)) {
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    private boolean drawBitmapShape(Canvas canvas) {
        int dx, dy;
        float scaleX;
        float scaleY;

        boolean isBitmapShaded = true;

        // Each failed precondition logs and returns false, so onDraw falls back to the plain
        // drawing.
        if (viewWidth < radiusInPx || viewHeight < radiusInPx) {
            NeoLog.error(TAG, " Error,View's width or height is less than the radius.");
            isBitmapShaded = false;
            return isBitmapShaded;
        }

        if (getDrawable() == null) {
            NeoLog.error(TAG, "Error,drawable is null.");
            isBitmapShaded = false;
            return isBitmapShaded;
        }

        Bitmap bitmap = drawableToBitmap(getDrawable());
        if (bitmap == null) {
            NeoLog.error(TAG, "Error,bitmap is null.");
            isBitmapShaded = false;
            return isBitmapShaded;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // Cover mode: the larger scale makes the bitmap fill the view, and the overflowing axis is
        // centered. Example: a 200x100 bitmap in a 100x100 view gives scale max(0.5, 1) = 1; the
        // bitmap is wider, so dx = (int)((100 - 200) * 0.5 + 0.5) = -49 and dy = 0, and the path
        // covers the whole view.
        if (getScaleType() == ScaleType.CENTER || getScaleType() == ScaleType.CENTER_CROP
                || getScaleType() == ScaleType.CENTER_INSIDE) {
            // CENTER / CENTER_CROP / CENTER_INSIDE: 铺满整个 View

            scaleX = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight()
                    / bitmap.getHeight());
            scaleY = scaleX;

            if (bitmap.getWidth() * getHeight() > bitmap.getHeight() * getWidth()) {
                dx = (int) ((getWidth() - bitmap.getWidth() * scaleY) * 0.5f + 0.5f);
                dy = 0;
            } else {
                dx = 0;
                dy = (int) ((getHeight() - bitmap.getHeight() * scaleX) * 0.5f + 0.5f);
            }

            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(dx, dy);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawPath(buildRoundRectPath(viewWidth, viewHeight),
                    paint);
        } else {
            // 其它缩放类型: 按比例缩放后居中绘制
            scaleX = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight()
                    / bitmap.getHeight());
            scaleY = scaleX;

            float scaledWidth = bitmap.getWidth() * scaleX;
            float scaledHeight = bitmap.getHeight() * scaleY;

            if (bitmap.getWidth() * getHeight() > bitmap.getHeight() * getWidth()) {
                dx = 0;
                dy = (int) ((getHeight() - scaledHeight) * 0.5f + 0.5f);
            } else {
                dx = (int) ((getWidth() - scaledWidth) * 0.5f + 0.5f);
                dy = 0;
            }

            matrix.setScale(scaleX, scaleY);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);

            // Translating the canvas rather than the shader moves the path and the image together,
            // so the rounded corners sit on the scaled image, not on the view; restoreToCount
            // undoes the shift.
            int saveCount = canvas.save();
            canvas.translate(dx, dy);
            canvas.drawPath(buildRoundRectPath((int) (scaledWidth + 0.5f), (int) (scaledHeight + 0.5f)),
                    paint);
            canvas.restoreToCount(saveCount);
        }

        return isBitmapShaded;
    }

    /**
     * Traces the outline clockwise from (radius, 0): each side stops radius short of the corner,
     * and the corner is either a quadratic curve with the corner point as control, for sides that
     * cornerType rounds, or two straight segments meeting at the corner. Too small a size returns
     * the freshly reset, empty path, so the fill draws nothing. A null cornerType matches no
     * branch, so every corner is square.
     */
    private Path buildRoundRectPath(int width, int height) {
        clipPath.reset();
        if (width < radiusInPx || height < radiusInPx) {
            NeoLog.error(TAG, " Error,View's width or height is less than the radius.");
            return clipPath;
        }
        clipPath.moveTo(radiusInPx, 0);
        clipPath.lineTo(width - radiusInPx, 0);
        if (cornerType == CornerType.ALL || cornerType == CornerType.TOP
                || cornerType == CornerType.RIGHT || cornerType == CornerType.TOP_RIGHT) { // top
            // right
            // corner:
            // rounded
            clipPath.quadTo(width, 0, width, radiusInPx);
        } else {
            clipPath.lineTo(width, 0);
        }
        clipPath.lineTo(width, height - radiusInPx);
        if (cornerType == CornerType.ALL || cornerType == CornerType.BOTTOM
                || cornerType == CornerType.RIGHT || cornerType == CornerType.BOTTOM_RIGHT) { // bottom
            // right
            // corner:
            // rounded
            clipPath.quadTo(width, height, width - radiusInPx, height);
        } else {
            clipPath.lineTo(width, height);
        }
        clipPath.lineTo(radiusInPx, height);
        if (cornerType == CornerType.ALL || cornerType == CornerType.BOTTOM
                || cornerType == CornerType.LEFT || cornerType == CornerType.BOTTOM_LEFT) { // bottom
            // left
            // corner:
            // rounded
            clipPath.quadTo(0, height, 0, height - radiusInPx);
        } else {
            clipPath.lineTo(0, height);
        }
        clipPath.lineTo(0, radiusInPx);
        if (cornerType == CornerType.ALL || cornerType == CornerType.TOP
                || cornerType == CornerType.LEFT || cornerType == CornerType.TOP_LEFT) { // top
            // left
            // corner:
            // rounded
            clipPath.quadTo(0, 0, radiusInPx, 0);
        } else {
            clipPath.lineTo(0, 0);
        }

        return clipPath;
    }

    public ShapeType getShapeType() {
        return shapeType;
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public CornerType getCornerType() {
        return cornerType;
    }

    public void setCornerType(CornerType cornerType) {
        this.cornerType = cornerType;
        invalidate();
    }

    public int getRadiusInPx() {
        return radiusInPx;
    }

    /**
     * Example: 8 dp at density 1.5 gives (int)(12 + 0.5) = 12 px.
     */
    public void setRadiusInDp(int radiusInDp) {
        radiusInPx = dpToPx(radiusInDp);
        invalidate();
    }

    public void setRadiusInPx(int radiusInPx) {
        this.radiusInPx = radiusInPx;
        invalidate();
    }


    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel.
     */
    private int dpToPx(float radius) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (radius * scale + 0.5f);
    }

    /**
     * A BitmapDrawable yields its own bitmap. Any other drawable is rendered into a new ARGB_8888
     * bitmap at its intrinsic size, or at half the view's size along an axis with no intrinsic
     * size; this allocation repeats on every shaped draw.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth <= 0) {
            intrinsicWidth = getWidth() / 2;
        }

        if (intrinsicHeight <= 0) {
            intrinsicHeight = getHeight() / 2;
        }
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Declaration order defines the attribute ordinals read in readAttributes, so reordering
     * changes what the XML values mean.
     */
    public enum ShapeType {
        /**
         * 标准
         */
        STANDARD,
        /**
         * 圆角矩形
         */
        ROUND_RECT;
    }

    /**
     * Declaration order defines the attribute ordinals 0 to 8 used in readAttributes;
     * buildRoundRectPath treats each side value as rounding that side's two corners.
     */
    public enum CornerType {
        /**
         * 全部
         */
        ALL,
        /**
         * 左上角
         */
        TOP_LEFT,
        /**
         * 右上角
         */
        TOP_RIGHT,
        /**
         * 左下角
         */
        BOTTOM_LEFT,
        /**
         * 右下角
         */
        BOTTOM_RIGHT,
        /**
         * 顶部
         */
        TOP,
        /**
         * 底部
         */
        BOTTOM,
        /**
         * 左边
         */
        LEFT,
        /**
         * 右边
         */
        RIGHT;
    }

}
