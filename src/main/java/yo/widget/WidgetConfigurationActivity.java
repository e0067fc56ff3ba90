/*
 * Settings screen for one widget, built in code: a title, a Show buttons check box, and a scrolled
 * radio group with Home plus every known location. onCreate loads the widget's WidgetInfo and
 * finishes at once when there is none. save writes the choices back into that same object, stores
 * it, tells the widget manager, and returns RESULT_OK with the widget id as the configuration
 * result.
 */
package yo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import rs.lib.locale.Localization;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Edits the WidgetInfo of the widget named by the intent's appWidgetId: whether its buttons show
 * and its location (home or a known place). Save stores it and redraws the widget.
 */
public abstract class WidgetConfigurationActivity extends Activity {
    /**
     * A key passed through Localization for the heading; each subclass supplies it.
     */
    private final String myTitle;
    private WidgetInfo myInfo;
    CheckBox myButtonsBox;
    RadioGroup myLocationGroup;
    Button mySaveButton;

    protected WidgetConfigurationActivity(String title) {
        myTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        myInfo = Host.getInstance().getModel().getWidgetSettings().getWidgetInfo(id);
        // An unknown or missing id ends the activity before any view is built, so the view fields
        // stay null.
        if (myInfo == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(Localization.get(myTitle));
        root.addView(title);
        myButtonsBox = new CheckBox(this);
        myButtonsBox.setText(Localization.get("Show buttons"));
        myButtonsBox.setChecked(myInfo.showButtons);
        root.addView(myButtonsBox);
        myLocationGroup = new RadioGroup(this);
        addLocation(Location.ID_HOME, Localization.get("Home"));
        for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
            addLocation(info.getId(), info.getName());
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(myLocationGroup);
        // Height 0 with weight 1 gives the list the space left between the title and the button,
        // and it scrolls when longer.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mySaveButton = new Button(this);
        mySaveButton.setText(Localization.get("Save"));
        mySaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        root.addView(mySaveButton);
        setContentView(root);
    }

    private void addLocation(String locationId, String name) {
        RadioButton button = new RadioButton(this);
        // Ids start at 1 and follow the order of adding, so each button has its own id within the
        // group; the location id rides in the tag.
        button.setId(myLocationGroup.getChildCount() + 1);
        button.setText(name);
        button.setTag(locationId);
        myLocationGroup.addView(button);
        // Checks the button whose location matches the saved one; when none matches, nothing is
        // checked.
        if (locationId.equals(myInfo.locationId)) myLocationGroup.check(button.getId());
    }

    private void save() {
        View checked = myLocationGroup.findViewById(myLocationGroup.getCheckedRadioButtonId());
        // With nothing checked, getCheckedRadioButtonId gives -1, findViewById then gives null,
        // and the stored location is kept.
        if (checked != null) myInfo.locationId = (String) checked.getTag();
        myInfo.showButtons = myButtonsBox.isChecked();
        Host.getInstance().getModel().getWidgetSettings().save(myInfo);
        Host.getInstance().getWidgetManager().onSettingsChange(myInfo.id);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myInfo.id));
        finish();
    }
}
