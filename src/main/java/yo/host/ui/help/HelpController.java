/*
 * Runs a help flow built as a tree of pages, each shown in its own AlertDialog. show builds the
 * tree, locks phones to portrait and opens the root, a list whose rows open child pages. Only one
 * dialog exists at a time, held in dialog, while openedPage tracks which page it shows, and the
 * Back key walks up through parent links. Child pages let the user change the weather or forecast
 * provider through a picker, or jump to location search, and choices are stored in the geolocation
 * info or in the current location's info. providerEvents is dispatched when the user dismisses a
 * page dialog and when the flow is reset.
 */
package yo.host.ui.help;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Device;
import rs.lib.Log;
import rs.lib.Platform;
import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;
import rs.lib.j.EventListener;
import rs.lib.locale.Localization;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainActivity2;
import yo.app.model.CurrentLocationHolder;
import yo.host.Host;
import yo.host.ui.weather.ForecastProviderPicker;
import yo.host.ui.weather.WeatherProviderPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController {
    private final MainActivity2 activity;
    /**
     * Fires providerEvents with a null event when the user dismisses a page. dismissDialog
     * detaches the per-dialog listener that calls this, so page switches made in code never reach
     * it.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface di) {
            HelpController.this.providerEvents.dispatch(null);
        }
    };
    private AlertDialog dialog;
    private HelpPage openedPage;
    /**
     * Public so the owner can subscribe; every dispatch here carries a null event.
     */
    public EventDispatcher providerEvents = new EventDispatcher();
    private HelpPage rootPage;
    /**
     * Closes the help dialog before opening the weather provider picker, so the picker is not
     * stacked over a page. providerEvents is not dispatched by this close; reset does that once
     * the picker finishes.
     */
    private View.OnClickListener changeWeatherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change").build());
            HelpController.this.dismissDialog();
            final Location location = HelpController.this.getLocation();
            final WeatherProviderPicker picker = new WeatherProviderPicker(HelpController.this.activity.getActivity(), location.getInfo());
            String current = HelpController.this.getLocation().getCurrentProviderId();
            picker.setCurrentProviderId(current);
            // One-shot handler: it removes itself, saves the choice, disposes the picker and calls
            // reset. At that point reset finds no dialog and only dispatches providerEvents.
            picker.onFinish.add(new EventListener() {
                @Override
                public void onEvent(EventBase event) {
                    picker.onFinish.remove(this);
                    HelpController.this.setCurrentProvider(picker.getSelectedProviderId());
                    picker.dispose();
                    HelpController.this.reset();
                }
            });
            // The picker is told whether it is night right now at this location.
            picker.setNight(location.isNightAtGmt(TimeUtils.now()));
            picker.open(current);
        }
    };
    /**
     * Same flow as the weather change, but for the forecast provider. The current id is only
     * passed to open and is not set on the picker first.
     */
    private View.OnClickListener changeForecastListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change").build());
            HelpController.this.dismissDialog();
            final Location location = HelpController.this.getLocation();
            final ForecastProviderPicker picker = new ForecastProviderPicker(HelpController.this.activity.getActivity(), location.getInfo());
            String current = location.getForecastProviderId();
            picker.onFinish.add(new EventListener() {
                @Override
                public void onEvent(EventBase event) {
                    picker.onFinish.remove(this);
                    HelpController.this.setForecastProvider(picker.getSelectedProviderId());
                    picker.dispose();
                    HelpController.this.reset();
                }
            });
            picker.open(current);
        }
    };
    /**
     * reset runs first, so the help dialog is closed and providerEvents dispatched before the
     * location search screen opens.
     */
    private View.OnClickListener findLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location/search_home").build());
            HelpController.this.reset();
            HelpController.this.activity.openLocationSearch(null, false);
        }
    };

    /**
     * A node of the help tree: parent links drive goBack, and children drive list pages.
     */
    private static class HelpPage {
        /**
         * Null until the first addChild, so only pages that were given children can be shown as
         * lists.
         */
        private List<HelpPage> children;
        public int iconRes;
        public String itemTitle;
        public HelpPage parent;
        /**
         * Chooses the view in openPage: 2, 3 and 4 select the weather, forecast and wrong-location
         * views. 5 marks the root, which also gets the report-issue row.
         */
        public int pageId;
        public String title;
        /**
         * Read only when pageId isn't 2, 3 or 4. Type 1 builds a list of children; any other type
         * leaves the dialog with only its title.
         */
        public int type;

        /**
         * Also sets the child's parent, so a page added under two parents points back to the later
         * one.
         */
        public void addChild(HelpPage page) {
            if (this.children == null) {
                this.children = new ArrayList<>();
            }
            this.children.add(page);
            page.parent = this;
        }

        @Override
        public String toString() {
            return super.toString() + String.format(": type=%d, title=%s", this.type, this.title);
        }
    }

    public HelpController(MainActivity2 activity) {
        this.activity = activity;
    }

    public void dispose() {
    }

    /**
     * Order matters here. The tree is rebuilt on every call, so the location entry follows the
     * current geolocation setting, and orientation is locked before the first dialog appears.
     */
    public void show() {
        Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("open").build());
        buildPages();
        lockOrientation();
        openPage(this.rootPage);
    }

    /**
     * Closes the current dialog without triggering its dismiss listener, then dispatches
     * providerEvents directly, so each call yields one event.
     */
    private void reset() {
        dismissDialog();
        this.providerEvents.dispatch(null);
    }

    /**
     * The root always gets the current-weather and forecast entries. The location entry is added
     * only while geolocation is enabled, which gives two or three rows.
     */
    private void buildPages() {
        this.rootPage = new HelpPage();
        this.rootPage.pageId = 5;
        this.rootPage.type = 1;
        this.rootPage.title = Localization.get("What happened?");
        String title = Localization.get("Weather on screen doesn't match weather outside");
        HelpPage currentPage = new HelpPage();
        currentPage.pageId = 2;
        currentPage.type = 2;
        currentPage.title = title;
        currentPage.itemTitle = title;
        this.rootPage.addChild(currentPage);
        title = Localization.get("Forecast doesn't come true");
        HelpPage forecastPage = new HelpPage();
        forecastPage.pageId = 3;
        forecastPage.type = 2;
        forecastPage.title = title;
        forecastPage.itemTitle = title;
        this.rootPage.addChild(forecastPage);
        if (Host.getInstance().getModel().getLocationManager().isGeoLocationEnabled()) {
            title = Localization.get("Location is wrong");
            HelpPage locationPage = new HelpPage();
            locationPage.pageId = 4;
            locationPage.type = 2;
            locationPage.title = title;
            locationPage.itemTitle = title;
            this.rootPage.addChild(locationPage);
        }
    }

    /**
     * Replaces whatever dialog is open. dismissDialog detaches the old dialog's listener before
     * closing it, so moving between pages doesn't count as the user leaving help.
     */
    private void openPage(final HelpPage page) {
        Tracker tracker = Platform.get().tracker;
        Log.debug("HelpController", "openPage: %s", page);
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.getActivity());
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title);
        }
        // pageId takes priority over type. These three pages get custom views and no list.
        if (page.pageId == 2) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current").build());
            addWeatherProviderView(builder);
        } else if (page.pageId == 3) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast").build());
            addForecastProviderView(builder);
        } else if (page.pageId == 4) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location").build());
            addWrongLocationView(builder);
        } else {
            switch (page.type) {
                case 1:
                    addPageList(builder, page);
                    break;
                default:
                    break;
            }
        }
        // On key up, Back walks to the parent page. Returning false lets the dialog's own Back
        // handling run as well.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key released
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    HelpController.this.goBack();
                }
                return false;
            }
        });
        this.dialog = builder.create();
        // Orientation is unlocked only if this dialog's page is still the open one, or if goBack
        // cleared openedPage at the root. Example: Back on the root sets openedPage to null, the
        // dialog closes and this check passes. The shared listener then dispatches providerEvents
        // in every case.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.debug("HelpController", "onDismiss: %s", page);
                if (HelpController.this.openedPage == page || HelpController.this.openedPage == null) {
                    HelpController.this.unlockOrientation();
                }
                HelpController.this.dismissListener.onDismiss(dialog);
            }
        });
        // Set before show, so the dismiss check and goBack see the new page.
        this.openedPage = page;
        this.dialog.show();
    }

    /**
     * Builds the current-weather page. Station info decides whether the report comes from a
     * private station, which changes both the advice text and the provider label.
     */
    private void addWeatherProviderView(AlertDialog.Builder b) {
        Location location = getLocation();
        View pageView = LayoutInflater.from(this.activity.getActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView tv = (TextView) pageView.findViewById(R.id.text);
        boolean reportedByPws = false;
        StationInfo stationInfo = location.getInfo().getStationInfo();
        // A missing station counts as not private, which selects the general explanation text.
        if (stationInfo != null) {
            reportedByPws = stationInfo.isPws();
        }
        String message = reportedByPws ? Localization.get("The weather is reported from a Private Weather Station.") + " " + Localization.get("This station may not be reliable.") + "\n\n" + Localization.get("We strongly advise you to change the weather source.") : Localization.get("Usually, the weather doesn't match when:") + "\n" + "• " + Localization.get("The closest weather station is far away.") + "\n" + "• " + Localization.get("The weather often changes during the day.");
        tv.setText(message);
        String locationName = getLocationName();
        String weatherProviderName = WeatherManager.getCurrentProviderName(location.getCurrentProviderId());
        // For a private station, the station's own name replaces the provider name in the bold
        // label. stationInfo is non-null here, because reportedByPws can only be true after the
        // check above.
        if (reportedByPws) {
            weatherProviderName = stationInfo.getName();
        }
        ((TextView) pageView.findViewById(R.id.location)).setText(Html.fromHtml(locationName + ". " + Localization.get("Current weather") + ": <b>" + weatherProviderName + "</b>"));
        ((TextView) pageView.findViewById(R.id.provider)).setVisibility(View.GONE);
        Button button = (Button) pageView.findViewById(R.id.button);
        button.setText(Localization.get("Change"));
        // Shared listener: tapping Change dismisses this dialog and opens the weather provider
        // picker.
        button.setOnClickListener(this.changeWeatherListener);
        b.setView(pageView);
    }

    /**
     * Stores the picked current-weather provider. A null id skips tracking but is still compared
     * and stored like any other value.
     */
    private void setCurrentProvider(String providerId) {
        if (providerId != null) {
            Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change/ok").build());
        }
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        Location location = getLocation();
        // The home location under geolocation keeps its provider in the geolocation info. Any
        // other location, or home without geolocation, uses its own LocationInfo.
        if (manager.isGeoLocationEnabled() && ObjectUtils.equal(Location.ID_HOME, location.getLocationId())) {
            GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
            // An unchanged id returns early, so picking the same provider skips invalidate and
            // apply on the manager.
            if (ObjectUtils.equal(geoLocationInfo.getCurrentProviderId(), providerId)) {
                return;
            }
            geoLocationInfo.setCurrentProviderId(providerId);
            geoLocationInfo.apply();
        } else {
            LocationInfo info = location.getInfo();
            if (info != null) {
                if (ObjectUtils.equal(info.getCurrentProviderId(), providerId)) {
                    return;
                }
                info.setCurrentProviderId(providerId);
                // Station info is cleared whenever the provider changes here, so
                // addWeatherProviderView then sees no station and no longer reports a private one.
                info.setStationInfo(null);
                info.apply();
            }
        }
        // Reached after a stored change, or when the location has no info at all. In both cases
        // the manager is invalidated and applied.
        manager.invalidate();
        manager.apply();
    }

    /**
     * Uses the same layout as the weather page, with forecast text and label. Its Change button
     * opens the forecast picker.
     */
    private void addForecastProviderView(AlertDialog.Builder b) {
        Location location = getLocation();
        View pageView = LayoutInflater.from(this.activity.getActivity()).inflate(R.layout.help_page_weather_provider, null);
        ((TextView) pageView.findViewById(R.id.text)).setText(Localization.get("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n" + Localization.get("If the weather forecast is constantly wrong, try to change the weather service."));
        String locationName = getLocationName();
        String forecastProviderName = WeatherManager.getForecastProviderName(location.getForecastProviderId());
        ((TextView) pageView.findViewById(R.id.location)).setText(Html.fromHtml(locationName + ". " + Localization.get("Weather forecast") + ": <b>" + forecastProviderName + "</b>"));
        ((TextView) pageView.findViewById(R.id.provider)).setVisibility(View.GONE);
        Button button = (Button) pageView.findViewById(R.id.button);
        button.setText(Localization.get("Change"));
        button.setOnClickListener(this.changeForecastListener);
        b.setView(pageView);
    }

    /**
     * Mirrors setCurrentProvider for the forecast id. It reads the location from the activity's
     * holder and leaves station info alone.
     */
    private void setForecastProvider(String providerId) {
        if (providerId != null) {
            Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change/ok").build());
        }
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        boolean isGps = manager.isGeoLocationEnabled();
        CurrentLocationHolder holder = this.activity.getLocationHolder();
        // Same split as for the current provider: home under geolocation writes to the geolocation
        // info, and anything else writes to the location's own info.
        if (isGps && ObjectUtils.equal(Location.ID_HOME, holder.getLocation().getLocationId())) {
            GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
            if (ObjectUtils.equal(geoLocationInfo.getForecastProviderId(), providerId)) {
                return;
            }
            geoLocationInfo.setForecastProviderId(providerId);
            geoLocationInfo.apply();
        } else {
            LocationInfo info = holder.getLocation().getInfo();
            if (info != null) {
                if (ObjectUtils.equal(info.getForecastProviderId(), providerId)) {
                    return;
                }
                info.setForecastProviderId(providerId);
                info.apply();
            }
        }
        manager.invalidate();
        manager.apply();
    }

    /**
     * Uses the text-with-action layout, and its button runs findLocationListener.
     */
    private void addWrongLocationView(AlertDialog.Builder b) {
        View pageView = LayoutInflater.from(this.activity.getActivity()).inflate(R.layout.help_page_text_with_action, null);
        ((TextView) pageView.findViewById(R.id.text)).setText(Localization.get("Unfortunately, automatic location search may be incorrect.") + "\n" + "\n" + Localization.get("Try to find your place manually."));
        Button button = (Button) pageView.findViewById(R.id.button);
        button.setText(Localization.get("Find your location"));
        button.setOnClickListener(this.findLocationListener);
        b.setView(pageView);
    }

    /**
     * SCREEN_ORIENTATION_UNSPECIFIED hands orientation back to the system.
     */
    private void unlockOrientation() {
        Log.debug("HelpController", "unlockOrientationIfPossible:");
        this.activity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The adapter and the click handler both read page.children live, and a row tap opens that
     * child page, which replaces this dialog.
     */
    private void addPageList(AlertDialog.Builder b, final HelpPage page) {
        View pageView = LayoutInflater.from(this.activity.getActivity()).inflate(R.layout.help_page_list, null);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public Object getItem(int position) {
                return getPage(position);
            }

            @Override
            public int getCount() {
                return page.children.size();
            }

            public HelpPage getPage(int position) {
                return page.children.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(HelpController.this.activity.getActivity()).inflate(R.layout.help_page_list_item, parent, false);
                }
                // Shadows the outer page parameter; this is the child shown in the row.
                HelpPage page = getPage(position);
                ((TextView) convertView.findViewById(R.id.title)).setText(page.itemTitle);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
                int visibility = View.VISIBLE;
                // An entry without an icon hides the view so a recycled row doesn't show another
                // entry's icon.
                if (page.iconRes == 0) {
                    visibility = View.GONE;
                }
                iconView.setVisibility(visibility);
                // Only positive ids are set as images. No page built in buildPages sets iconRes,
                // so every row of the tree built there hides its icon.
                if (page.iconRes > 0) {
                    iconView.setImageResource(page.iconRes);
                }
                return convertView;
            }
        };
        ListView listView = (ListView) pageView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                HelpController.this.openPage(page.children.get(index));
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        b.setView(pageView);
        // Only the root shows the report-issue row. It closes help through reset before asking the
        // activity to report an issue.
        if (page.pageId == 5) {
            View actionView = pageView.findViewById(R.id.action_section);
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("report_issue").build());
                    HelpController.this.reset();
                    HelpController.this.activity.reportIssue();
                }
            });
            ((ImageView) pageView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_send_grey600_24dp);
            ((TextView) pageView.findViewById(R.id.title)).setText(Localization.get("Report issue"));
        }
    }

    /**
     * Removing the listener first keeps a code-driven close from unlocking orientation or
     * dispatching providerEvents. With no dialog open this does nothing.
     */
    private void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Only phones are locked; other devices keep free rotation throughout the flow.
     */
    private void lockOrientation() {
        if (Device.isPhone) {
            Log.debug("HelpController", "lockOrientation:");
            MainActivity activity = this.activity.getActivity();
            // Portrait before API 18, user portrait from API 18 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
    }

    /**
     * At the root, clearing openedPage lets the closing dialog's dismiss handler unlock
     * orientation. Elsewhere, the parent page opens in a new dialog that replaces this one.
     */
    private void goBack() {
        if (this.openedPage.parent == null) {
            this.openedPage = null;
        } else {
            openPage(this.openedPage.parent);
        }
    }

    /**
     * Reads the holder at call time, so pages and setters use whatever location is current when
     * they run.
     */
    private Location getLocation() {
        return this.activity.getLocationHolder().getLocation();
    }

    /**
     * Used as the start of each provider page's location label, before the bold provider name.
     */
    private String getLocationName() {
        return this.activity.getLocationHolder().getLocation().getInfo().getName();
    }
}
