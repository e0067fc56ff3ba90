/*
 * Supplies the rows of a landscape grid, each showing a rounded thumbnail, a selection frame and
 * the item's name, all sized from one width the caller sets. setItemWidth must run before the grid
 * asks for views, because it sets the row width and height and the transformation that getView
 * hands to Picasso. Built-in items load their thumbnails from app assets and other items from a
 * file under a StoragePaths directory, both with the same placeholder. setSelectedIndex marks one
 * position as activated, and -1 means none.
 */
package yo.host.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.StoragePaths;
import yo.lib.ui.RoundedTransformation;

public class LandscapeGridAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The caller's list is kept as passed, not copied, so later changes to it show once the grid
     * refreshes.
     */
    private List<LandscapeOrganizerActivity.LandscapeItem> items;
    private RoundedTransformation thumbTransform;
    private final StoragePaths thumbnailStore;
    private int selectedIndex;
    private final int noSelectionIndex;
    /**
     * Width divided by height: a 300 px row width gives (int)(300 / 1.41) = 212 px of height.
     */
    private final float aspectRatio;
    private final int selectionStrokeWidth;
    private int itemWidth;
    private int itemHeight;
    private final int cornerRadius;

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names the same item only while the list order stays
        // unchanged.
        return position;
    }

    public LandscapeGridAdapter(Context context, List<LandscapeOrganizerActivity.LandscapeItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.aspectRatio = 1.41f;
        this.thumbnailStore = new StoragePaths(context);
        this.noSelectionIndex = -1;
        this.selectedIndex = this.noSelectionIndex;
        this.cornerRadius = LayoutUtils.convertDipToPixels(context, 5);
        this.selectionStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LandscapeOrganizerActivity.LandscapeItem record = (LandscapeOrganizerActivity.LandscapeItem) getItem(position);
        // The picture is inset by the selection stroke on every side. A 300×212 row with a 4 px
        // stroke gives a 292×204 picture, which leaves the border free for the frame.
        int pictureWidth = this.itemWidth - (this.selectionStrokeWidth * 2);
        int pictureHeight = this.itemHeight - (this.selectionStrokeWidth * 2);
        ImageView pictureView;
        // Sizes are applied only when a row is inflated, so a recycled view keeps the size it got
        // at that time.
        if (view == null) {
            view = this.inflater.inflate(R.layout.landscape_organizer_grid_item, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight));
            pictureView = (ImageView) view.findViewById(R.id.picture);
            ViewGroup.LayoutParams layoutParams = pictureView.getLayoutParams();
            layoutParams.width = pictureWidth;
            layoutParams.height = pictureHeight;
            pictureView.setLayoutParams(layoutParams);
        } else {
            pictureView = (ImageView) view.findViewById(R.id.picture);
        }
        // This is set on every bind, recycled views included, so only the row at selectedIndex
        // shows as selected. With -1 no row matches.
        view.findViewById(R.id.selector).setActivated(position == this.selectedIndex);
        // The asset name uses the part of landscapeId after its last dot, so an id "a.b.c" loads
        // landscape_thumb_c.jpg. An id with no dot uses the whole id, because lastIndexOf returns
        // -1 and the substring starts at 0.
        if (record.isBuiltIn()) {
            // Built-in landscapes have their thumbnails bundled in the assets
            Picasso.with(parent.getContext()).load("file:///android_asset/landscape/thumb/landscape_thumb_" + record.landscapeId.substring(record.landscapeId.lastIndexOf(".") + 1, record.landscapeId.length()) + ".jpg").placeholder(R.drawable.landscape_thumb_placeholder).fit().transform(this.thumbTransform).into(pictureView);
        } else {
            Picasso.with(parent.getContext()).load("file://" + new File(this.thumbnailStore.getDirPath(3) + File.separator + Uri.parse(record.landscapeId).getLastPathSegment() + ".thumb_new").getAbsolutePath()).placeholder(R.drawable.landscape_thumb_placeholder).fit().transform(this.thumbTransform).into(pictureView);
        }
        ((TextView) view.findViewById(R.id.text)).setText(record.name);
        return view;
    }

    public void setSelectedIndex(int value) {
        this.selectedIndex = value;
    }

    /**
     * Each call also replaces the rounded transformation, which uses a 5 dp corner radius
     * converted to pixels in the constructor.
     */
    public void setItemWidth(int width) {
        this.itemWidth = width;
        this.itemHeight = (int) (this.itemWidth / this.aspectRatio);
        this.thumbTransform = new RoundedTransformation(this.cornerRadius, 0);
    }
}
