/*
 * Renders the mini widget by handing its single fixed layout and view ids to the shared
 * updateLayout routine.
 */
package yo.widget.small;

import android.content.Context;

import yo.app.R;
import yo.widget.WidgetInfo;

public class MiniWidgetController extends SmallWidgetController {

	public MiniWidgetController(Context context, WidgetInfo info) {
		super(context, info);
	}

	@Override
	protected void updateRemoteViews() {
		this.updateLayout(R.layout.mini_widget_layout, R.id.widget_background, R.id.location_name, R.id.temperature, R.id.weather_icon);
	}
}
