/*
 * Shows one location's name, current weather and provider, with the selected photo landscape as a
 * bitmap. MainActivity2 owns the shown location and calls updateView whenever the location or its
 * weather changes, and handleIntent switches the location when a widget opens the screen. The
 * landscape is reloaded on resume only when the selected id differs from the last one handled. The
 * running load task is cancelled before a new one starts and on destroy.
 */
package yo.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.Log;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.r.BaseTexture;
import rs.lib.r.TextureTask;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.ToolbarActivity;
import yo.host.ui.UninstallFreeDialog;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscapeTextureLoadTask;

/**
 * The main screen: the shown location's name and current weather. The widgets open it with
 * action "open" and the location's id in extra "locationId".
 */
public class MainActivity extends ToolbarActivity {
    private MainActivity2 myController;
    private TextView myNameView;
    private TextView myTemperatureView;
    private TextView myDescriptionView;
    private TextView myProviderView;
    // The landscape: a photo landscape loads into the texture, which the ImageView shows as a
    // Bitmap in place of the stage.
    private final BaseTexture myLandscapeTexture = new BaseTexture();
    /**
     * The landscape id last handled. It is null until the first onResume, so the first call always
     * proceeds.
     */
    private String myLandscapeId;
    /**
     * The running load, kept so that it can be cancelled when another landscape is picked or the
     * activity is destroyed.
     */
    TextureTask landscapeLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        getToolbar();
        myNameView = (TextView) findViewById(R.id.location_name);
        myTemperatureView = (TextView) findViewById(R.id.temperature);
        myDescriptionView = (TextView) findViewById(R.id.description);
        myProviderView = (TextView) findViewById(R.id.provider);
        // Must come before handleIntent and updateView, which both read the controller's location
        // holder.
        myController = new MainActivity2(this);
        // The launch intent is read first, so the first updateView already shows a location that a
        // widget asked for.
        handleIntent(getIntent());
        updateView();
        UninstallFreeDialog.show(this);
        // geolocation reads the device's position only with this permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Uses request code 0; the result handler does not check the code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted; only a granted first permission
        // counts.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            // Invalidating and then applying makes the manager redo its work now that the
            // permission is held.
            manager.invalidate();
            manager.apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String locationId = intent.getStringExtra("locationId");
        // Needs both the action "open" and an id; any other intent leaves the shown location as it
        // is.
        if ("open".equals(intent.getAction()) && locationId != null) {
            myController.getLocationHolder().getLocation().setLocationId(locationId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a landscape picked in LandscapeOrganizerActivity shows on
        // return.
        loadLandscape();
    }

    /**
     * Loads the selected landscape when it has changed. The built-in ones are drawn by the stage,
     * which is not here, so only a photo landscape is shown.
     */
    private void loadLandscape() {
        String id = LandscapeOrganizerActivity.getSelectedLandscapeId(this);
        // With the same id as last time, the shown image and any running load are kept.
        if (id.equals(myLandscapeId)) {
            return;
        }
        myLandscapeId = id;
        final ImageView view = (ImageView) findViewById(R.id.landscape);
        // The view is cleared before the type check, so a built-in landscape leaves the view
        // empty.
        view.setImageDrawable(null);
        if (landscapeLoadTask != null) {
            // The previous task is cancelled even if it already finished; its listener then
            // returns early on isCancelled.
            landscapeLoadTask.cancel();
        }
        // Built-in ids lack the file: prefix, so only photo landscapes are loaded here.
        if (!id.startsWith("file:")) {
            return;
        }
        final TextureTask task = new PhotoLandscapeTextureLoadTask.Builder(myLandscapeTexture, new LandscapeInfo(id)).create();
        landscapeLoadTask = task;
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(EventBase e) {
                // A task that was replaced or torn down must not touch the view.
                if (task.isCancelled()) {
                    return;
                }
                // On error the view stays empty and only a warning is logged.
                if (task.getError() != null) {
                    Log.warning("landscape not loaded: " + task.getError().getMessage());
                    return;
                }
                PixelBuffer buffer = myLandscapeTexture.getPixelBuffer();
                // The texture's pixel array becomes a new ARGB_8888 bitmap of the buffer's width
                // and height.
                view.setImageBitmap(Bitmap.createBitmap(buffer.pixels, buffer.width, buffer.height, Bitmap.Config.ARGB_8888));
            }
        });
        task.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelled first, so a late finish cannot set an image on a destroyed activity.
        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
        }
        // Removes the controller's listeners from the location, which would otherwise keep calling
        // updateView.
        myController.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            myController.openHelp();
            return true;
        }
        if (item.getItemId() == R.id.landscapes) {
            startActivity(new Intent(this, LandscapeOrganizerActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateView() {
        Location location = myController.getLocationHolder().getLocation();
        LocationInfo info = location.getInfo();
        // With no info yet, the name stays blank.
        myNameView.setText(info == null ? "" : info.getName());
        Weather weather = location.weather.current.weather;
        myTemperatureView.setText(WeatherUtil.formatTemperature(weather, true));
        myDescriptionView.setText(WeatherUtil.formatDescription(weather));
        // The provider of the weather shown, which is the chosen one once it has loaded.
        String providerId = location.weather.current.getLastResponseProviderId();
        // With no provider reported yet, only the update time shows; otherwise the provider's name
        // and ". " come before it.
        myProviderView.setText((providerId == null ? "" : WeatherManager.getCurrentProviderName(providerId) + ". ") + WeatherUtil.formatUpdateTime(weather));
    }
}
