/*
 * Renders the nano widget, choosing between two layouts by the host-reported minimum height before
 * delegating to updateLayout.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;

import yo.app.R;
import yo.widget.WidgetInfo;

public class NanoWidgetController extends SmallWidgetController {

	public NanoWidgetController(Context context, WidgetInfo info) {
		super(context, info);
	}

	@Override
	protected void updateRemoteViews() {
		int layoutId = R.layout.nano_widget_layout;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int minHeight = this.getOptions().getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			// Only on API 16 and later. For example, 60 dp selects nano_widget_layout_58, while 40
			// dp or a missing option (0) keeps the default layout.
			if (minHeight >= 58)
				layoutId = R.layout.nano_widget_layout_58;
		}
		this.updateLayout(layoutId, R.id.widget_background, R.id.location_name, R.id.temperature, R.id.weather_icon);
	}
}
