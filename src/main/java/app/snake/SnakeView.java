/*
 * Drives a set of SnakeSprite objects that share one sprite-sheet bitmap. start records the mode
 * flags, loads the sheet, slices it into tileRects and adds the first sprite. Each draw then
 * prunes sprites, tops the list back up toward spawnCount and draws every sprite. In game mode
 * spawnHandler raises speed and spawnCount over time, and clear stops it and releases the bitmap.
 */
package app.snake;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import app.image.FileDownloader;

import java.util.ArrayList;
import java.util.List;

public class SnakeView {

    public Bitmap bitmap;
    public List<SnakeSprite> sprites;
    public List<Rect> tileRects;

    public boolean isGame;
    public boolean isPrank;
    public boolean isLwp;

    public int frameCount;
    public int spawnCount;

    public float speed = 2;

    public RectF bounds;

    public boolean spawning = true;

    /**
     * Game mode only. The first tick comes 500 ms after start, then one every 5 s. While spawning
     * is true, each tick adds 1 to speed and 1 to spawnCount. It reschedules itself either way,
     * until clear or the next start removes it.
     */
    public Handler spawnHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (spawning) {
                speed++;

                increaseSpawnCount(1);
            }
            spawnHandler.sendEmptyMessageDelayed(0, 5000);
            return true;
        }
    });

    /**
     * spawnHandler is created along with this object, so it binds to the constructing thread's
     * Looper and its ticks run on that thread.
     */
    public SnakeView() {

        spawnCount = 1;
        tileRects = new ArrayList<>();
        sprites = new ArrayList<>();
        frameCount = -1;
    }

    /**
     * Each update removes at most one offscreen and one finished sprite and adds at most one new
     * sprite, so after several exits the count refills one per frame.
     */
    public void updateSprites() {
        SnakeMath.removeOffscreenSprite(bounds, sprites);
        SnakeMath.removeFinishedSprite(sprites);

        if (sprites.size() < spawnCount) {

            addSprite();
        }
    }

    public List<SnakeSprite> getSprites() {
        return sprites;
    }

    public void increaseSpawnCount(int count) {
        spawnCount += count;
    }

    public final void addSprite() {

        if (bounds == null || tileRects == null || tileRects.size() <= 0) {
            return;
        }

        // Each new sprite gets type 0 and the speed current at the moment it is added, so in game
        // mode later sprites move faster than earlier ones.
        SnakeSprite sprite = new SnakeSprite(
                tileRects, bounds.width(), bounds.height(), 0, frameCount,
                isGame, speed, isPrank, isLwp);

        sprites.add(sprite);
    }

    public final void loadTiles(Context context, String fileName, int columns, int rows) {

        // If decoding fails the bitmap is null, no tiles are added, and addSprite later does
        // nothing.
        bitmap = BitmapFactory.decodeFile(FileDownloader.getCacheFile(context, fileName).getAbsolutePath());

        if (bitmap != null) {
            float bitmap_width = bitmap.getWidth();
            float bitmap_height = bitmap.getHeight();

            float width = bitmap_width / columns;
            float height = bitmap_height / rows;

            // Tiles are added in row-major order with truncated edges: a 1000 by 400 sheet in 4
            // columns and 2 rows gives 250 by 200 tiles, the seventh being (500, 200, 750, 400).
            // Tiles are appended rather than replaced, so a second start without clear adds a
            // second copy.
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    Rect rect = new Rect((int) (j * width), (int) (i * height), (int) ((j * width) + width), (int) ((i * height) + height));
                    tileRects.add(rect);
                }
            }
        }
    }

    public void start(Context context, String fileName, int width, int height, int columns, int rows, int frameCount, boolean isGame, boolean isPrank) {
        this.isPrank = isPrank;
        this.isGame = isGame;

        // Pending ticks are removed first so that a repeated start does not run two tick chains.
        spawnHandler.removeMessages(0);
        if (isGame) {
            spawnCount = 1;
            spawnHandler.sendEmptyMessageDelayed(0, 500);
        }

        bounds = new RectF(0, 0, width, height);
        this.frameCount = frameCount;
        loadTiles(context, fileName, columns, rows);

        // Prank mode resets spawnCount to 1, while a start that is neither game nor prank keeps
        // the previous spawnCount.
        if (isPrank) {
            this.spawnCount = 1;
        }

        addSprite();
    }

    public void clear() {
        spawnHandler.removeMessages(0);

        if (sprites != null) {
            sprites.clear();
        }

        if (tileRects != null) {
            tileRects.clear();
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // System.gc only asks the runtime for a collection.
        System.gc();
    }

    public void draw(Canvas canvas) {
        update();

        for (int i = 0; i < sprites.size(); i++) {
            sprites.get(i).draw(canvas, bitmap);
        }
    }

    public final void update() {
        updateSprites();
    }

}
