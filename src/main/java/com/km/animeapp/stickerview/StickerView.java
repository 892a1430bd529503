/*
 * A drawing view that stacks a fitted background bitmap, an optional sprite animation and photo
 * frame, a list of mixed sticker objects, and freehand strokes, and can render the same stack into
 * a cropped bitmap. Touches go to the freehand stroke methods or, outside freehand mode, to a
 * StickerController built with this view as its callback, whose hooks here hit-test, reorder,
 * describe and move stickers and pass delete, edit and drag on to the ActionListener. The order of
 * the images list is the z-order: index 0 is drawn first, hit tests scan from the end, and
 * selecting a sticker moves it to the end. Finished strokes sit on undo and redo stacks.
 */
package com.km.animeapp.stickerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.image.Template;
import app.snake.SnakeSprite;
import app.snake.SnakeView;
import sticker.DrawableSticker;
import sticker.DrawnPath;
import sticker.ImageSticker;
import sticker.StickerBounds;
import sticker.TextSticker;

public class StickerView extends View implements StickerController.StickerCallback {
    /**
     * Holds ImageSticker, DrawableSticker and TextSticker objects in z-order; objects of other
     * types are stored but never drawn or hit.
     */
    public ArrayList<Object> images;
    public StickerController controller;
    public ActionListener actionListener;
    /**
     * Copy of the latest touch state passed in by the controller callbacks, read by
     * drawTouchGuides.
     */
    public StickerController.StickerAction touchState;
    public boolean showBorder;
    /**
     * Bit flags read by describeSticker, where bit value 2 and bit value 1 decide which
     * StickerBounds flags are set; starts at 1.
     */
    public int flags;
    public Bitmap backgroundBitmap;
    public Paint borderPaint;
    public RectF textureRect;
    public Paint fillPaint;
    /**
     * Fitted background area in view pixels, recomputed by onDraw and getTextureBitmap; null until
     * a background has been drawn.
     */
    public Rect clipRect;
    public Paint maskPaint;
    public Bitmap photoFrame;
    public Paint overlayPaint;
    public Context context;
    public int screenWidth;
    public boolean freeHandMode;
    public int drawColor;
    public int brushSize;
    public Paint strokePaint;
    public Path currentPath;
    /**
     * Finished strokes drawn above the stickers; undo moves the newest one to redoPaths and redo
     * moves it back.
     */
    public ArrayList<DrawnPath> drawnPaths;
    public ArrayList<DrawnPath> redoPaths;
    /**
     * Last freehand touch point, used as the control point of the next smoothing curve.
     */
    public float touchX;
    public float touchY;
    /**
     * Null until loadSprite runs; the draw paths skip it when null, but getSpriteFrames does not.
     */
    public SnakeView spriteAnimator;

    /**
     * Chains through the other constructors, so initPaints runs three times here and twice through
     * the two-argument form; each run replaces the paints and empties both stroke lists. Only this
     * form sets a black background.
     */
    public StickerView(Context context) {
        this(context, null);
        setBackgroundColor(Color.BLACK);
        this.context = context;
        initPaints();
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initPaints();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        images = new ArrayList<>();
        controller = new StickerController(this);
        touchState = new StickerController.StickerAction();
        showBorder = true;
        flags = 1;
        borderPaint = new Paint();
        textureRect = new RectF();
        drawColor = Color.WHITE;
        brushSize = 10;
        this.context = context;
        // brushSize and drawColor are assigned above because initPaints builds strokePaint from
        // them.
        initPaints();
    }

    /**
     * Copies the controller's state, then moves a non-null sticker to the end of images, which
     * brings it to the front of the draw order and makes it first in hit tests.
     */
    @Override
    public void selectSticker(Object sticker, StickerController.StickerAction state) {
        touchState.set(state);
        if (sticker != null) {
            images.remove(sticker);
            images.add(sticker);
        }
        invalidate();
    }

    /**
     * Fills desc from the sticker's center, averaged scale, per-axis scales and angle; for other
     * types desc is left untouched. With scaleX 1 and scaleY 2 the averaged scale is 1.5. With
     * flags at its default of 1, the third argument is true, the fifth is false and the eighth is
     * true.
     */
    @Override
    public void describeSticker(Object sticker, StickerBounds desc) {
        if (sticker instanceof ImageSticker) {
            ImageSticker imageSticker = (ImageSticker) sticker;
            desc.set(
                    imageSticker.getCenterX(),
                    imageSticker.getCenterY(),
                    (flags & 2) == 0,
                    (imageSticker.getScaleX() + imageSticker.getScaleY()) / 2,
                    (flags & 2) != 0,
                    imageSticker.getScaleX(),
                    imageSticker.getScaleY(),
                    (flags & 1) != 0,
                    imageSticker.getAngle()
            );
        } else if (sticker instanceof DrawableSticker) {
            DrawableSticker drawableSticker = (DrawableSticker) sticker;
            desc.set(
                    drawableSticker.getCenterX(),
                    drawableSticker.getCenterY(),
                    (flags & 2) == 0,
                    (drawableSticker.getScaleX() + drawableSticker.getScaleY()) / 2,
                    (flags & 2) != 0,
                    drawableSticker.getScaleX(),
                    drawableSticker.getScaleY(),
                    (flags & 1) != 0,
                    drawableSticker.getAngle()
            );
        } else if (sticker instanceof TextSticker) {
            TextSticker textSticker = (TextSticker) sticker;
            desc.set(
                    textSticker.getCenterX(),
                    textSticker.getCenterY(),
                    (flags & 2) == 0,
                    (textSticker.getScaleX() + textSticker.getScaleY()) / 2,
                    (flags & 2) != 0,
                    textSticker.getScaleX(),
                    textSticker.getScaleY(),
                    (flags & 1) != 0,
                    textSticker.getAngle()
            );
        }
    }

    /**
     * Pushes the controller's new position into the sticker through setPosition and redraws only
     * when the sticker reports a change; unknown types return false.
     */
    @Override
    public boolean dispatchTouch(Object sticker, StickerBounds desc, StickerController.StickerAction touchState) {
        this.touchState.set(touchState);
        boolean handled = false;
        if (sticker instanceof ImageSticker) {
            ImageSticker imageSticker = (ImageSticker) sticker;
            handled = imageSticker.setPosition(desc);
        } else if (sticker instanceof DrawableSticker) {
            handled = ((DrawableSticker) sticker).setPosition(desc);
        } else if (sticker instanceof TextSticker) {
            TextSticker textSticker = (TextSticker) sticker;
            handled = textSticker.setPosition(desc);
        }
        if (handled) {
            invalidate();
        }
        return handled;
    }

    /**
     * Scans every sticker from the topmost down, not only the one passed in. The first image or
     * text sticker whose delete icon exists and contains the touch fires onStickerDelete; failing
     * that, its edit icon fires onStickerEdit. Either one stops the scan. If neither fires, the
     * passed sticker is reported as a drag. DrawableStickers get no icon checks. actionListener is
     * dereferenced without a check, so setOnActionListener must be called first.
     */
    @Override
    public void handleStickerAction(Object sticker, StickerController.StickerAction touchState) {
        float x = touchState.getX();
        float y = touchState.getY();
        int nbImages = images.size();
        boolean isSticker = true;
        for (int a = nbImages - 1; a >= 0; a--) {
            Object image = images.get(a);
            if (image instanceof ImageSticker) {
                ImageSticker stickerImage = (ImageSticker) image;
                if (stickerImage.isOnDeleteIcon(x, y) && stickerImage.getDeleteIcon() != null) {
                    actionListener.onStickerDelete(image, true);
                    isSticker = false;
                    break;
                } else if (stickerImage.isOnEditIcon(x, y) && stickerImage.getEditIcon() != null) {
                    actionListener.onStickerEdit(image, true);
                    isSticker = false;
                    break;
                }
            } else if (image instanceof TextSticker) {
                TextSticker stickerText = (TextSticker) image;
                if (stickerText.isOnDeleteIcon(x, y) && stickerText.getDeleteIcon() != null) {
                    actionListener.onStickerDelete(image, true);
                    isSticker = false;
                    break;
                } else if (stickerText.isOnEditIcon(x, y) && stickerText.getEditIcon() != null) {
                    actionListener.onStickerEdit(image, true);
                    isSticker = false;
                    break;
                }
            }
        }
        if (isSticker)
            actionListener.onStickerDrag(sticker, touchState);
    }

    /**
     * Hit test from the topmost sticker down, so overlapping stickers resolve to the one drawn
     * last; returns null on an empty list or a miss.
     */
    @Override
    public Object findStickerAt(StickerController.StickerAction touchState) {
        float x = touchState.getX();
        float y = touchState.getY();
        int nbImages = images.size();
        for (int t = nbImages - 1; t >= 0; t--) {
            Object sticker = images.get(t);
            if (sticker instanceof ImageSticker) {
                ImageSticker stickerImage = (ImageSticker) sticker;
                if (stickerImage.containsPoint(x, y)) {
                    return sticker;
                }
            } else if (sticker instanceof DrawableSticker) {
                DrawableSticker stickerDrawable = (DrawableSticker) sticker;
                if (stickerDrawable.containsPoint(x, y))
                    return sticker;
            } else if (sticker instanceof TextSticker) {
                TextSticker stickerText = (TextSticker) sticker;
                if (stickerText.containsPoint(x, y))
                    return sticker;
            }
        }
        return null;
    }

    /**
     * Recycles the background and each image and text sticker bitmap that is not already recycled;
     * DrawableStickers and photoFrame are left alone. The references stay in place, so these
     * bitmaps must not be drawn again afterwards.
     */
    public void recycleBitmaps() {
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }

        if (images.size() > 0) {
            for (Object sticker : images) {
                if (sticker instanceof ImageSticker) {
                    ImageSticker stickerImage = (ImageSticker) sticker;
                    if (stickerImage.getBitmap() != null && !stickerImage.getBitmap().isRecycled()) {
                        stickerImage.getBitmap().recycle();
                    }
                } else if (sticker instanceof TextSticker) {
                    TextSticker stickerText = (TextSticker) sticker;
                    if (stickerText.getBitmap() != null && !stickerText.getBitmap().isRecycled()) {
                        stickerText.getBitmap().recycle();
                    }
                }
            }
        }

        destroyDrawingCache();
        System.gc();
    }

    public void removeSticker(Object sticker) {
        images.remove(sticker);
        invalidate();
    }

    public Bitmap getBitmap() {
        return backgroundBitmap;
    }

    /**
     * Returns the live list, so changes made by callers affect drawing and hit tests directly.
     */
    public ArrayList<Object> getImages() {
        return images;
    }

    public List<SnakeSprite> getSpriteFrames() {
        // Throws NullPointerException if loadSprite has not been called.
        return spriteAnimator.getSprites();
    }

    /**
     * Renders the same layers as onDraw into a view-sized ARGB bitmap, using drawForExport for
     * image and text stickers and leaving out touch guides, then crops the result to clipRect. Any
     * exception, such as createBitmap rejecting a zero width before layout, yields null.
     */
    public Bitmap getTextureBitmap() {
        try {
            // Create an off-screen bitmap and the graphics context for this
            // to allow for drawing operations ....
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw the background ....

            if (backgroundBitmap != null) {

                // Draw the background bitmap ...
                float aspectRatio = ((backgroundBitmap.getWidth() * 1.0f) / (backgroundBitmap.getHeight() * 1.0f)) * 1.0f;
                // Fits to the view width first: a 2000 by 1000 bitmap in a 1080 by 1920 view gives
                // aspect 2, height 540 and a top of 690, centering it vertically.
                float newWidth = getWidth();
                float newHeight = (1.0f * newWidth) / aspectRatio;
                textureRect.left = textureRect.right = 0;
                textureRect.top = (getHeight() - newHeight) / 2;
                textureRect.bottom = (getHeight() - newHeight) / 2;
                // Too tall for the view, so fit to the height and center horizontally: a 1000 by
                // 2000 bitmap in the same view gives width 960 and a left of 60.
                if (newHeight > (getHeight() * 1.0f)) {
                    newHeight = getHeight();
                    newWidth = ((1.0f * getHeight()) * aspectRatio);
                    textureRect.left = (getWidth() - newWidth) / 2;
                    textureRect.right = (getWidth() - newWidth) / 2;
                    textureRect.top = 0;
                    textureRect.bottom = 0;
                    Log.e("View", getHeight() + " height : newHeight" + newHeight);
                }
                // Only the left and top of textureRect feed this rect; the -1 trims one row, so
                // the landscape example becomes (0, 690, 1080, 1229).
                clipRect = new Rect((int) textureRect.left, (int) textureRect.top, (int) (textureRect.left + newWidth), (int) (textureRect.top + newHeight - 1));

                // Clips only when the fitted area is wider than 10 px; this clip is set before the
                // later save, so it also bounds the stickers and strokes.
                if (clipRect.width() > 10)
                    canvas.clipRect(clipRect);

                //background wallpaper animation
                if (spriteAnimator != null) {
                    // Later draws cover earlier ones: the sprite first, then the frame with
                    // overlayPaint's alpha, then the background over the same rect.
                    spriteAnimator.draw(canvas);
                }
                // Draw the photo frame
                if (photoFrame != null)
                    canvas.drawBitmap(photoFrame, null, clipRect, overlayPaint);
                canvas.drawBitmap(backgroundBitmap, null, clipRect, null);
                borderPaint.setColor(Color.BLUE);
            }
            // Draw the layer stack image ....
            canvas.save();
            // clipRect is a field, so without a background it still holds the rect from the last
            // draw, or null if none was ever computed.
            if (clipRect != null && clipRect.width() > 10)
                canvas.clipRect(clipRect);
            int nbImages = images.size();
            for (int a = 0; a < nbImages; a++) {
                if (images.get(a) instanceof ImageSticker) {
                    ((ImageSticker) images.get(a)).drawForExport(canvas);
                } else if (images.get(a) instanceof TextSticker) {
                    ((TextSticker) images.get(a)).drawForExport(canvas);
                } else if (images.get(a) instanceof DrawableSticker) {
                    ((DrawableSticker) images.get(a)).draw(canvas);
                }
            }
            canvas.restore();


            // The crop covers the whole view by default and narrows to clipRect when one exists.
            int rectOffsetX = 0;
            int rectOffsetY = 0;
            int rectWidth = getWidth();
            int rectHeight = getHeight();

            if (clipRect != null) {
                rectOffsetX = clipRect.left;
                rectOffsetY = clipRect.top;
                rectWidth = clipRect.width();
                rectHeight = clipRect.height();
            }

            // Draw the free hand drawings ....
            for (DrawnPath drawnPath : drawnPaths) {
                // Strokes are drawn after restore, so only the earlier background clip, if any,
                // bounds them.
                canvas.drawPath(drawnPath.getPath(), drawnPath.getPaint());
            }
            // Draw the current freehand stroke path ....
            canvas.drawPath(currentPath, strokePaint);


            // Without a valid clip area the whole bitmap is returned
            if (clipRect == null || rectWidth <= 0 || rectHeight <= 0)
                return bitmap;

            return Bitmap.createBitmap(bitmap,
                    rectOffsetX,
                    rectOffsetY,
                    rectWidth,
                    rectHeight
            );


        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("NewApi")
    public void initPaints() {
        screenWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        // Create the image fill paint ....
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLACK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Create the erase "paint" ...
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Frame overlay paint
        overlayPaint = new Paint();
        overlayPaint.setDither(true);
        overlayPaint.setAntiAlias(true);
        overlayPaint.setAlpha(255);

        // create the free hand brush ....
        strokePaint = new Paint();
        // Built from brushSize and drawColor, so those must be set before this runs.
        strokePaint.setStrokeWidth(brushSize);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(drawColor);
        // A fresh path and empty undo and redo stacks, so a repeat call discards any strokes made
        // so far.
        currentPath = new Path();
        drawnPaths = new ArrayList<>();
        redoPaths = new ArrayList<>();
    }

    /**
     * Does not invalidate; the sticker appears on the next periodic redraw from onDraw, or sooner
     * if something else invalidates.
     */
    public void addSticker(Object sticker) {
        images.add(sticker);
    }

    /**
     * Uses the current view size, so before layout the animation starts at 0 by 0;
     * texture.getColors() needs at least three entries.
     */
    public void loadSprite(Template texture) {
        spriteAnimator = new SnakeView();
        spriteAnimator.start(getContext(), texture.getName(), getWidth(), getHeight(), texture.getColors()[0], texture.getColors()[1], texture.getColors()[2], false, true);
    }

    /**
     * Loads only the last sticker, and only if it is an image or text sticker; an empty list
     * throws IndexOutOfBoundsException.
     */
    public void fitLastSticker(Context activity, RectF area) {
        Resources resources = activity.getResources();
        int nbImages = images.size();
        if (images.get(nbImages - 1) instanceof ImageSticker)
            ((ImageSticker) images.get(nbImages - 1)).load(resources, area);
        else if (images.get(nbImages - 1) instanceof TextSticker)
            ((TextSticker) images.get(nbImages - 1)).load(resources, area);
    }

    /**
     * With lastStickerOnly false, textures the first text sticker that is selected or is last in
     * the list. At most one sticker changes. Either branch expects a non-empty list.
     */
    public void applyToStickers(Context context, boolean lastStickerOnly, int[] textureParameters, float alpha) {
        Resources resources = context.getResources();
        int nbImages = images.size();
        if (!lastStickerOnly) {
            for (int s = 0; s < images.size(); s++) {
                if (images.get(s) instanceof TextSticker) {
                    // With [image, unselected text, selected text] the loop stops at index 2; with
                    // [selected text, text] it stops at index 0.
                    if (((TextSticker) images.get(s)).isSelected() || images.size() == s + 1) {
                        ((TextSticker) images.get(s)).applyTexture(resources, textureParameters, alpha);
                        return;
                    }
                }
            }
        } else {
            if (images.get(nbImages - 1) instanceof TextSticker)
                ((TextSticker) images.get(nbImages - 1)).applyTexture(resources, textureParameters, alpha);
        }
    }

    /**
     * Moves the most recently undone stroke back onto drawnPaths; does nothing when the redo stack
     * is empty.
     */
    public void redo() {
        if (redoPaths.size() > 0) {
            drawnPaths.add(redoPaths.remove(redoPaths.size() - 1));
            invalidate();
        }
    }

    /**
     * Moves the newest stroke onto redoPaths; endStroke clears that stack when a new stroke is
     * finished.
     */
    public void undo() {
        if (drawnPaths.size() > 0) {
            redoPaths.add(drawnPaths.remove(drawnPaths.size() - 1));
            invalidate();
        }
    }

    /**
     * Calls clear on the animator but keeps the reference, so onDraw still calls its draw.
     */
    public void pauseSprite() {
        if (spriteAnimator != null)
            spriteAnimator.clear();
    }

    /**
     * Uses the same fitting and layer order as getTextureBitmap, but stickers use their on-screen
     * draw, and touch guides are added when showBorder is set. The background clip is set before
     * save, so everything later in this pass is clipped to the background area. The delayed
     * invalidate at the end redraws about every 100 ms, which drives the sprite animation and
     * shows changes made without invalidate.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw Background
        if (backgroundBitmap != null) {
            float aspectRatio = ((backgroundBitmap.getWidth() * 1.0f) / (backgroundBitmap.getHeight() * 1.0f)) * 1.0f;
            float newWidth = getWidth();
            float newHeight = (1.0f * newWidth) / aspectRatio;
            textureRect.left = textureRect.right = 0;
            textureRect.top = (getHeight() - newHeight) / 2;
            textureRect.bottom = (getHeight() - newHeight) / 2;
            if (newHeight > (getHeight() * 1.0f)) {
                newHeight = getHeight();
                newWidth = ((1.0f * getHeight()) * aspectRatio);
                textureRect.left = (getWidth() - newWidth) / 2;
                textureRect.right = (getWidth() - newWidth) / 2;
                textureRect.top = 0;
                textureRect.bottom = 0;
                Log.e("View", getHeight() + " height : newHeight" + newHeight);
            }
            clipRect = new Rect((int) textureRect.left, (int) textureRect.top, (int) (textureRect.left + newWidth), (int) (textureRect.top + newHeight - 1));

            if (clipRect.width() > 10)
                canvas.clipRect(clipRect);

            //background wallpaper animation
            if (spriteAnimator != null) {
                spriteAnimator.draw(canvas);
            }
            // Draw the photo frame
            if (photoFrame != null)
                canvas.drawBitmap(photoFrame, null, clipRect, overlayPaint);

            canvas.drawBitmap(backgroundBitmap, null, clipRect, null);
            borderPaint.setColor(Color.BLUE);
        }

        // Draw the stickers ....
        canvas.save();
        int nbImages = images.size();

        for (int a = 0; a < nbImages; a++) {
            if (images.get(a) instanceof ImageSticker) {
                ((ImageSticker) images.get(a)).draw(canvas);
            } else if (images.get(a) instanceof TextSticker) {
                ((TextSticker) images.get(a)).draw(canvas);
            } else if (images.get(a) instanceof DrawableSticker) {
                ((DrawableSticker) images.get(a)).draw(canvas);
            }
        }
        canvas.restore();

        // Draw the free hand drawings ....
        for (DrawnPath drawnPath : drawnPaths) {
            canvas.drawPath(drawnPath.getPath(), drawnPath.getPaint());
        }
        // Draw the current freehand stroke path ....
        canvas.drawPath(currentPath, strokePaint);

        if (showBorder)
            drawTouchGuides(canvas);

        // Redraw again after 100 ms
        postInvalidateDelayed(100);
    }

    /**
     * In freehand mode every event is consumed and fed into the stroke; otherwise the controller
     * decides. getAction() keeps the pointer-index bits, so multi-pointer actions match no case
     * and only trigger a redraw; ACTION_CANCEL leaves the unfinished path in place until the next
     * down resets it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (freeHandMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    beginStroke(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(event);
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke(event);
                    break;
            }
            invalidate();
            return true;
        } else
            return controller.onTouchEvent(event);
    }

    /**
     * Resetting discards any unfinished stroke left in currentPath.
     */
    public final void beginStroke(MotionEvent event) {
        currentPath.reset();
        currentPath.moveTo(event.getX(), event.getY());
        touchX = event.getX();
        touchY = event.getY();
    }

    /**
     * Smooths the stroke with a quadratic curve whose control point is the previous touch and
     * whose end is the midpoint: from (100, 100), a move to (120, 140) curves to (110, 120).
     */
    public final void continueStroke(MotionEvent event) {
        currentPath.quadTo(
                touchX,
                touchY,
                (event.getX() + touchX) / 2,
                (event.getY() + touchY) / 2
        );
        touchX = event.getX();
        touchY = event.getY();
    }

    /**
     * Closes the curve to the last recorded move point; the up event's own coordinates are not
     * used.
     */
    public final void endStroke(MotionEvent event) {
        currentPath.lineTo(touchX, touchY);
        // The paint copy keeps later brush size or color changes from altering this finished
        // stroke.
        drawnPaths.add(
                new DrawnPath(
                        currentPath,
                        brushSize,
                        drawColor,
                        new Paint(strokePaint)
                )
        );
        // A new Path, so the next beginStroke resets a fresh object rather than the one handed to
        // DrawnPath.
        currentPath = new Path();
        redoPaths.clear();
    }

    /**
     * Draws only while the touch state is down: one circle per pointer, for at most two pointers,
     * with a radius of pressure times 40 (pressure 0.5 gives 20 px), plus a line when there are
     * two pointers.
     */
    public final void drawTouchGuides(Canvas canvas) {
        if (touchState.isDown()) {
            borderPaint.setColor(Color.GREEN);
            borderPaint.setStrokeWidth(1);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);

            float[] x = touchState.getXs();
            float[] y = touchState.getYs();
            float[] pressures = touchState.getPressures();
            int pointerCount = Math.min(touchState.getPointerCount(), 2);

            for (int a = 0; a < pointerCount; a++) {
                canvas.drawCircle(x[a], y[a], pressures[a] * 20.0f * 2, borderPaint);
            }

            if (pointerCount == 2) {
                borderPaint.setStrokeWidth(2);
                canvas.drawLine(x[0], y[0], x[1], y[1], borderPaint);
            }
        }
    }

    /**
     * Affects only the current and future strokes, since finished strokes keep their own paint
     * copies.
     */
    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
        strokePaint.setStrokeWidth(brushSize);
        invalidate();
    }

    /**
     * As with brush size, finished strokes keep their old color.
     */
    public void setDrawColor(int drawColor) {
        this.drawColor = drawColor;
        strokePaint.setColor(drawColor);
        invalidate();
    }

    /**
     * Switching modes does not touch currentPath or the stroke stacks.
     */
    public void setFreeHandDrawMode(boolean freeHandMode) {
        this.freeHandMode = freeHandMode;
    }

    public void setOnActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Does not invalidate; the change shows on the next periodic redraw.
     */
    public void setOverlayAlpha(int alpha) {
        overlayPaint.setAlpha(alpha);
    }

    public void setPhotoFrame(Bitmap frame) {
        photoFrame = frame;
        invalidate();
    }

    /**
     * Stores the bitmap in either case and returns 0 when it is wider than tall, 1 when it is
     * portrait or square. It does not invalidate, and a null bitmap throws NullPointerException.
     */
    public int setBackgroundImage(Bitmap bitmap) {
        int returnType = 0;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            backgroundBitmap = bitmap;

        } else {
            returnType = 1;
            backgroundBitmap = bitmap;
        }

        return returnType;
    }

    /**
     * Receives the results of handleStickerAction, which always passes true for isInteractive.
     */
    public interface ActionListener {
        void onStickerDrag(Object sticker, StickerController.StickerAction position);

        void onStickerEdit(Object sticker, boolean isInteractive);

        void onStickerDelete(Object sticker, boolean isInteractive);
    }
}
