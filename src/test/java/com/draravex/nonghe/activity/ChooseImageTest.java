/*
 * Drives the page's chooseImage request end to end under Robolectric, and checks GalleryActivity
 * on its own. The first test sends chooseImage through choose(), which opens the chooser popup and
 * taps one button. It then plays the camera, gallery, crop and cancel answers back into the shell
 * with receiveResult, and reads the page callback with chosenImages(). Gallery picks travel
 * through the application's setSelectPicURL list, not through the result intent. The nested Media
 * provider answers MediaStore queries from its static paths array and can hold a query on its gate
 * latch. Both fields are static, so a test that needs rows or a held scan sets them before it
 * builds a GalleryActivity.
 */
package com.draravex.nonghe.activity;

import static com.draravex.nonghe.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draravex.nonghe.R;
import com.draravex.nonghe.adapter.ImageAdapter;
import com.draravex.nonghe.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** chooseImage (popup, camera, gallery, crop, cancel) and GalleryActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChooseImageTest extends WebShellTestBase {

    /**
     * Writes a blank RGB PNG of the given size to cacheDir/dir/name and returns the file. The last
     * folder of dir is what the gallery shows as the album name: DCIM/Camera and Pictures/Shots
     * give Camera and Shots.
     */
    private File image(String dir, String name, int width, int height) throws Exception {
        File file = new File(new File(app.getCacheDir(), dir), name);
        // ImageIO.write does not create folders, so the nested album folder must exist before the
        // write.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Sends chooseImage for up to two images with execution id c9, which chosenImages checks, then
     * taps the given popup button and returns it. crop is spliced into the JSON as a string, so
     * pass "true" or "false".
     */
    private View choose(String crop, int button) throws Exception {
        executeOnBridgeThread("{\"action\":\"chooseImage\",\"execution\":\"c9\",\"params\":{\"count\":2,\"crop\":\"" + crop + "\"}}");
        // The chooser must be on screen, or the button cannot be found in its content view.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View view = popup.getContentView().findViewById(button);
        view.performClick();
        // Lets the work posted by the click run before the caller looks for the started activity.
        idle();
        return view;
    }

    /**
     * Requires the last page callback to be a successful chooseImage answer for execution c9.
     * Returns result.res.localIds, whose entries carry an id (the file path) and a url.
     */
    private JSONArray chosenImages() throws Exception {
        JSONObject callback = lastCall("callback");
        assertEquals("chooseImage", callback.getString("action"));
        assertEquals("success", callback.getString("status"));
        assertEquals("c9", callback.getString("execution"));
        return callback.getJSONObject("result").getJSONObject("res").getJSONArray("localIds");
    }

    @Test
    public void chooseImageFromCameraGalleryAndCropOrCancel() throws Exception {
        // Mounted storage plus a provider under the media authority, which MediaStore URIs use,
        // let the camera and gallery paths run in the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, "media");
        start(null);
        // Two 300x200 images in one folder: a feeds the two-image pick and the crop, and b checks
        // that the order is kept.
        String a = image("DCIM/a", "1.png", 300, 200).getAbsolutePath();
        String b = image("DCIM/a", "2.png", 300, 200).getAbsolutePath();

        // Camera branch: the shell asks for ACTION_IMAGE_CAPTURE, with a file to write to in
        // EXTRA_OUTPUT.
        choose("false", R.id.btn_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera's part by writing a 64x48 JPEG to that file. The result intent below is
        // null, so the shell can only find the photo through the path it chose.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // No toast may appear before the camera result comes back.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONArray images = chosenImages();
        // The photo's id is the output path, and its url is an inline JPEG data URL built from the
        // file.
        assertEquals(output.getPath(), images.getJSONObject(0).getString("id"));
        assertTrue(images.getJSONObject(0).getString("url").startsWith("data:image/jpeg;base64,"));

        // Gallery branch: the count of 2 from the params reaches GalleryActivity as the count
        // extra.
        choose("false", R.id.btn_pick_photo);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(2, gallery.intent.getIntExtra("count", 0));
        ((MyApplication) app).setSelectPicURL(Arrays.asList(a, b));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        images = chosenImages();
        assertEquals(2, images.length());
        // localIds keep the order of the list: b, second in it, is also second in the answer.
        assertEquals(b, images.getJSONObject(1).getString("id"));

        // With crop true, a single pick goes to ClipActivity with its path, instead of straight to
        // the page.
        choose("true", R.id.btn_pick_photo);
        gallery = shadowOf(activity).getNextStartedActivityForResult();
        ((MyApplication) app).setSelectPicURL(Arrays.asList(a));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult clip = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ClipActivity.class.getName(), clip.intent.getComponent().getClassName());
        assertEquals(a, clip.intent.getStringExtra("path"));
        // Builds the clip screen from the exact intent the shell sent, then confirms the crop.
        ClipActivity clipActivity = Robolectric.buildActivity(ClipActivity.class, clip.intent).setup().get();
        clipActivity.findViewById(R.id.clip_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(clipActivity).getResultCode());
        String clipPath = shadowOf(clipActivity).getResultIntent().getStringExtra("clippath");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(clipPath, bounds);
        // The 300x200 source comes back as a 200x200 file at clippath. Only the bounds are
        // decoded, so no pixels are loaded.
        assertEquals(200, bounds.outWidth);
        assertEquals(200, bounds.outHeight);
        // Feeding the clip result back makes the cropped file, not the source, the chosen image.
        shadowOf(activity).receiveResult(clip.intent, Activity.RESULT_OK, shadowOf(clipActivity).getResultIntent());
        assertEquals(clipPath, chosenImages().getJSONObject(0).getString("id"));

        // Cancel on the chooser answers the page with status cancel.
        choose("false", R.id.btn_cancel);
        assertEquals("cancel", lastCall("callback").getString("status"));
    }

    /** The system's media provider: MediaStore's images (id, path, orientation) and its file scan. */
    public static class Media extends ContentProvider {
        /**
         * Paths the query returns, one row each. The default is empty, which gives a cursor with
         * no rows.
         */
        static String[] paths = {};
        /** Holds the scan in its query until opened. */
        static CountDownLatch gate = new CountDownLatch(0);

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Waits on gate, then builds each row by position as id, path and orientation 0. The
         * caller's projection must therefore name exactly three columns in that order, because
         * MatrixCursor rejects a row whose length differs from its column count. A null entry in
         * paths gives a row with a null path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // query cannot throw a checked exception, so an interrupt surfaces as an unchecked
                // error.
                throw new IllegalStateException(e);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.length; i++) {
                // Ids start at 1, so paths[0] gets id 1.
                cursor.addRow(new Object[]{i + 1, paths[i], 0});
            }
            return cursor;
        }

        /** The media scan that starting the camera with a file output asks for. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Echoes the requested path back as a file Uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining operations do nothing: no type, no inserted Uri, and zero rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryShowsFoldersLimitsTheSelectionAndConfirmsThePreview() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Three 8x8 images in two folders, two in Camera and one in Shots. The same paths are the
        // rows the gallery's scan returns.
        Media.paths = new String[]{image("DCIM/Camera", "1.png", 8, 8).getPath(), image("DCIM/Camera", "2.png", 8, 8).getPath(),
                image("Pictures/Shots", "3.png", 8, 8).getPath()};
        Robolectric.setupContentProvider(Media.class, "media");
        // The count extra of 2 caps how many images can be selected.
        final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("count", 2)).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.id_gridView);
        // The scan finishes off the test's call, so wait until the grid has an adapter before
        // counting.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        // The first grid lists every scanned image.
        assertEquals(3, grid.getAdapter().getCount());

        gallery.switchAlbum(null);
        PopupWindow folders = shadowOf(app).getLatestPopupWindow();
        assertTrue(folders.isShowing());
        ListView list = (ListView) folders.getContentView().findViewById(R.id.id_list_dir);
        // The folder popup shows three rows for the two folders, and row 2 is Shots with its
        // single image.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Shots", ((TextView) row.findViewById(R.id.id_dir_item_name)).getText().toString());
        assertEquals("1张", ((TextView) row.findViewById(R.id.id_dir_item_count)).getText().toString());
        // Choosing a folder renames the album button, narrows the grid to that folder's one image
        // and closes the popup.
        list.performItemClick(row, 2, 2);
        assertEquals("Shots", ((TextView) gallery.findViewById(R.id.gallery_Albumname_bt)).getText().toString());
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(folders.isShowing());

        // Reopens the folder popup and takes row 0, then taps three grid items.
        gallery.switchAlbum(null);
        list.performItemClick(null, 0, 0);
        ImageAdapter adapter = (ImageAdapter) grid.getAdapter();
        // Three taps against a limit of two: the third is refused, leaving the first two paths
        // selected in tap order.
        for (int i = 0; i < 3; i++) {
            adapter.getView(i, null, grid).findViewById(R.id.id_item_image).performClick();
        }
        assertEquals(Arrays.asList(Media.paths[0], Media.paths[1]), adapter.getImageSelected());

        // Preview, then confirm. Tapping the preview image drops the first selection, so only the
        // second path is confirmed.
        gallery.findViewById(R.id.gallery_preview_button).performClick();
        View preview = shadowOf(app).getLatestPopupWindow().getContentView();
        preview.findViewById(R.id.dialog_picpreview_image).performClick();
        preview.findViewById(R.id.gallery_ensure_button).performClick();
        // Confirming sets RESULT_OK, finishes the gallery and leaves the picks in the
        // application's list.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertTrue(gallery.isFinishing());
        List<String> chosen = ((MyApplication) app).getSelectPicURL();
        assertEquals(Arrays.asList(Media.paths[1]), chosen);
    }

    @Test
    public void galleryScanThatFailsOrEndsAfterTheUserLeftNeitherHangsNorCrashes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String shot = image("DCIM/Camera", "1.png", 8, 8).getPath();
        // A null path among the scan rows makes the scan fail.
        Media.paths = new String[]{shot, null};
        Robolectric.setupContentProvider(Media.class, "media");
        final GalleryActivity failed = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("count", 2)).setup().get();
        // Waits until the failed scan has finished the screen, then checks that it toasted
        // no_picture_in_phone.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.no_picture_in_phone), ShadowToast.getTextOfLatestToast());

        // the user leaves while the scan runs; its result comes after the screen is gone
        Media.paths = new String[]{shot};
        // A closed gate holds the scan inside query while the screen is paused, stopped and
        // destroyed.
        Media.gate = new CountDownLatch(1);
        ActivityController<GalleryActivity> left = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("count", 2)).setup();
        left.pause().stop().destroy();
        // Releases the scan only after destroy has run.
        Media.gate.countDown();
        // Polls for up to 500 x 10 ms = 5 s for the late scan to post work to the main looper. The
        // loop stops as soon as the looper has something queued.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Runs the late result. It must leave the destroyed screen's grid without an adapter, and
        // it must not throw.
        idle();
        assertNull(((GridView) left.get().findViewById(R.id.id_gridView)).getAdapter());
    }
}
