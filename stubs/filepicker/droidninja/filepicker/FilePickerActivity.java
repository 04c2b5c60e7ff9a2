/*
 * Stand-in for the file picker library's picker screen (the library is not served): lists
 * the pictures (photos) or the downloads and documents (files) of the shared storage,
 * sorted by name, lets the user check up to the maximum count and answers with the chosen
 * paths as SELECTED_PHOTOS or SELECTED_DOCS.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FilePickerActivity extends Activity {
    static final String EXTRA_PHOTOS = "photos";
    static final String EXTRA_MAX_COUNT = "maxCount";
    static final String EXTRA_THEME = "theme";
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        boolean photos = getIntent().getBooleanExtra(EXTRA_PHOTOS, true);
        int maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);

        ArrayList<String> paths = new ArrayList<>();
        for (String folder : photos ? new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}
                : new String[] {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOCUMENTS}) {
            File[] files = Environment.getExternalStoragePublicDirectory(folder).listFiles();
            if (files == null) continue;
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (file.isFile() && (!photos || name.matches(".*\\.(jpe?g|png|gif|webp)"))) paths.add(file.getPath());
            }
        }
        Collections.sort(paths, (a, b) -> new File(a).getName().compareToIgnoreCase(new File(b).getName()));

        ListView list = new ListView(this);
        list.setChoiceMode(maxCount > 1 ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            ArrayList<String> chosen = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < paths.size() && chosen.size() < maxCount; i++) {
                if (checked.get(i)) chosen.add(paths.get(i));
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(photos ? KEY_SELECTED_PHOTOS : KEY_SELECTED_DOCS, chosen));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }
}
