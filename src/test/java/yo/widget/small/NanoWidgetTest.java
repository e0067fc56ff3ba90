/*
 * Checks that the nano widget picks its layout by height: 58 and above gives the _58 layout, which
 * also shows the location name, and 57 falls back to the base layout.
 */
package yo.widget.small;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.widget.WidgetTestCase;

@RunWith(RobolectricTestRunner.class)
public class NanoWidgetTest extends WidgetTestCase {
    @Test
    public void showsTheWeatherInTheTallerLayoutFrom58dp() throws Exception {
        int id = createWidget(NanoWidgetProvider.class, R.layout.nano_widget_layout);
        assertEquals(R.layout.nano_widget_layout, layoutOf(id));
        assertEquals("12°", text(id, R.id.temperature));
        // The pair 58 and 57 pins the switch to exactly 58.
        resize(id, 80, 58);
        assertEquals(R.layout.nano_widget_layout_58, layoutOf(id));
        assertEquals("London", text(id, R.id.location_name));
        resize(id, 80, 57);
        assertEquals(R.layout.nano_widget_layout, layoutOf(id));
    }
}
