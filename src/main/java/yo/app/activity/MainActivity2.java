/*
 * Controller behind MainActivity. It holds the shown Location through a CurrentLocationHolder, and
 * it routes changes of that location, its weather and the help controller's provider events into
 * one listener that redraws the activity. It also opens the location search dialog, which makes a
 * picked place home, and it builds an issue-report e-mail. dispose must be called once, when the
 * activity ends, to remove that listener and dispose the help controller and the holder.
 */
package yo.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.locale.Localization;

import yo.app.R;
import yo.app.model.CurrentLocationHolder;
import yo.host.Host;
import yo.host.ui.help.HelpController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

/**
 * The main screen's controller: it owns the shown location and the help dialogs, and refreshes
 * the screen when the location, its weather or a provider changes.
 */
public class MainActivity2 {
    private final MainActivity myActivity;
    private final CurrentLocationHolder myLocationHolder;
    private final HelpController myHelpController;

    /**
     * One listener serves all three sources, and every event triggers a full updateView.
     */
    private EventListener onChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            myActivity.updateView();
        }
    };

    public MainActivity2(MainActivity activity) {
        myActivity = activity;
        myLocationHolder = new CurrentLocationHolder(Host.getInstance().getModel().getLocationManager());
        Location location = myLocationHolder.getLocation();
        // The holder's location never changes, so the removals in dispose act on the same object.
        location.onChange.add(onChange);
        location.weather.onChange.add(onChange);
        myHelpController = new HelpController(this);
        // Provider events from the help controller also redraw the screen.
        myHelpController.providerEvents.add(onChange);
    }

    public void dispose() {
        // Undoes construction in reverse order and ends with the holder, which disposes the
        // location.
        myHelpController.providerEvents.remove(onChange);
        myHelpController.dispose();
        Location location = myLocationHolder.getLocation();
        location.onChange.remove(onChange);
        location.weather.onChange.remove(onChange);
        myLocationHolder.dispose();
    }

    public MainActivity getActivity() {
        return myActivity;
    }

    public CurrentLocationHolder getLocationHolder() {
        return myLocationHolder;
    }

    public void openHelp() {
        myHelpController.show();
    }

    /**
     * A dialog that searches the known places by name, starting with query when given. The chosen
     * place becomes home, and the screen shows home. Geolocation is turned off unless
     * keepGeoLocation.
     */
    public void openLocationSearch(String query, final boolean keepGeoLocation) {
        View view = LayoutInflater.from(myActivity).inflate(R.layout.location_search, null);
        final EditText text = (EditText) view.findViewById(R.id.text);
        // Kept parallel to the adapter: entry i of found is row i of the list, and onItemClick
        // relies on this.
        final List<LocationInfo> found = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(myActivity, android.R.layout.simple_list_item_1);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both sides are lowercased with Locale.ROOT after trimming; for example, "  Lon "
                // matches "London".
                String part = s.toString().trim().toLowerCase(Locale.ROOT);
                // Both lists are rebuilt from scratch on every edit, so they always have the same
                // length.
                found.clear();
                adapter.clear();
                for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
                    // An empty part matches every name.
                    if (info.getName().toLowerCase(Locale.ROOT).contains(part)) {
                        found.add(info);
                        adapter.add(info.getName());
                    }
                }
            }
        });
        // Also fills the list, with every place for an empty query.
        text.setText(query == null ? "" : query);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(myActivity)
                .setTitle(Localization.get("Find your location"))
                .setView(view)
                .setNegativeButton(Localization.get("Cancel"), null)
                .show();
        // The listener refers to the shown dialog, so it is attached once show has returned it.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dialog.dismiss();
                LocationManager manager = Host.getInstance().getModel().getLocationManager();
                // position indexes found, which matches the adapter row.
                manager.setHomeId(found.get(position).getId());
                if (!keepGeoLocation) {
                    manager.setGeoLocationEnabled(false);
                }
                // Applied only after home and, unless kept, geolocation have both been set.
                manager.apply();
                // Switching the shown location to home makes the screen follow the new home.
                myLocationHolder.getLocation().setLocationId(Location.ID_HOME);
            }
        });
    }

    /**
     * An e-mail naming the place and its providers.
     */
    public void reportIssue() {
        Location location = myLocationHolder.getLocation();
        LocationInfo info = location.getInfo();
        // The recipient comes from a string resource; ACTION_SENDTO with a mailto: URI is answered
        // by e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + myActivity.getString(R.string.report_issue_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, Localization.get("Report issue"));
        // Without info, the body starts with the resolved id; otherwise it starts with "name, id".
        intent.putExtra(Intent.EXTRA_TEXT, (info == null ? location.getResolvedId() : info.getName() + ", " + info.getId())
                + "\n" + Localization.get("Current weather") + ": " + WeatherManager.getCurrentProviderName(location.getCurrentProviderId())
                + "\n" + Localization.get("Weather forecast") + ": " + WeatherManager.getForecastProviderName(location.getForecastProviderId())
                + "\n\n");
        myActivity.startActivity(intent);
    }
}
