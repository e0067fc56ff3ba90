/*
 * Shows the landscapes in a grid and stores the tapped one's id in the default shared preferences,
 * where MainActivity reads it through getSelectedLandscapeId. The items are the built-in table in
 * its own order, followed by every .zip in the photo landscapes directory, sorted by file. The
 * selected item is marked in the adapter when the grid is built and again on each tap.
 */
package yo.host.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yo.app.R;
import yo.lib.skyeraser.core.StoragePaths;

/**
 * The grid of landscapes: the built-in ones, then the user's photo landscapes. A tap selects a
 * landscape and keeps it as the selected one for the main screen.
 */
public class LandscapeOrganizerActivity extends ToolbarActivity {
    public static final String PREF_SELECTED_LANDSCAPE = "selected_landscape";
    /**
     * Each row is {landscape id, display name}, and the first row is the default selection.
     */
    private static final String[][] BUILT_IN = {
            {"yo.landscape.village", "Village"},
            {"yo.landscape.seaside", "Seaside"},
            {"yo.landscape.airport", "Airport"}};

    /**
     * A built-in landscape's id ends with the name of its thumbnail; a photo landscape's id is
     * the file: URI of its zip.
     */
    public static class LandscapeItem {
        public final String landscapeId;
        public final String name;

        public LandscapeItem(String landscapeId, String name) {
            this.landscapeId = landscapeId;
            this.name = name;
        }

        public boolean isBuiltIn() {
            // Matches MainActivity's test, which loads only ids with the file: prefix.
            return !landscapeId.startsWith("file:");
        }
    }

    private List<LandscapeItem> myItems;
    private LandscapeGridAdapter myAdapter;

    /**
     * The first built-in landscape until the user picks one.
     */
    public static String getSelectedLandscapeId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SELECTED_LANDSCAPE, BUILT_IN[0][0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_organizer);
        getToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myItems = new ArrayList<>();
        for (String[] landscape : BUILT_IN) {
            myItems.add(new LandscapeItem(landscape[0], landscape[1]));
        }
        // Photo landscapes are zip files in the directory that StoragePaths gives for
        // PHOTO_LANDSCAPES.
        File[] files = new File(new StoragePaths(this).getDirPath(StoragePaths.PHOTO_LANDSCAPES)).listFiles();
        // Files compare by path name, so the photos appear in file name order.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".zip")) {
                // The file URI becomes the id, and the name drops the four characters of ".zip";
                // for example, park.zip is shown as park.
                myItems.add(new LandscapeItem(Uri.fromFile(file).toString(), name.substring(0, name.length() - 4)));
            }
        }

        myAdapter = new LandscapeGridAdapter(this, myItems);
        // Each item gets half the display width in pixels.
        myAdapter.setItemWidth(getResources().getDisplayMetrics().widthPixels / 2);
        String selectedId = getSelectedLandscapeId(this);
        // If the stored id matches no item, setSelectedIndex is never called here.
        for (int i = 0; i < myItems.size(); i++) {
            if (myItems.get(i).landscapeId.equals(selectedId)) {
                myAdapter.setSelectedIndex(i);
            }
        }
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(myAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                myAdapter.setSelectedIndex(position);
                // Redraws the grid so that the mark moves to the tapped item.
                myAdapter.notifyDataSetChanged();
                // Saved with apply; MainActivity picks up the new id on its next onResume.
                PreferenceManager.getDefaultSharedPreferences(LandscapeOrganizerActivity.this).edit()
                        .putString(PREF_SELECTED_LANDSCAPE, myItems.get(position).landscapeId).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // the parent, the main screen, is declared in the manifest
            navigateUp(this, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
