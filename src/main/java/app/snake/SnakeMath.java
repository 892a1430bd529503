/*
 * Static geometry for sprites that fly across a rectangular area. It places a rect just outside
 * one edge and computes a per-frame velocity that carries it to a random point on the far side. It
 * also turns a velocity into a screen heading and prunes sprites that are done or have left the
 * area. Mode values 0 to 3 pick the edge or direction, and the same value is meant for
 * placeOffscreen and spawnVelocity. The static matrix and tempRect are scratch objects overwritten
 * on every call to removeOffscreenSprite.
 */
package app.snake;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;
import java.util.Random;

public class SnakeMath {

    public static Matrix matrix = new Matrix();
    public static RectF tempRect = new RectF();

    static {
        new RectF();
    }

    /**
     * Removes only the first finished sprite and stops, so when several are done each call removes
     * one.
     */
    public static boolean removeFinishedSprite(List<SnakeSprite> sprites) {
        for (int i = 0; i < sprites.size(); i++) {
            if (sprites.get(i).isDone()) {
                sprites.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Each sprite's bounds are rotated about their centre and replaced by the axis-aligned box
     * around the result before testing, and only the first sprite whose box misses the area is
     * removed. RectF.intersects uses strict comparisons, so a box that only touches an edge counts
     * as off screen.
     */
    public static boolean removeOffscreenSprite(RectF bounds, List<SnakeSprite> sprites) {
        for (int i = 0; i < sprites.size(); i++) {
            matrix.reset();
            matrix.postRotate(sprites.get(i).getRotation(), sprites.get(i).getBounds().centerX(), sprites.get(i).getBounds().centerY());
            matrix.mapRect(tempRect, sprites.get(i).getBounds());
            if (!tempRect.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                sprites.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the clockwise on-screen angle from +x in degrees, within (0, 360], with y negated
     * because screen y grows downward. (0, 1) gives 90, (0, -1) gives 270 and (-1, 0) gives 180.
     * (1, 0) gives 360 rather than 0, because atan2 of -0.0 is -0.0, which is not below 0.
     */
    public static double angleDegrees(PointF pt) {
        double angle = Math.atan2(-(pt.y - 0), (pt.x - 0));
        if (angle < 0) {
            angle = Math.abs(angle);
        } else {
            angle = 2 * Math.PI - angle;
        }
        return Math.toDegrees(angle);
    }

    /**
     * Velocity is the distance to a target point divided by a frame count of bounds.height()/speed
     * for modes 0 and 1, or bounds.width()/speed for modes 2 and 3; other modes return (0, 0).
     * Example for mode 0: bounds of 1000 by 2000 at speed 4 give 500 frames. An object 100 high
     * with centre x 800 and bottom -100, aimed at x 200, gets x = (200 - 800) / 500 = -1.2 and y =
     * (2100 + 100) / 500 = 4.4.
     */
    public static PointF spawnVelocity(int mode, float speed, RectF offScreenObjectRect, RectF bounds) {

        PointF point = new PointF();
        Random random = new Random();

        float xStar = 0;

        switch (mode) {
            case 0:

                // nextInt throws when the half size truncates to 0 or less; the error is printed
                // and xStar stays 0.
                try {
                    // Aim at a random x on the opposite half of the bounds
                    xStar = offScreenObjectRect.centerX() > bounds.centerX() ?
                            random.nextInt((int) bounds.centerX()) :
                            bounds.centerX() + random.nextInt((int) bounds.centerX());
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // Mode 0 aims one object height below the bottom edge, so the sprite moves down.
                float y = bounds.height() + offScreenObjectRect.height();
                point.x = (xStar - offScreenObjectRect.centerX()) / (bounds.height() / speed);
                point.y = (y - offScreenObjectRect.bottom) / (bounds.height() / speed);

                break;
            case 1:

                try {
                    // Aim at a random x on the opposite half of the bounds
                    xStar = offScreenObjectRect.centerX() > bounds.centerX() ?
                            random.nextInt((int) bounds.centerX()) :
                            bounds.centerX() + random.nextInt((int) bounds.centerX());
                } catch (Exception error) {
                    error.printStackTrace();
                }

                // Mode 1 aims one object height above the top edge, so the sprite moves up.
                float x = -offScreenObjectRect.height();
                point.x = (xStar - offScreenObjectRect.centerX()) / (bounds.height() / speed);
                point.y = (x - offScreenObjectRect.bottom) / (bounds.height() / speed);

                break;
            case 2:

                // Mode 2 aims one object width past the right edge, and here xStar holds a target
                // y.
                x = bounds.width() + offScreenObjectRect.width();

                try {
                    // Aim at a random y on the opposite half of the bounds
                    xStar = offScreenObjectRect.centerY() > bounds.centerY() ?
                            random.nextInt((int) bounds.centerY()) :
                            bounds.centerY() + random.nextInt((int) bounds.centerY());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                point.x = (x - offScreenObjectRect.centerX()) / (bounds.width() / speed);
                point.y = (xStar - offScreenObjectRect.bottom) / (bounds.width() / speed);

                break;
            case 3:

                // Mode 3 aims one full area width to the left of the left edge.
                x = -bounds.width();

                try {
                    xStar = offScreenObjectRect.centerY() > bounds.centerY() ?
                            random.nextInt((int) bounds.centerY()) :
                            bounds.centerY() + random.nextInt((int) bounds.centerY());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                point.x = (x - offScreenObjectRect.centerX()) / (bounds.width() / speed);

                point.y = (xStar - offScreenObjectRect.bottom) / (bounds.width() / speed);
                break;
        }

        return point;
    }

    /**
     * Scaling by 100 leaves the angle unchanged, so the result is the travel heading minus 180; a
     * straight-up velocity (0, -2) gives 270 - 180 = 90.
     */
    public static float rotationFromPoint(PointF point) {
        float x = point.x;
        float y = point.y;
        return (float) angleDegrees(new PointF(x * 100, y * 100)) - 180;
    }

    /**
     * Mutates and returns the same rect. The new position is computed from the rect's current
     * centre, so it assumes the rect sits at the origin, as computeSize leaves it. x and y are
     * random positions inside the area and stay 0 when the area has no width or height. Positions
     * outside 0 to 3 leave the rect where it is.
     */
    public static RectF placeOffscreen(RectF offScreenObjectRect, int position, RectF bounds) {
        int x = 0;
        int y = 0;

        Random random = new Random();

        if (bounds.width() > 0) {
            x = random.nextInt((int) bounds.width());
        }
        if (bounds.height() > 0) {
            y = random.nextInt((int) bounds.height());
        }

        switch (position) {
            case 0:
                // Position 0 puts the rect above the top edge: a 100 by 50 rect with x 300 gets
                // left 250 and top -(50 + 25) = -75.
                offScreenObjectRect.offsetTo(
                        x - offScreenObjectRect.centerX(),
                        -(offScreenObjectRect.centerX() + offScreenObjectRect.centerY()));
                break;
            case 1:

                offScreenObjectRect.offsetTo(x - offScreenObjectRect.centerX(),
                        bounds.height()
                                + (offScreenObjectRect.centerX() - offScreenObjectRect.centerY()));
                break;
            case 2:
                // Position 2 sits one rect width left of the area and position 3 starts at the
                // right edge, both at a random height.
                offScreenObjectRect.offsetTo(
                        -offScreenObjectRect.width(), y - offScreenObjectRect.centerY());
                break;
            case 3:
                offScreenObjectRect.offsetTo(bounds.width(), y - offScreenObjectRect.centerY());
                break;
        }

        return offScreenObjectRect;
    }

    public static int getModeZero() {
        return 0;
    }

    public static int getModeOne() {
        return 1;
    }

    public static int getModeThree() {
        return 3;
    }

    /**
     * Sets left to x minus the current centre x, which centres the rect on (x, y) only while it
     * starts at (0, 0); for example, (0, 0, 100, 50) centred at (200, 300) becomes (150, 275, 250,
     * 325).
     */
    public static RectF centerAt(RectF area, int x, int y) {
        area.offsetTo(x - area.centerX(), y - area.centerY());
        return area;
    }

}
