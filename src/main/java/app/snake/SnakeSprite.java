/*
 * One animated sprite cut from a sprite sheet. The constructor stores the frame rects and
 * settings, then configure sizes and places the sprite and chooses its velocity and rotation. Each
 * draw call moves the bounds by the velocity, advances to the next frame rect, and paints that
 * part of the bitmap rotated about the sprite's centre. area is the drawing surface from 0 to the
 * given width and height, while bounds is where the sprite is drawn.
 */
package app.snake;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class SnakeSprite {
    public int columns;
    public int rows;

    public RectF area;
    public boolean isGame;
    public boolean isPrank;
    public boolean isLwp;

    public float rotation;

    public PointF velocity;

    public RectF bounds;

    public int mode;

    public float speed;

    public int frame;
    public final int type;
    public int frameCount;

    public List<Rect> frames;

    public Paint paint;
    public boolean done;

    public float scale = 1;

    public float getRotation() {
        return rotation;
    }

    public RectF getBounds() {
        return bounds;
    }

    public final void onStart() {

    }

    public final void onStop() {

    }

    /**
     * Game sprites use mode 1 for type 10 and mode 0 otherwise, and non-game sprites use mode 3.
     * computeSize must run first because the placing helpers expect bounds at the origin.
     */
    public final void configure() {

        if (isGame) {
            if (type == 10) {
                mode = SnakeMath.getModeOne();
            } else {
                mode = SnakeMath.getModeZero();
            }
        } else {
            if (isLwp) {
                mode = SnakeMath.getModeThree();
            } else {
                mode = SnakeMath.getModeThree();
            }
        }

        computeSize();
        if (isPrank) {

            // Prank sprites are only centred in the area; velocity stays (0, 0) and rotation stays
            // 0, so they do not move.
            bounds.offsetTo(area.centerX() - bounds.centerX(), area.centerY() - bounds.centerY());

        } else {
            if (type == 10) {

                // Centres on the point (columns, rows). The velocity from spawnVelocity is then
                // replaced by a straight climb at speed.
                bounds = SnakeMath.centerAt(bounds, columns, rows);
                velocity = SnakeMath.spawnVelocity(mode, speed, bounds, area);

                velocity.x = 0;
                velocity.y = -speed;
            } else {
                // Other sprites start just outside the edge picked by mode and fly toward the
                // opposite side, and live-wallpaper sprites keep only the horizontal part of that
                // velocity.
                bounds = SnakeMath.placeOffscreen(bounds, mode, area);

                velocity = SnakeMath.spawnVelocity(mode, speed, bounds, area);

                if (isLwp) {
                    velocity.y = 0;
                }
            }

            // Live-wallpaper sprites are drawn unrotated, while others face the heading derived
            // from their velocity.
            if (isLwp) {
                rotation = 0;
            } else {
                rotation = SnakeMath.rotationFromPoint(velocity);
            }

            Log.e("rect", bounds.toString());
        }
    }

    public boolean isDone() {
        return done;
    }

    public void draw(Canvas canvas, Bitmap bitmap) {

        advanceFrame();

        canvas.save();
        // Faces the direction of travel that configure set; unrotated sprites have rotation 0.
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());

        canvas.drawBitmap(bitmap, frames.get(frame), bounds, paint);

        canvas.restore();
    }

    /**
     * Velocity is in pixels per drawn frame. frame runs from 0 to frameCount - 1 and then wraps to
     * 0, so frameCount must not exceed frames.size().
     */
    public final void advanceFrame() {

        bounds.offset(velocity.x, velocity.y);

        if (frame == frameCount - 1) {
            frame = 0;
        } else {
            frame++;
        }
    }

    /**
     * Keeps the current height-to-width ratio and resets bounds to the origin with a width chosen
     * by type. Types 0, 1 and 2 take 0.4, 0.3 and 0.2 of the area height, type 10 keeps the
     * current width, and any other type takes 0.4; prank sprites span the full area width.
     * Example: a 200 by 100 frame on a 1080 by 1920 area with type 0 becomes 768 by 384.
     */
    public final void computeSize() {
        float newWidth = 0;
        float scaleFactor = bounds.height() / bounds.width();

        switch (type) {
            case 0:

                newWidth = area.height() * 0.4f;
                break;
            case 1:
                newWidth = area.height() * 0.3f;
                break;
            case 2:
                newWidth = area.height() * 0.2f;
                break;
            case 10:
                newWidth = bounds.width();
                break;
            default:
                newWidth = area.height() * 0.4f;
                break;
        }

        if (isPrank) {
            newWidth = area.width();
        }

        bounds.set(0, 0, newWidth * scale, newWidth * scaleFactor * scale);
    }

    /**
     * Fields are assigned before configure because it reads them. bounds starts at the first
     * frame's size, so frames needs at least one entry, and that size sets the aspect ratio
     * computeSize keeps. The Handler built here binds to the calling thread's Looper, so
     * construction needs a thread that has one.
     */
    public SnakeSprite(List<Rect> frames, float width, float height, int type, int frameCount,
                       boolean isGame, float speed, boolean isPrank, boolean isLiveWallpaper) {
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                done = true;
                return true;
            }
        });

        paint = new Paint();
        velocity = new PointF();

        isLwp = isLiveWallpaper;
        this.isPrank = isPrank;
        this.speed = speed;
        this.isGame = isGame;

        this.frameCount = frameCount;
        this.type = type;

        area = new RectF(0, 0, width, height);

        this.frames = frames;

        bounds = new RectF(0, 0, this.frames.get(0).width() * scale,
                this.frames.get(0).height() * scale);

        configure();
        onStop();
        onStart();
    }
}
