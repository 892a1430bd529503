/*
 * Tests the picture picker with its album tab and web search tab, and the background-collection
 * screen. setUp writes three small files and registers FakeMediaStore under the "media" authority,
 * so album queries return rows for those files. It also grants storage permission. The album tests
 * open an album by its displayed name and click a photo. The picker returns the file path, or a
 * content Uri when started with ACTION_PICK. Other tests cover the search hand-off, the permission
 * snackbars, and collection photos downloaded with their author, including after the page fragment
 * has been replaced. await comes from WebImageSearchTest.
 */
package com.km.animeapp.gallerywithflicker;

import static com.km.animeapp.gallerywithflicker.WebImageSearchTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.km.animeapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import gallery.GalleryFragment;
import gallery.UnsplashFragment;
import model.Photo;

/** The gallery picker (device albums) and the background collections (Unsplash stand-in). */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickerTest {
    /**
     * The rows are static because the provider instance is created by Robolectric and must still
     * see the rows each test adds. setUp clears them before every test.
     */
    private static final List<Object[]> ROWS = new ArrayList<>();
    private File beachPhoto;

    @Before
    public void setUp() throws Exception {
        ROWS.clear();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Ids 1 to 3 split over two albums: bucket "11" Holiday holds beach.jpg, and bucket "22"
        // Pets holds cat.jpg and dog.jpg.
        beachPhoto = picture(dir, "beach.jpg", 1, "11", "Holiday");
        picture(dir, "cat.jpg", 2, "22", "Pets");
        picture(dir, "dog.jpg", 3, "22", "Pets");
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void photoPickedInAnAlbumIsReturnedAsPath() throws Exception {
        GalleryTabsPagerActivity activity = Robolectric.buildActivity(GalleryTabsPagerActivity.class).setup().get();
        openAlbum(activity, "Holiday");
        RecyclerView photos = albumPhotos(activity);
        await(() -> photos.getChildCount() == 1);
        // Holiday holds one photo, and clicking it returns its file path in the "path" extra.
        photos.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(beachPhoto.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void pickIntentReturnsMediaStoreUriAndBackLeadsFromPhotosToAlbums() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        assertEquals(GalleryTabsPagerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        GalleryTabsPagerActivity activity = Robolectric.buildActivity(GalleryTabsPagerActivity.class, pick).setup().get();
        // In pick mode the pager holds one page, with no web tab.
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        openAlbum(activity, "Pets");
        await(() -> albumPhotos(activity).getChildCount() == 2);
        // Back from an album's photos returns to the album list without finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list).getVisibility());
        openAlbum(activity, "Holiday");
        await(() -> albumPhotos(activity).getChildCount() == 1);
        albumPhotos(activity).getChildAt(0).performClick();
        // The picked beach photo has id 1, so the result is the images Uri ending in /1.
        assertEquals(Uri.parse("content://media/external/images/media/1"), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void webTabStartsTheSearchAndReturnsItsPictureWithTheLicence() throws Exception {
        GalleryTabsPagerActivity activity = Robolectric.buildActivity(GalleryTabsPagerActivity.class).setup().get();
        // Started without a pick intent, the pager holds both tabs.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        ((TextView) activity.findViewById(R.id.edittext_search)).setText("sky");
        activity.findViewById(R.id.imageview_search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FlickerSearchActivity.class.getName(), search.getComponent().getClassName());
        // The typed query travels to the search screen in EXTRA_QUERY.
        assertEquals("sky", search.getStringExtra(FlickerSearchActivity.EXTRA_QUERY));
        // The search result's path and licence are passed straight through as this activity's
        // result.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("path", "/p.jpeg").putExtra("licence", "page"));
        assertEquals("/p.jpeg", shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertEquals("page", shadowOf(activity).getResultIntent().getStringExtra("licence"));
    }

    @Test
    public void withoutStoragePermissionSnackbarsExplainAndOfferSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission denied and a rationale due, the rationale snackbar is shown first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        GalleryTabsPagerActivity activity = Robolectric.buildActivity(GalleryTabsPagerActivity.class).setup().get();
        assertEquals(activity.getString(R.string.permission_rationale_rw), snackbar(activity).getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action requests the permission with request code 124.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result of -1 is a denial, which shows the not-granted snackbar. That snackbar's action
        // opens the app's details settings.
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        await(() -> activity.getString(R.string.permissions_not_granted_rw).equals(snackbar(activity).getText().toString()));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The pager is never created while the permission is missing.
        assertNull(activity.viewPager);
    }

    private static TextView snackbar(Activity activity) {
        return activity.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void backgroundCollectionPhotoIsDownloadedWithItsAuthor() throws Exception {
        Photo collection = new Photo();
        collection.setId("317099");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnsplashSearchActivity.class).putExtra("data", collection);
        UnsplashSearchActivity activity = Robolectric.buildActivity(UnsplashSearchActivity.class, intent).setup().get();
        RecyclerView categories = activity.findViewById(R.id.recycler_view_categories);
        RecyclerView photos = activity.findViewById(R.id.list);
        await(() -> categories.getChildCount() == 2 && photos.getChildCount() == 2);
        // The collection screen lists two categories, with "Nature" second. Picking it loads three
        // photos.
        assertEquals("Nature", ((TextView) categories.getChildAt(1).findViewById(R.id.text_category)).getText().toString());
        categories.getChildAt(1).performClick();
        await(() -> photos.getAdapter().getItemCount() == 3 && photos.getChildCount() == 3);
        photos.getChildAt(0).performClick();
        await(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(new File(result.getStringExtra("path")).length() > 0);
        // The download lands in a non-empty file, and the photo's author comes back in "licence".
        assertEquals("carla_m", result.getStringExtra("licence"));
    }

    @Test
    public void backgroundCollectionsRebuiltByTheSystemStillReturnTheDownload() throws Exception {
        Photo collection = new Photo();
        collection.setId("317099");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnsplashSearchActivity.class).putExtra("data", collection);
        List<Runnable> held = new ArrayList<>();
        // Tasks started while the activity is set up are held here, so the first page's loads have
        // not finished yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        UnsplashSearchActivity activity = Robolectric.buildActivity(UnsplashSearchActivity.class, intent).setup().get();
        // Passing null stops holding, so the new page's own tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // after a rotation the system rebuilds the page through its no-argument constructor, and the
        // old page's loads end after it is gone
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.flickrFragmentContainer, new UnsplashFragment()).commitNow();
        // The held loads of the replaced page run only now, after it is gone. The new page must
        // still list two photos and return a downloaded file.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        RecyclerView photos = activity.findViewById(R.id.list);
        await(() -> photos.getChildCount() == 2);
        photos.getChildAt(0).performClick();
        await(activity::isFinishing);
        assertTrue(new File(shadowOf(activity).getResultIntent().getStringExtra("path")).length() > 0);
    }

    private static void openAlbum(Activity activity, String name) throws Exception {
        RecyclerView albums = activity.findViewById(R.id.list);
        // Both albums must be listed before the names are read.
        await(() -> albums.getChildCount() == 2);
        for (int i = 0; i < albums.getChildCount(); i++) {
            View album = albums.getChildAt(i);
            // Every row whose displayed name matches is clicked.
            if (name.equals(((TextView) album.findViewById(R.id.text_category)).getText().toString())) {
                album.performClick();
            }
        }
        // The album is open once GalleryFragment has a child fragment in album_photos_container.
        await(() -> GalleryFragment.getInstance().getChildFragmentManager().findFragmentById(R.id.album_photos_container) != null);
    }

    private static RecyclerView albumPhotos(Activity activity) {
        return activity.findViewById(R.id.album_photos_container).findViewById(R.id.list);
    }

    private static File picture(File dir, String name, int id, String bucket, String album) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the path and its row matter, so the file holds three placeholder bytes.
            out.write(new byte[]{1, 2, 3});
        }
        // Each row goes to the front, so the last file added comes first. The values follow
        // COLUMNS: id, path, bucket id, bucket name, and the id again as datetaken.
        ROWS.add(0, new Object[]{id, file.getPath(), bucket, album, (long) id});
        return file;
    }

    /** MediaStore's images table in small: answers "column=?" selections over ROWS (newest first). */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * The order matches the values in each row array, so a column's index here is its slot in
         * a row.
         */
        private static final List<String> COLUMNS = List.of("_id", "_data", "bucket_id", "bucket_display_name", "datetaken");

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A selection like "bucket_id=?" loses its "=?" and is looked up as a column. A null
            // selection, or a name not in COLUMNS, gives -1 and lists every row.
            int where = selection == null ? -1 : COLUMNS.indexOf(selection.replace("=?", "").trim());
            for (Object[] row : ROWS) {
                // Only the first argument is used. Values are compared as strings, so the integer
                // id 1 matches the argument "1".
                if (where < 0 || String.valueOf(row[where]).equals(args[0])) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Each requested column is copied from the row by its name, in the order
                        // the projection asks for.
                        values[i] = row[COLUMNS.indexOf(projection[i])];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as image/jpeg.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
