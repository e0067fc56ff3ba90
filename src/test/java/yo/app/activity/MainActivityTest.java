/*
 * Drives MainActivity through its help menu, dialogs and intents, with the TestApp base starting
 * the app and server before each test. myActivity holds the current test's activity. The helpers
 * clickMenu(), list(), click() and dialogText() always act on the most recent dialog, so each step
 * has to open the dialog that the next step reads. Temperatures and provider names in the
 * assertions follow the server's data for each place and provider.
 */
package yo.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.TestApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The main screen as a user drives it, against the weather server stand-in.
 */
public class MainActivityTest extends TestApp {
    /**
     * Title of the help page for the current weather. Both openCurrentPicker() and the
     * back-navigation test pick it by this text.
     */
    private static final String CURRENT_PAGE = "Weather on screen doesn't match weather outside";
    private MainActivity myActivity;

    @Test
    public void showsTheHomeAndItsCurrentWeather() throws Exception {
        open();
        assertEquals("London", text(R.id.location_name));
        // With the default provider, the home shows 12°C.
        assertEquals("12°C", text(R.id.temperature));
        assertTrue(text(R.id.provider), text(R.id.provider).startsWith("METAR. Updated "));
    }

    @Test
    public void theWidgetsOpenIntentShowsItsLocation() throws Exception {
        // This is the intent a widget opens the app with. The locationId extra makes the screen
        // show that place instead of the home.
        Intent intent = new Intent("open").putExtra("locationId", "5128581");
        myActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestApp.waitFor(() -> "17°C".equals(text(R.id.temperature)));
        assertEquals("New York", text(R.id.location_name));
    }

    @Test
    public void changesTheWeatherProviderAndACancelChangesNothing() throws Exception {
        open();
        AlertDialog picker = openCurrentPicker();
        // Picking a row stores the provider on the home's LocationInfo, and the screen then
        // reloads with that provider's 13°C.
        click(picker.getListView(), "Open Weather Map");
        LocationInfo london = LocationInfoCollection.geti().get("2643743");
        assertEquals("owm", london.getCurrentProviderId());
        TestApp.waitFor(() -> "13°C".equals(text(R.id.temperature)));
        assertTrue(text(R.id.provider).startsWith("Open Weather Map. "));

        // a cancel hands back the provider the picker opened with: the unchanged choice returns early
        final AtomicInteger changes = new AtomicInteger();
        // From here on, every change of the location manager is counted.
        Host.getInstance().getModel().getLocationManager().onChange.add(e -> changes.incrementAndGet());
        openCurrentPicker().cancel();
        // Runs the work the cancel posted without moving the clock.
        TestApp.idle(0);
        assertEquals("owm", london.getCurrentProviderId());
        assertEquals(0, changes.get());
    }

    @Test
    public void changesTheForecastProvider() throws Exception {
        open();
        clickMenu();
        // The forecast help page's location text ends with the place's current forecast provider.
        click(list(), "Forecast doesn't come true");
        assertTrue(dialogText(R.id.location).endsWith(": met.no"));
        // The page's button opens the provider picker as the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        click(latest().getListView(), "Open Weather Map");
        assertEquals("owm", LocationInfoCollection.geti().get("2643743").getForecastProviderId());
        clickMenu();
        click(list(), "Forecast doesn't come true");
        assertTrue(dialogText(R.id.location).endsWith(": Open Weather Map"));
    }

    @Test
    public void findsTheLocationWhenGeolocationIsWrong() throws Exception {
        openAtTokyo();
        clickMenu();
        // With geolocation on, the root lists three pages, including the location page. After
        // geolocation is turned off the same root has two.
        assertEquals(3, list().getAdapter().getCount());
        click(list(), "Location is wrong");
        // The button opens the search, and typing "new" leaves exactly one match.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("new");
        ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, found.getAdapter().getCount());
        click(found, "New York");
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Choosing a place by hand turns geolocation off and makes that place the home.
        assertFalse(manager.isGeoLocationEnabled());
        assertEquals("5128581", manager.resolveId(Location.ID_HOME));
        TestApp.waitFor(() -> "17°C".equals(text(R.id.temperature)));
        assertEquals("New York", text(R.id.location_name));
    }

    @Test
    public void asksForTheLocationPermissionAndAGrantGeolocatesTheHome() throws Exception {
        open();
        // open() alone is enough for the activity to request the permission.
        ShadowActivity.PermissionsRequest request = shadowOf(myActivity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // without the permission the position is not read: only the grant reads it
        moveDeviceTo(35.7, 139.7);
        shadowOf(myActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The callback is called directly, with the arguments the system would pass after a grant.
        myActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.waitFor(() -> "Tokyo".equals(text(R.id.location_name)));
    }

    @Test
    public void reportsAnIssueByEmail() throws Exception {
        open();
        clickMenu();
        // The help root's action section starts the e-mail.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_section).performClick();
        Intent intent = shadowOf(myActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertTrue(intent.getDataString().startsWith("mailto:"));
        // The mail body starts with the home's name, its id and its current provider.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("London, 2643743\nCurrent weather: METAR"));
    }

    @Test
    public void backGoesToTheParentPage() throws Exception {
        open();
        clickMenu();
        click(list(), CURRENT_PAGE);
        // Back on a help page returns to the help root instead of closing the dialog.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the root, without the location page while geolocation is off
        assertEquals(2, list().getAdapter().getCount());
        // a tap outside closes help, which hands the orientation back
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, myActivity.getRequestedOrientation());
        ShadowDialog.getLatestDialog().cancel();
        TestApp.idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, myActivity.getRequestedOrientation());
    }

    @Test
    public void asksToUninstallTheFreeEdition() throws Exception {
        PackageInfo free = new PackageInfo();
        free.packageName = "yo.app.free";
        // With this package installed, open() shows an alert asking to uninstall it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(free);
        open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
        Intent intent = shadowOf(myActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:yo.app.free", intent.getDataString());
        // After starting the uninstall, the activity finishes.
        assertTrue(myActivity.isFinishing());
    }

    @Test
    public void aGeolocatedHomesProviderGoesToGeoLocationInfo() throws Exception {
        openAtTokyo();
        // For a geolocated home the chosen provider goes to the geolocation info. The entry of the
        // place that the position resolves to stays without a choice.
        click(openCurrentPicker().getListView(), "Open Weather Map");
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        assertEquals("owm", manager.getGeoLocationInfo().getCurrentProviderId());
        assertNull(LocationInfoCollection.geti().get("1850147").getCurrentProviderId());
    }

    private void open() throws Exception {
        myActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends once the temperature has left its "?" placeholder.
        TestApp.waitFor(() -> !"?".equals(text(R.id.temperature)));
    }

    private void openAtTokyo() throws Exception {
        placeDeviceAt(35.7, 139.7);
        open();
        assertEquals("Tokyo", text(R.id.location_name));
    }

    private AlertDialog openCurrentPicker() {
        clickMenu();
        click(list(), CURRENT_PAGE);
        // Makes sure the page shows one of the two current providers these tests use, so the
        // picker below is the one expected.
        assertTrue(dialogText(R.id.location).endsWith(": METAR") || dialogText(R.id.location).endsWith(": Open Weather Map"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        return latest();
    }

    private void clickMenu() {
        // Each test opens the help dialog through the help menu item.
        shadowOf(myActivity).clickMenuItem(R.id.help);
    }

    private static AlertDialog latest() {
        // The cast holds only while the newest dialog is an AlertDialog, as the provider pickers
        // are.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView list() {
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    /**
     * Clicks the row whose item ends with text (help pages print as "...title=<title>").
     */
    private static void click(ListView list, String text) {
        // Rows are matched by the end of their items' string form, and the first match wins. The
        // click is made with a null view. idle(0) then runs whatever the handlers posted. When
        // nothing matches, an AssertionError names the missing text.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).endsWith(text)) {
                list.performItemClick(null, i, i);
                TestApp.idle(0);
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private String text(int id) {
        return ((TextView) myActivity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
