/*
 * Provider for TYPE_MINI widgets, which WidgetManager drives with a MiniWidgetController.
 */
package yo.widget.small;

import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        super(WidgetInfo.TYPE_MINI);
    }
}
