/*
 * Opens the inspector widget's configuration from its button, turns off the buttons, picks another
 * location and saves. It then checks that the widget redraws and that the choice survives an app
 * restart.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.lib.model.TestApp;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationActivityTest extends WidgetTestCase {
    @Test
    public void savedButtonsSettingAndLocationShowInTheWidget() throws Exception {
        int id = createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        WidgetConfigurationActivity activity = Robolectric.buildActivity(InspectorWidgetConfigurationActivity.class,
                tap(view(id, R.id.btn_configuration))).setup().get();
        assertTrue(activity.myButtonsBox.isChecked());
        activity.myButtonsBox.setChecked(false);
        ((RadioButton) activity.myLocationGroup.findViewWithTag("2988507")).setChecked(true);
        activity.mySaveButton.performClick();

        assertTrue(activity.isFinishing());
        // 2988507 is shown as Paris; its name and temperature come from the test server once the
        // widget reloads.
        TestApp.waitFor(() -> text(id, R.id.location_name).equals("Paris") && text(id, R.id.temperature).equals("7°"));
        assertEquals(View.GONE, view(id, R.id.buttons_container).getVisibility());
        // kept for the next start of the app
        TestApp.restart();
        assertEquals("2988507", yo.host.Host.getInstance().getModel().getWidgetSettings().getWidgetInfo(id).locationId);
    }
}
