/*
 * Checks the inspector widget for the default location: first each current-weather field, then the
 * details line once the forecast has arrived. It then checks how the layout follows the widget's
 * height: 140 keeps the base layout but shows line4, and 145 switches to the _145 layout. Last, it
 * checks that Options opens the configuration activity for this widget id.
 */
package yo.widget.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.lib.model.TestApp;
import yo.widget.WidgetTestCase;

@RunWith(RobolectricTestRunner.class)
public class InspectorWidgetTest extends WidgetTestCase {
    @Test
    public void showsTheDetailsAndPicksItsLayoutByHeight() throws Exception {
        int id = createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        assertEquals("12°", text(id, R.id.temperature));
        assertEquals("5 m/s SW", text(id, R.id.wind));
        // Only the start is fixed, so any text after "Light Rain" still passes.
        assertTrue(text(id, R.id.description).startsWith("Light Rain"));
        assertEquals("1012 hPa", text(id, R.id.pressure));
        assertEquals("Feels like 10°", text(id, R.id.feels_like));
        assertEquals("Humidity 77%", text(id, R.id.humidity));
        assertEquals("Dew point 8°", text(id, R.id.dew_point));
        assertTrue(text(id, R.id.update_time).startsWith("Updated "));
        // London in any season: sunrise before noon, sunset after
        assertTrue(text(id, R.id.sunrise).compareTo("12:00") < 0 && text(id, R.id.sunrise).matches("\\d\\d:\\d\\d"));
        assertTrue(text(id, R.id.sunset).compareTo("12:00") > 0 && text(id, R.id.sunset).matches("\\d\\d:\\d\\d"));
        // the day's forecast range once the forecast is in, and the rain now
        TestApp.waitFor(() -> text(id, R.id.details).matches("\\d+°\\.\\.\\d+° Precipitation: light"));
        // At the first size the fourth line is hidden.
        assertEquals(View.GONE, view(id, R.id.line4).getVisibility());

        resize(id, 250, 140);
        // A height of 140 is still below the switch to the taller layout, yet it already reveals
        // line4.
        assertEquals(R.layout.inspector_widget_layout, layoutOf(id));
        assertEquals(View.VISIBLE, view(id, R.id.line4).getVisibility());
        resize(id, 250, 145);
        assertEquals(R.layout.inspector_widget_layout_145, layoutOf(id));

        assertEquals(View.VISIBLE, view(id, R.id.buttons_container).getVisibility());
        assertEquals("Options", text(id, R.id.btn_configuration));
        Intent intent = tap(view(id, R.id.btn_configuration));
        assertEquals(InspectorWidgetConfigurationActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail, since the test's widget id is compared
        // against it.
        assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
