/*
 * Provider whose first-seen widgets are saved as TYPE_FORECAST and get a ForecastWidgetController.
 */
package yo.widget.forecast;

import yo.widget.WidgetInfo;
import yo.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
    public ForecastWidgetProvider() {
        super(WidgetInfo.TYPE_FORECAST);
    }
}
