/*
 * Places a text bubble over the image, which the user can drag, rotate and scale with a corner
 * handle, and tap to edit its text in a TextStyleDialog. The first onDraw that has a
 * representation calls updateBounds to fit the image into the view and center the bubble, then
 * setBubbleIndex to build the bubble bitmap, its text rectangle and its scale limits. On every
 * frame renderBubble draws the text into a scaled copy of the bitmap, drawBubble places it at
 * center with rotation, and drawHandles records handlePoint, which the touch hit tests read.
 * Dialog results come back as handler messages; onTextDialogDone rebuilds the bubble and sets
 * textChanged, which updateRepresentation checks before copying state into the representation.
 */
package com.android.gallery3d.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.dradaria.photoeditor.R;

import com.android.gallery3d.filtershow.FilterShowActivity;
import com.android.gallery3d.filtershow.editors.EditorWord;
import com.android.gallery3d.filtershow.filters.FilterWordRepresentation;
import com.android.gallery3d.filtershow.words.BubbleLoader;
import com.android.gallery3d.filtershow.words.TextDrawer;
import com.android.gallery3d.filtershow.words.TextStyle;
import com.android.gallery3d.filtershow.words.TextStyleDialog;
import com.android.gallery3d.filtershow.words.TouchPoint;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ImageWord extends ImageShow {
    /**
     * Records where one pointer went down and whether it hit the handle or the bubble body;
     * onPointerDown sets these flags and onPointerMove reads them.
     */
    private class PointerState extends TouchPoint {
        public boolean bubbleTouched;
        public boolean handleTouched;

        public PointerState() {
            super();
            bubbleTouched = false;
            handleTouched = false;
        }
    }

    private EditorWord editor;
    private FilterWordRepresentation representation;
    private boolean dimmed;
    private int bubbleIndex;
    private String bubbleText;
    private Bitmap bubbleBitmap;
    private int bubbleWidth;
    private int bubbleHeight;
    private float rotation;
    private float scale;
    private float minScale;
    private float maxScale;
    private Rect textRect;
    private Rect imageBounds;
    private Point center;
    /**
     * startCenter, startHandlePoint and startRotation are snapshots taken on down; moves are
     * computed from them rather than incrementally.
     */
    private Point startCenter;
    private Point handlePoint;
    private Point startHandlePoint;
    private float startRotation;
    private Context context;
    private BubbleLoader bubbleLoader;
    /**
     * Indexed by pointer id; only ids 0 to 4 are tracked.
     */
    private PointerState[] pointers;
    private TextStyleDialog textDialog;
    private TextStyle textStyle;
    private boolean initialized;
    private boolean textChanged;
    private boolean showHandles;
    private boolean useNewLayout;
    private boolean defaultsApplied;
    private boolean indexDefaultsApplied;
    /**
     * Handle bitmap size, set in drawHandles; it stays zero until handles are first drawn, so
     * isInsideHandle matches nothing before then.
     */
    private int touchWidth;
    private int touchHeight;
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    private long downTime;
    private long upTime;

    /**
     * Takes messages from TextStyleDialog: 1 shows the dialog, 2 dismisses it, 3 applies its
     * result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                ImageWord.this.showTextDialog();
                break;
            case 3:
                ImageWord.this.onTextDialogDone();
                break;
            case 2:
                ImageWord.this.dismissTextDialog();
                break;
            }
        }
    };

    public ImageWord(Context context) {
        super(context);
        dimmed = false;
        bubbleWidth = 0;
        bubbleHeight = 0;
        touchWidth = 0;
        touchHeight = 0;
        bubbleIndex = -1;
        rotation = 0;
        startRotation = 0;
        scale = 1;
        minScale = 1;
        maxScale = 1;
        textRect = new Rect();
        imageBounds = new Rect();
        center = new Point();
        startCenter = new Point();
        handlePoint = new Point();
        startHandlePoint = new Point();
        bubbleText = null;
        bubbleBitmap = null;
        bubbleLoader = null;
        pointers = new PointerState[5];
        textDialog = null;
        textStyle = null;
        initialized = false;
        textChanged = false;
        showHandles = true;
        indexDefaultsApplied = false;
        useNewLayout = false;
        defaultsApplied = false;
        this.context = context;
        initialize(context);
    }

    public ImageWord(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimmed = false;
        bubbleWidth = 0;
        bubbleHeight = 0;
        touchWidth = 0;
        touchHeight = 0;
        bubbleIndex = -1;
        rotation = 0;
        startRotation = 0;
        scale = 1;
        minScale = 1;
        maxScale = 1;
        textRect = new Rect();
        imageBounds = new Rect();
        center = new Point();
        startCenter = new Point();
        handlePoint = new Point();
        startHandlePoint = new Point();
        bubbleText = null;
        bubbleBitmap = null;
        bubbleLoader = null;
        pointers = new PointerState[5];
        textDialog = null;
        textStyle = null;
        initialized = false;
        textChanged = false;
        showHandles = true;
        indexDefaultsApplied = false;
        useNewLayout = false;
        defaultsApplied = false;
        this.context = context;
        initialize(context);
    }

    public void setEditor(EditorWord editor) {
        this.editor = editor;
    }

    /**
     * Creates the bubble loader and one PointerState per tracked id, and seeds the text from the
     * bubble_default_words string resource.
     */
    private void initialize(Context context) {
        bubbleLoader = new BubbleLoader(context);
        for (int i = 0; i < 5; i++) {
            pointers[i] = new PointerState();
        }
        bubbleWidth = 0;
        bubbleHeight = 0;
        initialized = false;
        showHandles = true;
        textChanged = false;
        indexDefaultsApplied = false;
        defaultsApplied = false;
        rotation = 0;
        bubbleIndex = -1;
        bubbleText = context.getResources().getString(R.string.bubble_default_words);
        textStyle = new TextStyle(Color.BLACK, bubbleText, false, true);
    }

    // Fits the image into the view and centers the bubble in it
    private void updateBounds() {
        // Example: a 2000x1000 image in a 1000x800 view gives sr 2.0 and sh1 1.25, so the height
        // fits at 500, top is 150, bounds are (0, 150, 1000, 650) and center is (500, 400). A zero
        // dimension falls back to ratio 1.0 so nothing is divided by zero.
        int sw = ImageManager.getInstance().getImage().getWidth();
        int sh = ImageManager.getInstance().getImage().getHeight();
        int dw = getWidth();
        int dh = getHeight();
        float sr = sw != 0 && dw != 0 ? (float) sw / (float) dw : 1.0F;
        float sh1 = sh != 0 && dh != 0 ? (float) sh / (float) dh : 1.0F;
        int fittedSize;
        if (sr > sh1) {
            fittedSize = (int) ((float) sh / sr);
            imageBounds.left = 0;
            imageBounds.top = (dh - fittedSize) / 2;
            dh = fittedSize;
        } else {
            fittedSize = (int) ((float) sw / sh1);
            imageBounds.left = (dw - fittedSize) / 2;
            imageBounds.top = 0;
            dw = fittedSize;
        }

        imageBounds.right = imageBounds.left + dw;
        imageBounds.bottom = imageBounds.top + dh;
        center.x = imageBounds.left + imageBounds.width() / 2;
        center.y = imageBounds.top + imageBounds.height() / 2;
    }

    public void setBubbleText(String text) {
        bubbleText = text;
    }

    /**
     * Empty text turns off both touch handling and bubble drawing.
     */
    private boolean isTextEmpty() {
        return bubbleText == null || bubbleText.equals("");
    }

    /**
     * When the activity keeps bubble state, each kind applies its default scale only once, so
     * rebuilds such as after the dialog keep the user's scale; otherwise scale resets on every
     * call.
     */
    private void setBubbleIndex(int bubble) {
        bubbleIndex = bubble;
        useNewLayout = ((FilterShowActivity) getContext()).isBubbleStateKept();
        String filename;
        // 0 and -1 mean a plain text box without a bubble image
        if (bubble != 0 && bubble != -1) {
            // Zero-pads to five digits: 7 becomes "000007", then its last five characters,
            // "00007", giving "bubble/00007/qipao.png".
            String folderName = new String("00000" + Integer.toString(bubble));
            folderName = folderName.substring(folderName.length() - 5);
            filename = String.format("bubble/%s/qipao.png", new Object[] { folderName });
            bubbleBitmap = bubbleLoader.loadBitmap(filename);
            bubbleWidth = bubbleBitmap.getWidth();
            bubbleHeight = bubbleBitmap.getHeight();

            String xmlFilename = String.format("bubble/%s/readme.xml", new Object[] { folderName });

            textRect = bubbleLoader.loadTextRect(xmlFilename);
            if (!indexDefaultsApplied || !useNewLayout) {
                // Makes the bubble span 60% of the view width: a 1000 px view and a 300 px bubble
                // give scale 2.0, min 0.4, max 4.0.
                scale = (float) getWidth() * 0.6F / (float) bubbleWidth;
                minScale = 0.2F * scale;
                maxScale = 2.0F * scale;
                indexDefaultsApplied = true;
            }
        } else {
            // A text-only box is a blank bitmap sized to the text, and its text rectangle covers
            // the whole bitmap.
            bubbleBitmap = createTextBitmap(bubbleText);
            int buffer = 0;
            bubbleWidth = bubbleBitmap.getWidth();
            bubbleHeight = bubbleBitmap.getHeight();
            textRect = new Rect(buffer, buffer, bubbleWidth, bubbleHeight);
            if (!defaultsApplied || !useNewLayout) {
                minScale = 0.5F;
                maxScale = 3.0F;
                scale = 2.0F;
                defaultsApplied = true;
            }
        }

    }

    /**
     * Splits the text at newlines (char 10) and at the last character, adding one line per segment
     * plus the countLines result for any segment that wraps; a wrapping segment widens the box to
     * the full image width. Height is TEXT_SIZE per counted line plus one TEXT_SIZE, width gets
     * one TEXT_SIZE of padding, and both are clamped to imageBounds once it has a size. "ab\ncd"
     * with no wrapping counts 2 lines, for a height of 3 * TEXT_SIZE. An empty string counts 0
     * lines, so both sizes come to one TEXT_SIZE.
     */
    public Bitmap createTextBitmap(String sourceText) {
        char[] tempText = sourceText.toCharArray();
        int maxWidth = 0;
        int maxHeight = 0;
        int numChar = tempText.length;
        int precursor = 0;
        int count = 0;
        Rect tempBounds = new Rect();
        Paint paint = new Paint();
        paint.setTextSize((float) TextDrawer.TEXT_SIZE);

        String text;
        for (int i = 0; i < numChar; ++i) {
            if (tempText[i] == 10 || i == numChar - 1) {
                if (i == numChar - 1) {
                    text = sourceText.substring(precursor, i + 1);
                } else {
                    text = sourceText.substring(precursor, i);
                }

                if (countLines(text, paint) > 1) {
                    count += countLines(text, paint);
                    maxWidth = imageBounds.width();
                }

                paint.getTextBounds(text, 0, text.length(), tempBounds);
                if (tempBounds.width() > maxWidth) {
                    maxWidth = tempBounds.width();
                }

                precursor = i + 1;
                ++count;
            }
        }

        maxHeight = maxHeight
                + TextDrawer.TEXT_SIZE
                + 0
                + 0;
        maxHeight *= count;
        maxHeight += TextDrawer.TEXT_SIZE;
        maxWidth += TextDrawer.TEXT_SIZE;

        if (imageBounds.width() != 0 && maxWidth > imageBounds.width()) {
            maxWidth = imageBounds.width();
        }

        if (imageBounds.height() != 0 && maxHeight > imageBounds.height()) {
            maxHeight = imageBounds.height();
        }

        return Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    
    /**
     * Sums glyph widths greedily, starting a new line and resetting the sum each time the running
     * width passes the image bounds width.
     */
    public int countLines(String text, Paint paint) {
        int count = 1;
        float[] widths = new float[text.length()];
        float temp = 0.0F;
        paint.getTextWidths(text, 0, text.length(), widths);
        for (int i = 0; i < text.length(); ++i) {
            temp = temp + widths[i];
            if (temp > imageBounds.width()) {
                ++count;
                temp = 0.0F;
            }
        }

        return count;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // The low byte is the masked action: 0 down, 1 up, 2 move, 5 secondary pointer down, 6
        // secondary pointer up.
        int action = event.getAction() & 255;
        int pointerCount = event.getPointerCount();
        if (true == isTextEmpty()) {
            return ret;
        } else {
            long timeInter;
            int moveX, moveY;
            switch (action) {
            case 0:
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                ret = onPointerDown(event);
                break;
            case 1:
                upX = event.getX();
                upY = event.getY();

                moveX = (int)(upX - downX);
                moveY = (int)(upY - downY);

                upTime = System.currentTimeMillis();
                timeInter = upTime - downTime;
                // A short tap on the bubble opens the text dialog
                if(pointerCount == 1){
                    // A tap moves less than 10 px squared (about 3 px) and lasts under 500 ms.
                    if((moveX * moveX + moveY * moveY) < 10 && timeInter < 500){
                        if(selectPointer(event)){
                            showTextDialog();
                        }
                    }
                }
                ret = onPointerUp(event);
                break;
            case 2:
                switch (pointerCount) {
                case 1:
                    ret = onPointerMove(event);
                    break;
                case 2:
                    ret = onTwoPointerMove(event);
                    break;
                }
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                ret = onSecondPointerDown(event);
                break;
            case 6:
                ret = onSecondPointerUp(event);
            }

            return ret;
        }
    }

    /**
     * Resets every pointer and hit-tests only the bubble body, so a tap opens the dialog only when
     * it lands inside the bubble.
     */
    private boolean selectPointer(MotionEvent event) {
        int id = event.getPointerId(0);
        for(int i = 0 ; i < 5 ; i++){
            pointers[i].position.x = -1;
            pointers[i].position.y = -1;
            pointers[i].pressed = false;
            pointers[i].bubbleTouched = false;
            pointers[i].handleTouched = false;
        }
        if(id >= 0 && id < 5){
            pointers[id].position.x = event.getX(0);
            pointers[id].position.y = event.getY(0);
            pointers[id].pressed = true;
            
            if(true == isInsideBubble(pointers[id].position)){
                pointers[id].bubbleTouched =true;
            } 
        }
        return pointers[id].bubbleTouched;
    }
    
    /**
     * The handle is tested before the body, so it wins where the two overlap; the snapshots taken
     * here are the base for later moves, and handles stay hidden during the gesture.
     */
    private boolean onPointerDown(MotionEvent event) {
        int id = event.getPointerId(0);
        for (int i = 0; i < 5; ++i) {
            pointers[i].position.x = -1.0F;
            pointers[i].position.y = -1.0F;
            pointers[i].pressed = false;
            pointers[i].bubbleTouched = false;
            pointers[i].handleTouched = false;
        }

        if (id >= 0 && id < 5) {
            pointers[id].position.x = event.getX(0);
            pointers[id].position.y = event.getY(0);
            pointers[id].pressed = true;

            if (true == this.isInsideHandle(pointers[id].position)) {
                pointers[id].handleTouched = true;
            } else if (true == this.isInsideBubble(pointers[id].position)) {
                pointers[id].bubbleTouched = true;
            }
        }

        startRotation = rotation;
        startCenter = new Point(center);
        startHandlePoint = new Point(handlePoint);
        showHandles = false;
        invalidate();
        return true;
    }

    /**
     * Showing handles again makes the next drawHandles recompute handlePoint for the new pose.
     */
    private boolean onPointerUp(MotionEvent event) {
        showHandles = true;
        invalidate();
        return true;
    }

    private boolean onPointerMove(MotionEvent event) {
        int id = event.getPointerId(0);
        float dX;
        float dY;
        if (id >= 0 && id < 5) {
            if (true == pointers[id].bubbleTouched) {
                // The new center is startCenter plus the finger's offset from its down position,
                // clamped to imageBounds. From (500, 400) with a +600 px drag in x on (0, 150,
                // 1000, 650), x stops at 1000.
                PointF temp = new PointF(startCenter);
                dX = temp.x + (event.getX(0) - pointers[id].position.x);
                temp.x = dX;
                dY = temp.y + (event.getY(0) - pointers[id].position.y);
                temp.y = dY;
                if (temp.x < (float) imageBounds.left) {
                    temp.x = (float) imageBounds.left;
                }

                if (temp.x > (float) imageBounds.right) {
                    temp.x = (float) imageBounds.right;
                }

                if (temp.y < (float) imageBounds.top) {
                    temp.y = (float) imageBounds.top;
                }

                if (temp.y > (float) imageBounds.bottom) {
                    temp.y = (float) imageBounds.bottom;
                }

                center.x = (int) temp.x;
                center.y = (int) temp.y;
                invalidate();
            } else {
                if (true != pointers[id].handleTouched) {
                    return true;
                }

                // Dragging the handle rotates and scales the bubble around its center
                dX = (float) (pointers[id].position.x - startCenter.x);
                dY = (float) (pointers[id].position.y - startCenter.y);
                float startRadius = (float) Math.sqrt((double) (dX * dX + dY * dY));
                float startTan = (float) Math.atan((double) (dY / dX));
                float startAngle = (double) dX < 0.0D ? (float) ((double) startTan + 3.141592653589793D) : startTan;
                dX = (float) (event.getX(0) - (float) startCenter.x);
                dY = (float) (event.getY(0) - (float) startCenter.y);
                float touchRadius = (float) Math.sqrt((double) (dX * dX + dY * dY));
                float touchTan = (float) Math.atan((double) (dY / dX));
                float touchAngle = dX < 0.0F ? (float) ((double) touchTan + 3.141592653589793D) : touchTan;
                rotation = (float) Math.toDegrees((double) (touchAngle - startAngle)) + startRotation;
                rotation += 360.0F;
                rotation %= 360.0F;
                dX = (float) (startHandlePoint.x - startCenter.x);
                dY = (float) (startHandlePoint.y - startCenter.y);
                // startTan is reused here to hold the handle's distance from the center at down.
                startTan = (float) Math.sqrt((double) (dX * dX + dY * dY));
                float halfWidth = bubbleWidth / 2;
                float halfHeight = bubbleHeight / 2;
                // The handle distance over the unscaled half-diagonal is the scale the handle was
                // drawn at, multiplied by how much the finger's distance changed. A half-diagonal
                // of 100 with the handle at 200 gives 2.0; the finger moving from 200 to 300 px
                // out gives 3.0, which is then clamped.
                scale = startTan / (float) Math.sqrt((double) (halfWidth * halfWidth + halfHeight * halfHeight))
                        * touchRadius / startRadius;
                if (scale < minScale) {
                    scale = minScale;
                } else if (scale > maxScale) {
                    scale = maxScale;
                }

                invalidate();
            }

            showHandles = false;
            invalidate();
            return true;
        } else {
            return true;
        }
    }

    private boolean onTwoPointerMove(MotionEvent event) {
        return true;
    }

    private boolean onSecondPointerDown(MotionEvent event) {
        return true;
    }

    private boolean onSecondPointerUp(MotionEvent event) {
        return true;
    }

    /**
     * Rotates the point into the bubble's frame by subtracting rotation from its polar angle, then
     * box-tests it against half the scaled size. atan alone is enough here because an extra pi
     * only negates both offsets, and only their absolute values are compared.
     */
    private boolean isInsideBubble(PointF point) {
        float dX = point.x - (float) center.x;
        float dY = point.y - (float) center.y;
        float tanAngle = (float) Math.atan((double) (dY / dX));
        float angle = (float)((double) tanAngle)
                - (float) Math.toRadians((double) ((float) rotation));
        float radius = (float) Math.sqrt((double) (dX * dX + dY * dY));
        float rotateX = (float)((double) radius * Math.cos((double) angle));
        float distanceX = rotateX < 0.0F ? -rotateX : rotateX;
        float rotateY = (float)((double) radius * Math.sin((double) angle));
        float distanceY = rotateY < 0.0F ? -rotateY : rotateY;
        return distanceX > (float) bubbleWidth * scale / 2.0F ? false : !(distanceY > (float) bubbleHeight * scale / 2.0F);
    }

    /**
     * Hit area is the handle bitmap's size, centered on handlePoint.
     */
    private boolean isInsideHandle(PointF point) {
        Rect rect = new Rect(0, 0, touchWidth, touchHeight);
        rect.offset(handlePoint.x - touchWidth / 2, handlePoint.y - touchHeight / 2);
        return rect.contains((int) point.x, (int) point.y);
    }

    public void setRepresentation(FilterWordRepresentation representation) {
        this.representation = representation;
        ((FilterShowActivity) getContext()).setSelectedBubble(-1);
    }

    /**
     * Copies state only after the dialog has changed the text and while bubbleIndex is not -1; the
     * view center is mapped through getImageToScreenMatrix(true).
     */
    public void updateRepresentation() {
        if (textChanged && bubbleIndex != -1) {
            Matrix originalToScreen = getImageToScreenMatrix(true);
            float[] center = new float[] { (float) this.center.x, (float) this.center.y };
            originalToScreen.mapPoints(center);
            representation.setCenter(center[0], center[1]);
            representation.setRotation(rotation);
            representation.setScale(scale);
            representation.setBitmap(bubbleBitmap);
            representation.setTextRect(textRect);
            representation.setTextStyle(textStyle);
            representation.setViewSize(this.getWidth(), this.getHeight());
            editor.commitRepresentation();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (representation != null) {
            // Deferred to the first draw so the view has its size, which both updateBounds and the
            // bubble scale read.
            if (!initialized) {
                updateBounds();
                setBubbleIndex(bubbleIndex);
                initialized = true;
            }

            if (!isTextEmpty()) {
                drawBubble(canvas);
                drawHandles(canvas);
            }

            ((FilterShowActivity) getContext()).setProgressVisible(false);
        }
    }

    /**
     * Reading the matrix from the innermost step: shift by half the rendered size, rotate about
     * the bubble's middle, then move to center. Scale is already in the rendered bitmap, which is
     * recycled after every draw.
     */
    private void drawBubble(Canvas canvas) {
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        Bitmap bubble = renderBubble(scale);
        matrix.setTranslate((float) center.x, (float) center.y);
        matrix.preRotate((float) rotation);
        matrix.preTranslate((float)(-(bubble.getWidth() / 2)), (float)(-(bubble.getHeight() / 2)));
        paint.setAntiAlias(true);
        canvas.drawBitmap(bubble, matrix, paint);
        bubble.recycle();
    }

    /**
     * Works on a mutable ARGB copy so text and overlays never touch bubbleBitmap. dimmed adds a
     * translucent green wash, and a text-only box (index -1) gets a 5 px black outline.
     */
    private Bitmap renderBubble(float scale) {
        Bitmap result = null;
        if (bubbleBitmap != null) {
            Bitmap temp;
            if (1.0F == scale) {
                temp = Bitmap.createBitmap(bubbleBitmap).copy(Bitmap.Config.ARGB_8888, true);
            } else {
                int scaledWidth = (int) ((float) bubbleWidth * scale);
                int scaledHeight = (int) ((float) bubbleHeight * scale);
                temp = Bitmap.createScaledBitmap(bubbleBitmap, scaledWidth, scaledHeight, true).copy(
                        Bitmap.Config.ARGB_8888, true);
            }

            if (temp != null) {
                result = temp;
                Canvas canvas = new Canvas(temp);
                Rect rect;
                Paint paint;
                if (dimmed) {
                    paint = new Paint();
                    paint.setColor(0x7F00FF00);
                    rect = new Rect(0, 0, temp.getWidth(), temp.getHeight());
                    canvas.drawRect(rect, paint);
                }

                if (bubbleIndex == -1) {
                    paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(5.0F);
                    paint.setAntiAlias(true);
                    rect = new Rect(0, 0, temp.getWidth(), temp.getHeight());
                    canvas.drawRect(rect, paint);
                }

                this.drawText(canvas, scale);
            }
        }

        return result;
    }

    public void drawText(Canvas canvas, float scale) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (true == textStyle.isBold()) {
            paint.setFakeBoldText(true);
        } else {
            paint.setFakeBoldText(false);
        }

        if (true == textStyle.hasShadow()) {
            int offset = 3;
            int r = 2;
            int d = 2;
            paint.setShadowLayer((float) ((int) (FilterShowActivity.dpToPx(offset) * scale)),
                    (float) ((int) (FilterShowActivity.dpToPx(r) * scale)),
                    (float) ((int) (FilterShowActivity.dpToPx(d) * scale)), Color.BLACK);
        } else {
            paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        }

        paint.setColor(textStyle.getColor());
        // textRect is in unscaled bubble pixels, so it is scaled to match the rendered copy; the
        // shadow sizes are in dp and scaled the same way.
        float tempRectLeft = (float) textRect.left * scale;
        float tempRectTop = (float) textRect.top * scale;
        float tempRectWidth = (float) textRect.width() * scale;
        float tempRectheight = (float) textRect.height() * scale;
        TextDrawer drawer = new TextDrawer(textStyle.getText(), tempRectLeft, tempRectTop, tempRectWidth,
                tempRectheight, canvas);
        drawer.setPaint(paint);
        drawer.draw(1);
    }

    // Draws the handle at the first bubble corner that lies inside the image
    public void drawHandles(Canvas canvas) {
        // Tries the corners bottom-right, top-right, bottom-left, top-left at the current scale,
        // then again at minScale. The first one inside imageBounds is drawn and stored in
        // handlePoint; if none qualifies, handlePoint keeps its last value.
        if (true == showHandles) {
            float[] boundPoints = new float[2];
            Matrix bufferMatrix = new Matrix();
            Bitmap thumb = BitmapFactoryInstrumentation.decodeResource(context.getResources(),
                    R.drawable.text_top_pnt);
            touchWidth = thumb.getWidth();
            touchHeight = thumb.getHeight();
            float halfWidth = bubbleWidth / 2;
            float halfHeight = bubbleHeight / 2;

            for (int m = 0; m < 2; m++) {
                float targetScale;
                switch (m) {
                case 0:
                    targetScale = scale;
                    break;
                case 1:
                    targetScale = minScale;
                    break;
                default:
                    targetScale = 1.0F;
                }

                // These calls run in reverse at map time: offset by half-size, rotate, scale, then
                // move to center, matching drawBubble.
                bufferMatrix.setTranslate((float) center.x, (float) center.y);
                bufferMatrix.preScale(targetScale, targetScale);
                bufferMatrix.preRotate((float) rotation);
                bufferMatrix.preTranslate(-halfWidth, -halfHeight);

                for (int i = 0; i < 4; i++) {
                    switch (i) {
                    case 0:
                        boundPoints[0] = (float) bubbleWidth;
                        boundPoints[1] = (float) bubbleHeight;
                        break;
                    case 1:
                        boundPoints[0] = (float) bubbleWidth;
                        boundPoints[1] = 0.0F;
                        break;
                    case 2:
                        boundPoints[0] = 0.0F;
                        boundPoints[1] = (float) bubbleHeight;
                        break;
                    case 3:
                        boundPoints[0] = 0.0F;
                        boundPoints[1] = 0.0F;
                    }

                    bufferMatrix.mapPoints(boundPoints);
                    if (true == imageBounds.contains((int) boundPoints[0], (int) boundPoints[1])) {
                        canvas.drawBitmap(thumb, boundPoints[0] - (float) (touchWidth / 2), boundPoints[1]
                                - (float) (touchHeight / 2), (Paint) null);
                        handlePoint.x = (int) boundPoints[0];
                        handlePoint.y = (int) boundPoints[1];
                        return;
                    }
                }
            }

        }
    }

    private void showTextDialog() {
        // Any open dialog is closed first, so at most one is showing.
        dismissTextDialog();
        textDialog = new TextStyleDialog(context);
        textDialog.setTextStyle(this.textStyle);
        textDialog.setHandler(handler);
        textDialog.show();
    }

    private void dismissTextDialog() {
        if (textDialog != null) {
            textDialog.cancel();
            textDialog = null;
        }

    }

    /**
     * Copies the style and text back and rebuilds the bubble, so a text-only box is resized to the
     * new text; textChanged lets updateRepresentation commit.
     */
    private void onTextDialogDone() {
        if (textDialog != null) {
            textStyle = textDialog.getTextStyle();
            bubbleText = textStyle.getText();
            setBubbleIndex(bubbleIndex);
            textChanged = true;
            invalidate();
            textDialog.cancel();
            textDialog = null;
        }

    }
}
