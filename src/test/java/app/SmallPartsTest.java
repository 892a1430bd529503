/*
 * Exercises a set of small, independent components, each through its public entry point. It runs
 * under Robolectric with native graphics, so Canvas drawing produces real pixels. The tests share
 * only the application context field; each one builds its own activity, dialog, parcel or view.
 * Several tests reach package-visible fields such as curvePath, speed, bounds, velocity,
 * outputFile and activityRef to observe state the public calls don't return. Timed behaviour is
 * driven by idling the paused main looper, not by real sleeps.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.km.animeapp.CompositeGalleryScreen;
import com.km.animeapp.GlideModule;
import com.km.animeapp.NoHumanFaceScreen;
import com.km.animeapp.R;
import com.km.animeapp.gallerywithflicker.utils.SquareItemLayout;
import com.km.animeapp.stickerview.TextArtView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.dialog.DialogTouchListener;
import app.image.ImageCopyTask;
import app.photo.MultipartRequest;
import app.signin.SignInAccountStore;
import app.signin.SignInOptionsExtensionCreator;
import app.snake.SnakeSprite;
import app.snake.SnakeView;
import executor.ExecutorOptions;
import executor.ExecutorProvider;

/** The small library-like parts, each through its public call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInStoreFollowsTheDefaultIdToItsAccount() throws Exception {
        SignInAccountStore store = SignInAccountStore.getInstance(context);
        // A fresh test starts with no default account id in the store's preferences, so there is
        // nothing to follow.
        assertNull(store.getDefaultSignInAccount());
        String json = new JSONObject().put("id", "42").put("email", "ann@example.com")
                .put("expirationTime", "4102444800").put("obfuscatedIdentifier", "obf-42")
                .put("grantedScopes", new JSONArray().put("email")).toString();
        // The store is looked up through two keys: the default account id, then the account JSON
        // under a key built from that id. commit is used rather than apply so the next read sees
        // the values at once.
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        prefs.edit().putString("defaultGoogleSignInAccount", "42").putString("googleSignInAccount:42", json).commit();
        // Default id 42 leads to the JSON stored under googleSignInAccount:42, and the email is
        // read from it.
        assertEquals("ann@example.com", store.getDefaultSignInAccount().getEmail());
        prefs.edit().putString("googleSignInAccount:42", "{\"id\":\"42\"}").commit(); // unparsable account
        assertNull(store.getDefaultSignInAccount());
        // The default id now points at a key that has no entry, which also gives null rather than
        // an exception.
        prefs.edit().putString("defaultGoogleSignInAccount", "7").commit(); // no entry for this id
        assertNull(store.getDefaultSignInAccount());
    }

    @Test
    public void extensionCreatorReadsFieldsOneToThreeAndSkipsUnknownOnes() {
        Bundle extras = new Bundle();
        extras.putString("scope", "fitness");
        Parcel in = Parcel.obtain();
        // The fields are written out of order and include id 9, which the creator does not know.
        // The reader must therefore go by field id, not by position, and skip field 9 using its
        // length header.
        int header = SafeParcelWriter.beginObjectHeader(in);
        SafeParcelWriter.writeBundle(in, 3, extras, false);
        SafeParcelWriter.writeString(in, 9, "from a newer writer", false);
        SafeParcelWriter.writeInt(in, 2, 3);
        SafeParcelWriter.writeInt(in, 1, 1);
        SafeParcelWriter.finishObjectHeader(in, header);
        // Rewinds so the creator reads from the start of the object header.
        in.setDataPosition(0);
        GoogleSignInOptionsExtensionParcelable p =
                (GoogleSignInOptionsExtensionParcelable) new SignInOptionsExtensionCreator().createFromParcel(in);
        // Field 2 carries the type, written as 3 above.
        assertEquals(3, p.getType());

        Parcel out = Parcel.obtain(); // written back by the library: the bundle came through too
        p.writeToParcel(out, 0);
        out.setDataPosition(0);
        // validateObjectHeader returns the end offset of the object. The loop walks the field
        // headers up to that offset and picks out field 3.
        int end = SafeParcelReader.validateObjectHeader(out);
        Bundle back = null;
        while (out.dataPosition() < end) {
            int h = SafeParcelReader.readHeader(out);
            if (SafeParcelReader.getFieldId(h) == 3) back = SafeParcelReader.createBundle(out, h);
            else SafeParcelReader.skipUnknownField(out, h);
        }
        // back stays null if field 3 never came through, so the test fails in that case too.
        assertEquals("fitness", back.getString("scope"));
    }

    @Test
    public void defaultExecutorRunsTasksInOrderOnOneThreadOfTheFactory() throws Exception {
        List<Thread> made = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        // The factory receives a ThreadFactory that records every thread it creates, which lets
        // the test count the threads.
        ExecutorService executor = ExecutorProvider.getFactory().newExecutor(r -> {
            Thread t = new Thread(r, "worker");
            made.add(t);
            return t;
        }, new ExecutorOptions());
        for (int i = 0; i < 3; i++) {
            int n = i;
            executor.execute(() -> ran.add(n + Thread.currentThread().getName()));
        }
        // shutdown lets the queued tasks finish. awaitTermination caps the wait at 5 s, so a hang
        // fails the test instead of blocking it.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // The ordered results, each tagged with the factory's thread name, show serial execution
        // on a thread the factory made. A single made thread shows that it was reused for all
        // three tasks.
        assertEquals(List.of("0worker", "1worker", "2worker"), ran);
        assertEquals(1, made.size());
    }

    @Test
    public void dialogTouchOutsideTheContentReachesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        // A fixed 200x200 content view leaves room in the decor around it, so a point outside the
        // content exists.
        dialog.setContentView(new View(activity), new android.view.ViewGroup.LayoutParams(200, 200));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Lets the dialog lay out, so the content's bounds are real before the events are built
        // from them.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = dialog.getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);
        DialogTouchListener listener = new DialogTouchListener(dialog, new Rect(0, 0, 0, 0));

        MotionEvent inside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, content.getLeft() + 5, content.getTop() + 5, 0);
        // A touch 5 px inside the content is not consumed, and the dialog stays open.
        assertFalse(listener.onTouch(decor, inside));
        assertTrue(dialog.isShowing());
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, content.getRight() + 50, content.getBottom() + 50, 0);
        // A touch 50 px beyond the content's bottom-right corner is consumed and cancels the
        // dialog, which setCanceledOnTouchOutside allows.
        assertTrue(listener.onTouch(decor, outside));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void textArtViewLaysItsTextOnACentredArc() {
        TextArtView view = new TextArtView(context);
        // Two lines of text, so the arc must stay centred across both lines.
        view.setText("Curved text\nin a bubble");
        view.setTextSize(20);
        view.layout(0, 0, 400, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertTrue(view.curvePath.isEmpty()); // angle 0: plain TextView drawing

        // A 120 degree angle switches drawing to the curved path, which is rebuilt on the next
        // draw.
        view.setCurvingAngle(120);
        view.setTextColor(Color.RED);
        view.draw(canvas);
        // A colour set after the angle still reaches the paint that draws the curve.
        assertEquals(Color.RED, view.getPaint().getColor());
        RectF bounds = new RectF();
        view.curvePath.computeBounds(bounds, true);
        // The bounds of the path centre on (200, 100), the middle of the 400x200 layout, within 1
        // px.
        assertEquals(200, bounds.centerX(), 1);
        assertEquals(100, bounds.centerY(), 1);
        assertTrue(bounds.height() > view.getTextSize()); // a curve, not a line
    }

    @Test
    public void squareItemLayoutIsAsTallAsItIsWide() {
        SquareItemLayout cell = new SquareItemLayout(context);
        // The width is EXACTLY 300 and the height AT_MOST 120, yet the measured height is 300: the
        // width wins over the height limit.
        cell.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));
        assertEquals(300, cell.getMeasuredWidth());
        assertEquals(300, cell.getMeasuredHeight());
    }

    @Test
    public void glideModuleIsRegisteredByTheAnnotationProcessor() throws Exception {
        // Glide's annotation processor generates this class at build time; Class.forName throws
        // and fails the test if it is missing.
        Class<?> generated = Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl");
        boolean holdsOurs = false;
        // The generated class holds the app's module as a field, so a field of GlideModule's type
        // shows that the module was registered.
        for (Field f : generated.getDeclaredFields()) holdsOurs |= f.getType() == GlideModule.class;
        assertTrue(holdsOurs);
    }

    @Test
    public void noFaceScreenAsksForStorageThenOpensTheCartoonGallery() {
        // setup runs create, start and resume, so the layout and the toolbar exist.
        NoHumanFaceScreen screen = Robolectric.buildActivity(NoHumanFaceScreen.class).setup().get();
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getNavigationIcon()); // the toolbar is the action bar
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With no storage permission granted, selecting a photo first asks for both permissions
        // with request code 112.
        screen.onSelectNewPhoto(null);
        assertEquals(112, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).getNextStartedActivity(); // the permission request itself
        // Both permissions are denied, so a snackbar appears; idling lets it be shown before its
        // action is clicked.
        screen.onRequestPermissionsResult(112, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // Granting the permissions to the application makes the next selection skip the request
        // and open the gallery for a result, with CARTOON as the feature type.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        screen.onSelectNewPhoto(null);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CompositeGalleryScreen.class.getName(), gallery.getComponent().getClassName());
        assertEquals(CompositeGalleryScreen.FeatureType.CARTOON.toString(), gallery.getStringExtra("extra_feature_type"));
    }

    @Test
    public void multipartBodyIsBuiltWithoutFileBytes() throws Exception {
        List<Integer> progress = new ArrayList<>();
        HashMap<String, File> files = new HashMap<>();
        // An empty temp file: the body has no file bytes, yet it still carries the form field.
        files.put("file", File.createTempFile("empty", ".jpg"));
        byte[] body = new MultipartRequest("https://ml.photolab.example/NewGrabcut", null, null,
                (sent, percent) -> progress.add(percent), files, Map.of("style", "anime"), null).getBody();
        assertTrue(new String(body).contains("anime"));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // A null file map must still produce a body that includes the parameters.
        body = new MultipartRequest("https://ml.photolab.example/NewGrabcut", null, null, null, null,
                Map.of("style", "anime"), null).getBody(); // no file map at all
        assertTrue(new String(body).contains("anime"));
    }

    @Test
    public void snakeGameRestartKeepsOneSpawnTimerAndClearStopsIt() {
        SnakeView snake = new SnakeView();
        snake.start(context, "anime_bg1.jpg", 100, 100, 5, 3, 12, true, false);
        // A second start on the same view must replace the timer that raises the speed, not add
        // another one.
        snake.start(context, "anime_bg1.jpg", 100, 100, 5, 3, 12, true, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(3, snake.speed, 0); // one tick after the start speed of 2
        // clear stops that timer: eleven more seconds leave the speed at 3.
        snake.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(3, snake.speed, 0);
    }

    @Test
    public void snakeSpriteIsDrawnTurnedToItsDirectionOfTravel() {
        // A solid red 20x4 sheet, so every pixel the sprite draws is red.
        Bitmap sheet = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        sheet.eraseColor(Color.RED);
        // A game sprite heading down from the top: a 40x8 bar with a rotation near -90.
        SnakeSprite sprite = new SnakeSprite(List.of(new Rect(0, 0, 20, 4)), 100, 100, 0, 1, true, 2, false, false);
        // Offsetting the 40x8 bounds to (30, 46) puts their centre at (50, 50); zero velocity
        // keeps that position fixed while drawing.
        sprite.bounds.offsetTo(30, 46);
        sprite.velocity.set(0, 0);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        sprite.draw(new Canvas(out), sheet);
        // Samples the point 15 px from the centre along the rotation angle. That is inside the
        // bar's 20 px half-length, so it is red only if the sprite was drawn turned by that angle.
        double a = Math.toRadians(sprite.getRotation());
        assertEquals(Color.RED, out.getPixel((int) Math.round(50 + 15 * Math.cos(a)), (int) Math.round(50 + 15 * Math.sin(a))));
    }

    @Test
    public void imageCopyReachesItsCallbackOnceTheActivityIsGone() throws Exception {
        // 3000 zero bytes give a known length to compare the copy against.
        File picked = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[3000]);
        }
        Uri[] copied = new Uri[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCopyTask task = new ImageCopyTask(activity, Uri.fromFile(picked), (uri, file, ok) -> copied[0] = uri);
        // doInBackground is called directly on the test thread, so the copy is complete before the
        // checks run.
        assertTrue(task.doInBackground());
        assertEquals(3000, task.outputFile.length());
        // Emptying activityRef before onPostExecute checks that the callback does not depend on
        // the activity still being reachable.
        task.activityRef.clear(); // the activity has been collected
        task.onPostExecute(true);
        // The callback still receives the source Uri.
        assertEquals(Uri.fromFile(picked), copied[0]);
    }
}
