/*
 * Provider for TYPE_SMALL_CLOCK widgets, which WidgetManager also drives with a
 * ClockWidgetController.
 */
package yo.widget.clock;

import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

public class SmallClockWidgetProvider extends WidgetProvider {
    public SmallClockWidgetProvider() {
        super(WidgetInfo.TYPE_SMALL_CLOCK);
    }
}
