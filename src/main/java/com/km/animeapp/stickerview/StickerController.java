/*
 * Turns a touch stream into sticker transforms while the callback does all hit testing and
 * drawing. Each event is copied into current. DOWN hit-tests and selects a sticker, POINTER_DOWN
 * and POINTER_UP re-anchor, MOVE computes new bounds, and any other action clears the selection.
 * Every move is measured from the snapshot taken at the last anchor (start plus startBounds), not
 * from the previous event, so errors do not add up. onTouchEvent always returns true so the view
 * keeps getting the gesture.
 */
package com.km.animeapp.stickerview;

import android.view.MotionEvent;

import sticker.StickerBounds;

/**
 * Turns touches into sticker moves: one finger drags the touched sticker, two fingers pinch to
 * scale and turn to rotate it. The first finger down picks the sticker, brings it to the top and
 * reports one handleStickerAction for the gesture.
 */
public class StickerController {
    /**
     * Only the first two pointers are recorded; a third finger is ignored.
     */
    public static final int MAX_POINTERS = 2;
    public final StickerCallback callback;
    /**
     * The event being handled now.
     */
    public final StickerAction current = new StickerAction();
    /**
     * Copy of current taken at the last anchor.
     */
    public final StickerAction start = new StickerAction();
    /**
     * The selected sticker's bounds at the last anchor, filled by the callback.
     */
    public final StickerBounds startBounds = new StickerBounds();
    /**
     * Reused output of move, handed to dispatchTouch.
     */
    public final StickerBounds bounds = new StickerBounds();
    /**
     * Result of the hit test; null when the touch missed, in which case MOVE does nothing.
     */
    public Object selected;

    public StickerController(StickerCallback callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only the last finger going up, or a cancel, marks the state as no longer down.
        boolean down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        // The pointer going up no longer counts once ACTION_POINTER_UP is handled.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // Read before any branch so that the callbacks and anchor all see this event's fingers.
        current.read(event, down, skip);
        if (action == MotionEvent.ACTION_DOWN) {
            // handleStickerAction is called even when the hit test found nothing, with a null
            // sticker.
            selected = callback.findStickerAt(current);
            callback.selectSticker(selected, current);
            callback.handleStickerAction(selected, current);
            anchor();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // Re-anchors, so going from one finger to two continues from the sticker's current
            // place instead of jumping.
            anchor();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (selected != null) {
                move();
            }
        } else {
            // Any other action, not only UP and CANCEL, ends the gesture and clears the selection.
            selected = null;
            callback.selectSticker(null, current);
        }
        return true;
    }

    /** A new finger count restarts the gesture from where the sticker is now. */
    public void anchor() {
        // Copies the values, so later reads into current leave this snapshot unchanged.
        start.set(current);
        if (selected != null) {
            // With nothing selected, startBounds keeps whatever an earlier gesture left in it.
            callback.describeSticker(selected, startBounds);
        }
    }

    public void move() {
        // Moves are ignored while the finger count differs from the anchored count.
        if (current.count != start.count) {
            return;
        }
        float scale = 1;
        float turn = 0;
        // Scaling and turning need two fingers that started more than 10 pixels apart, which also
        // keeps the division away from a near-zero span. A pinch from span 100 to 150 gives scale
        // 1.5; the turn is in radians, as atan2 returns.
        if (current.count >= 2 && start.span() > 10) {
            scale = current.span() / start.span();
            turn = current.angle() - start.angle();
        }
        // The centre shifts by how far the fingers' midpoint moved; the update flags pass through
        // unchanged from startBounds.
        bounds.set(startBounds.centerX + current.midX() - start.midX(),
                startBounds.centerY + current.midY() - start.midY(),
                startBounds.updateScale, startBounds.scale * scale,
                startBounds.updateScaleXY, startBounds.scaleX * scale, startBounds.scaleY * scale,
                startBounds.updateAngle, startBounds.angle + turn);
        // The callback's boolean result is not used.
        callback.dispatchTouch(selected, bounds, current);
    }

    /** The view side: hit test, read and write a sticker's bounds, selection and icon taps. */
    public interface StickerCallback {
        Object findStickerAt(StickerAction touchState);

        void describeSticker(Object sticker, StickerBounds bounds);

        boolean dispatchTouch(Object sticker, StickerBounds bounds, StickerAction touchState);

        void selectSticker(Object sticker, StickerAction touchState);

        void handleStickerAction(Object sticker, StickerAction touchState);
    }

    /** The fingers of one touch event (at most two). */
    public static class StickerAction {
        /**
         * Number of valid entries; slots past count keep values from earlier events.
         */
        public int count;
        public float[] xs = new float[MAX_POINTERS];
        public float[] ys = new float[MAX_POINTERS];
        public float[] pressures = new float[MAX_POINTERS];
        public boolean down;

        /**
         * skip is a pointer index to leave out, or -1. With two fingers and pointer 0 lifting,
         * count becomes 1 and slot 0 holds pointer 1.
         */
        public void read(MotionEvent event, boolean down, int skip) {
            this.down = down;
            count = 0;
            for (int i = 0; i < event.getPointerCount() && count < MAX_POINTERS; i++) {
                if (i != skip) {
                    xs[count] = event.getX(i);
                    ys[count] = event.getY(i);
                    pressures[count] = event.getPressure(i);
                    count++;
                }
            }
        }

        /**
         * Copies the arrays element by element, so the two objects never share arrays.
         */
        public void set(StickerAction other) {
            count = other.count;
            down = other.down;
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTERS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTERS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTERS);
        }

        /**
         * With one finger the midpoint is that finger's position.
         */
        public float midX() {
            return count > 1 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        public float midY() {
            return count > 1 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        /**
         * 0 with fewer than two fingers, which the span check in move treats as too small to
         * scale.
         */
        public float span() {
            return count > 1 ? (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]) : 0;
        }

        public float angle() {
            return count > 1 ? (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) : 0;
        }

        public float getX() {
            return xs[0];
        }

        public float getY() {
            return ys[0];
        }

        /**
         * Returns the internal array itself, so callers see later writes and any changes they make
         * affect this object.
         */
        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public int getPointerCount() {
            return count;
        }

        public boolean isDown() {
            return down;
        }
    }
}
