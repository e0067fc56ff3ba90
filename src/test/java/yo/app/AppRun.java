/*
 * Boots the app the way its host runs it, then reports what each screen shows. TestApp.start()
 * brings up the weather server and the Application, and MainActivity is fully set up. Every
 * AppWidgetProvider that the package registers for the update broadcast gets one widget, created
 * from its provider XML. Once waitFor sees real readings everywhere, show() prints each view's
 * visible texts and renders the view to a PNG. The widgets map is filled in the order the package
 * manager lists the receivers, and it carries each widget's id and size from the discovery loop to
 * the drawing loop.
 */
package yo.app;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import yo.app.activity.MainActivity;
import yo.lib.model.TestApp;

/**
 * Starts the app as its host runs it: the weather server stand-in, the main screen and one widget of
 * each kind in the manifest; prints what they show, draws them to <build dir>/app-run. Not a test (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        TestApp.start();
        Context app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the screen has already begun loading its
        // weather.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        // kind -> id, minWidth, minHeight in px
        Map<String, int[]> widgets = new LinkedHashMap<>();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // The query is limited to this package's receivers for the update broadcast. GET_META_DATA
        // is needed because without it activityInfo.metaData is not filled in, and the provider
        // XML id could not be read on the next line.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(r.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            // Skips the prolog up to the root element, so that the attribute set built below reads
            // the provider element's own attributes. next() does the advancing, which is why the
            // loop body is empty.
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            // The position in this array is the index used by the getters: 0 is minWidth, 1 is
            // minHeight and 2 is initialLayout. A missing dimension comes back as 0 px.
            TypedArray a = app.obtainStyledAttributes(Xml.asAttributeSet(xml),
                    new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
            int id = home.createWidget(Class.forName(r.activityInfo.name).asSubclass(AppWidgetProvider.class), a.getResourceId(2, 0));
            // The key comes from the receiver label, lower-cased with spaces turned into dashes.
            // For example, "Clock Widget" becomes "clock-widget" and is later drawn to
            // widget-clock-widget.png.
            widgets.put(r.loadLabel(app.getPackageManager()).toString().toLowerCase().replace(' ', '-'),
                    new int[] {id, a.getDimensionPixelSize(0, 0), a.getDimensionPixelSize(1, 0)});
        }
        TestApp.waitFor(() -> {
            for (int[] w : widgets.values()) {
                // a temperature; the clock's forecast row once it is in
                String shown = texts(home.getViewFor(w[0]), new StringBuilder()).toString();
                // The first pattern needs a temperature row that starts with a digit, for example
                // "temperature=-3". The second pattern rejects the view while its forecast row is
                // empty, that is, when "forecast=" is followed directly by the next row's line
                // break or by the end. Widgets without a forecast row pass.
                if (!shown.matches("(?s).*temperature=-?\\d.*") || shown.matches("(?s).*forecast=(\n.*)?")) return false;
            }
            // The main screen's temperature reads "?" until weather has arrived.
            return !"?".equals(((TextView) main.findViewById(R.id.temperature)).getText().toString());
        });
        // The main screen is drawn at the full display size in pixels.
        show("main", main.getWindow().getDecorView(), app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels);
        for (Map.Entry<String, int[]> w : widgets.entrySet()) {
            // Each widget is drawn at its declared minimum size, converted to pixels during
            // discovery.
            show("widget-" + w.getKey(), home.getViewFor(w.getValue()[0]), w.getValue()[1], w.getValue()[2]);
        }
    }

    /**
     * Measuring with EXACTLY specs forces the view to exactly width by height. layout() must come
     * before draw(), or the children keep zero bounds and nothing is painted.
     */
    private static void show(String name, View view, int width, int height) throws Exception {
        System.out.println(name + ":" + texts(view, new StringBuilder()));
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The output goes under the build.dir system property, falling back to "target". mkdirs()
        // creates the app-run folder on first use.
        File file = new File(System.getProperty("build.dir", "target"), "app-run/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file);
    }

    // the texts of the visible TextViews, by view id name
    private static StringBuilder texts(View v, StringBuilder s) {
        // An invisible or gone view skips its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return s;
        // TextViews without an id are left out, because getResourceEntryName needs a resource id.
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            // Each entry starts with "\n  ", so the printout lists one view per line, and the
            // patterns in run() depend on that line break.
            s.append("\n  ").append(v.getResources().getResourceEntryName(v.getId())).append('=').append(((TextView) v).getText());
        }
        // The instanceof check sits in the loop condition, so a plain view ends the loop at once.
        // Children are visited depth-first, in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), s);
        }
        return s;
    }
}
