/*
 * Provider for TYPE_NANO widgets, which WidgetManager drives with a NanoWidgetController.
 */
package yo.widget.small;

import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        super(WidgetInfo.TYPE_NANO);
    }
}
