/*
 * Builds a single-choice dialog from getProviderIds, getProviderName and getTitle, which
 * subclasses override, and reports the outcome through onFinish; callers then read
 * getSelectedProviderId. open sets both the current and the selected id to the one passed in, so
 * only a tap on a row changes the selection. dispose dismisses an open dialog without firing
 * onFinish.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.Arrays;

import rs.lib.Log;
import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;
import rs.lib.locale.Localization;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * A dialog listing the current weather providers by name, the current one checked. Tapping a
 * provider selects it and closes the dialog; a cancel leaves the selection at the provider the
 * picker was opened with, so nothing changes. onFinish fires once when the dialog closes.
 */
public class WeatherProviderPicker {
    /**
     * Dispatched from the dismiss listener, so it fires alike for a tap, Cancel, back or an
     * outside touch.
     */
    public EventDispatcher onFinish = new EventDispatcher();
    private final Activity myActivity;
    private final LocationInfo myInfo;
    private String myCurrentProviderId;
    /**
     * Equals the id passed to open until a row is tapped.
     */
    private String mySelectedProviderId;
    private boolean myIsNight;
    private AlertDialog myDialog;

    public WeatherProviderPicker(Activity activity, LocationInfo info) {
        myActivity = activity;
        myInfo = info;
    }

    public void setCurrentProviderId(String providerId) {
        myCurrentProviderId = providerId;
    }

    /**
     * At night the dialog is dark.
     */
    public void setNight(boolean night) {
        myIsNight = night;
    }

    public String getSelectedProviderId() {
        return mySelectedProviderId;
    }

    public void open(String currentId) {
        setCurrentProviderId(currentId);
        mySelectedProviderId = currentId;
        final String[] ids = getProviderIds();
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = getProviderName(ids[i]);
        }
        // Uses the dark alert theme when set to night, and the light one otherwise.
        int theme = myIsNight ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity, theme);
        builder.setTitle(getTitle() + ": " + myInfo.getName());
        // indexOf returns -1 when the current id is not in the list, and then no row is checked.
        builder.setSingleChoiceItems(names, Arrays.asList(ids).indexOf(myCurrentProviderId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes ids directly, because names was built in the same order.
                mySelectedProviderId = ids[which];
                dialog.dismiss();
            }
        });
        // With a null listener the button only dismisses, so the selection stays as opened.
        builder.setNegativeButton(Localization.get("Cancel"), null);
        myDialog = builder.create();
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onFinish.dispatch(new EventBase("finish"));
            }
        });
        myDialog.show();
    }

    public void dispose() {
        if (myDialog != null) {
            // The listener is cleared first, so this dismissal does not dispatch onFinish.
            myDialog.setOnDismissListener(null);
            myDialog.dismiss();
            // Nulling the dialog makes a second dispose do nothing.
            myDialog = null;
        }
    }

    protected String[] getProviderIds() {
        return Log.DEBUG ? WeatherManager.DEBUG_CURRENT_PROVIDERS : WeatherManager.CURRENT_PROVIDERS;
    }

    protected String getProviderName(String providerId) {
        return WeatherManager.getCurrentProviderName(providerId);
    }

    protected String getTitle() {
        return Localization.get("Current weather");
    }
}
