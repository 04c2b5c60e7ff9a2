/*
 * Stand-in for the file picker library's FilePickerBuilder (the library is not served):
 * the members the app calls. pickPhoto and pickFile start the stand-in's small picker
 * for result with request codes 233 and 234; it answers with the chosen paths.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import droidninja.filepicker.models.sort.SortingTypes;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final Companion Companion = new Companion();

    private int maxCount = 1;
    private int theme;

    public static final class Companion {
        public FilePickerBuilder getInstance() {
            return new FilePickerBuilder();
        }
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /** The picker lists by name, the one sorting the app asks for. */
    public FilePickerBuilder sortDocumentsBy(SortingTypes sorting) {
        return this;
    }

    public void pickPhoto(Activity activity) {
        start(activity, true, REQUEST_CODE_PHOTO);
    }

    public void pickFile(Activity activity) {
        start(activity, false, REQUEST_CODE_DOC);
    }

    private void start(Activity activity, boolean photos, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_PHOTOS, photos)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(FilePickerActivity.EXTRA_THEME, theme);
        activity.startActivityForResult(intent, requestCode);
    }
}
