/*
 * Thin wrappers over RemoteViews.setInt, which records a View method name and an int argument to
 * be invoked on the hosted view.
 */
package yo.widget.remote;

import android.os.Build;
import android.widget.RemoteViews;

public class RemoteViewsUtil {
	public static void setBackgroundColor(RemoteViews view, int viewId, int color) {
		setViewInt(view, viewId, "setBackgroundColor", color);
	}
	
	public static void setBackgroundResource(RemoteViews view, int viewId, int resourceId) {
		setViewInt(view, viewId, "setBackgroundResource", resourceId);
	}
	
	public static void setAlpha(RemoteViews view, int viewId, int alpha) {
		// setImageAlpha exists on ImageView from Jelly Bean on; older versions call setAlpha
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setInt(viewId, "setAlpha", alpha);
		} else {
			view.setInt(viewId, "setImageAlpha", alpha);
		}
	}
	
	public static void setColorFilter(RemoteViews view, int viewId, int color){
		setViewInt(view, viewId, "setColorFilter", color);
	}
	
	private static void setViewInt(RemoteViews view, int viewId, String methodName, int value){
		view.setInt(viewId, methodName, value);
	}
}
