/*
 * Provider whose first-seen widgets are saved as TYPE_CLOCK.
 */
package yo.widget.clock;

import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

public class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        super(WidgetInfo.TYPE_CLOCK);
    }
}
