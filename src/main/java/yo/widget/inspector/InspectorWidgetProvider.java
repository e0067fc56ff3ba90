/*
 * Provider whose first-seen widgets are saved as TYPE_INSPECTOR and get an
 * InspectorWidgetController.
 */
package yo.widget.inspector;

import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        super(WidgetInfo.TYPE_INSPECTOR);
    }
}
