package com.synoza.appdialog;

import static com.synoza.appdialog.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileChooserTest {
    /** The content that a picker hands on: content://picked/NAME is the file NAME in the cache folder. */
    public static class Picked extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Reports DISPLAY_NAME and SIZE. For a file that does not exist, File.length gives 0,
            // yet the gone.pdf case below still ends in filechooser_error rather than the
            // empty-file message.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // ParcelFileDescriptor.open throws FileNotFoundException for a missing file, which is
            // how the gone.pdf case fails.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * getType gives null, so fileType values such as application/pdf for a.pdf in the answers
         * do not come from this provider.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private WebViewActivity activity;

    @Before
    public void open() {
        // Registered under authority "picked" before the activity starts, so each test's URIs
        // resolve.
        Robolectric.setupContentProvider(Picked.class, "picked");
        activity = start(launcher()).get();
    }

    /**
     * setLength makes a file of exactly size bytes of zeros, enough for the size checks without
     * writing content.
     */
    private static File picked(String name, int size) throws Exception {
        File file = new File(app().getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /**
     * Writes a black JPEG at quality 90 and then sets the EXIF orientation tag. The value "6"
     * means the pixels display turned 90 degrees clockwise, so 400×200 stored reads as 200×400
     * upright.
     */
    private static File image(String name, int width, int height, String orientation) throws Exception {
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file;
    }

    private void choose(String message, String... names) throws Exception {
        send(message);
        // Takes the intent that the message started for a result and answers it with RESULT_OK, so
        // onActivityResult gets the request code the app used.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ClipData clip = null;
        for (String name : names) {
            Uri uri = Uri.parse("content://picked/" + name);
            // The first URI creates the ClipData and each later one is added as an item, so the
            // clip order follows the names.
            if (clip == null) clip = ClipData.newRawUri("picked", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    private static String last() {
        return scripts().get(scripts().size() - 1);
    }

    @Test
    public void imagesArePickedResizedTurnedUprightAndAnswered() throws Exception {
        // 400×200 stored with orientation 6 is 200×400 upright; scaled so the long side is
        // resizeTo 100, it becomes 50×100.
        image("wide.jpg", 400, 200, "6");
        choose("{\"action\":\"showFileChooser\",\"callback\":\"cb\",\"mode\":\"image\",\"resizeTo\":100}", "wide.jpg");
        // One file gives a single JSON object, the file name and MIME type inside single quotes,
        // and the script ends with ");".
        assertEquals("cb('{\"filePath\":\"wide.jpg\", \"fileType\":\"image/jpeg\"}');", last());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app().getOperationFileHelper().getUploadFolder(), "wide.jpg").getPath(), size);
        assertEquals(50, size.outWidth);
        assertEquals(100, size.outHeight);

        // maxCount 5 is passed as EXTRA_PICK_IMAGES_MAX on the image pick intent.
        send("{\"action\":\"showFileChooser\",\"callback\":\"cb\",\"mode\":\"image\",\"maxCount\":5}");
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
    }

    @Test
    public void otherFilesAreCopiedUnchangedAndAnsweredAsAnArray() throws Exception {
        // Files other than images are copied with their length unchanged, and two files are
        // answered as a JSON array in pick order.
        picked("a.pdf", 10);
        picked("b.txt", 20);
        choose("{\"action\":\"showFileChooser\",\"callback\":\"cb\",\"maxCount\":2}", "a.pdf", "b.txt");
        assertEquals("cb('[{\"filePath\":\"a.pdf\", \"fileType\":\"application/pdf\"}, "
                + "{\"filePath\":\"b.txt\", \"fileType\":\"text/plain\"}]');", last());
        assertEquals(20, new File(app().getOperationFileHelper().getUploadFolder(), "b.txt").length());

        // A name holding both quote kinds checks the escaping of the script text.
        picked("it's \"a\".pdf", 5);
        choose("{\"action\":\"showFileChooser\",\"callback\":\"cb\"}", "it's \"a\".pdf");
        // The apostrophe becomes \' for the single-quoted JS string, and each double quote becomes
        // \\" because JSON escapes it as \" and that backslash is escaped again.
        assertEquals("cb('{\"filePath\":\"it\\'s \\\\\"a\\\\\".pdf\", \"fileType\":\"application/pdf\"}');", last());
    }

    @Test
    public void tooBigEmptyUnreadableAndFileResultsAreRefused() throws Exception {
        // 11 MB is over the 10 MB named in the hint dialog, and the file is not copied to the
        // upload folder.
        picked("big.pdf", 11 * 1024 * 1024);
        choose("{\"action\":\"showFileChooser\",\"callback\":\"cb\"}", "big.pdf");
        assertEquals(app().getString(R.string.filechooser_size_error_hint, "10 MB"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(new File(app().getOperationFileHelper().getUploadFolder(), "big.pdf").exists());

        // A zero-length file gets its own message, filechooser_size_error_zero.
        picked("empty.pdf", 0);
        choose("{\"action\":\"showFileChooser\",\"callback\":\"cb\"}", "empty.pdf");
        assertEquals(app().getString(R.string.filechooser_size_error_zero),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // gone.pdf is not in the cache folder, so opening fails and a toast shows
        // filechooser_error.
        choose("{\"action\":\"showFileChooser\",\"callback\":\"cb\"}", "gone.pdf");
        assertEquals(app().getString(R.string.filechooser_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.onActivityResult(334, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked("f.pdf", 5))));
        assertEquals(app().getString(R.string.filechooser_error), ShadowToast.getTextOfLatestToast());
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void filePickerLibraryPhotoIsResizedUprightWithoutOrientationTag() throws Exception {
        // The message stores the callback and resizeTo 100 that the later result with code 233
        // uses.
        send("{\"action\":\"showFileChooser\",\"callback\":\"cb\",\"mode\":\"image\",\"resizeTo\":100}");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image("photo.jpg", 640, 480, "6").getPath());
        activity.onActivityResult(233, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
        File resized = new File(app().getOperationFileHelper().getUploadFolder(), "photo.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized.getPath(), size);
        // 640×480 stored with orientation 6 is 480×640 upright, and scaled to a long side of 100
        // that gives 75×100.
        assertEquals(75, size.outWidth);
        assertEquals(100, size.outHeight);
        // The saved copy has no orientation tag because its pixels are already upright; a tag of 6
        // would turn it a second time.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, new ExifInterface(resized.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
    }

    @Test
    public void filePickerLibraryResultsAndTheStoragePermission() throws Exception {
        // setFileChooserCallback sets the callback name without any bridge message.
        activity.setFileChooserCallback("cb");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picked("doc.pdf", 7).getPath());
        // A result with code 234 and SELECTED_DOCS copies doc.pdf and answers with its name and
        // type.
        activity.onActivityResult(234, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", paths));
        assertEquals("cb('{\"filePath\":\"doc.pdf\", \"fileType\":\"application/pdf\"}');", last());
        assertEquals(7, new File(app().getOperationFileHelper().getUploadFolder(), "doc.pdf").length());

        // An 11 MB file sent with code 233 and SELECTED_PHOTOS gets a dialog titled
        // filechooser_size_error_big.
        paths.set(0, picked("big.pdf", 11 * 1024 * 1024).getPath());
        activity.onActivityResult(233, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
        assertEquals(app().getString(R.string.filechooser_size_error_big),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A granted MY_FILEPICKER_PERMISSIONS result starts ACTION_OPEN_DOCUMENT, and a denied one
        // shows need_filechooser_permissions.
        activity.onRequestPermissionsResult(WebViewActivity.MY_FILEPICKER_PERMISSIONS, new String[1],
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(WebViewActivity.MY_FILEPICKER_PERMISSIONS, new String[1],
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.need_filechooser_permissions),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
