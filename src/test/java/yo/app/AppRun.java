package yo.app;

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
import yo.server.WeatherServerStub;

/**
 * Starts the app as its host runs it: the weather server stand-in on stubs/weather-data, the main
 * screen, and one widget of each kind in the manifest on the home screen. Prints what they show and
 * draws them to target/app-run/*.png. Not a test: run it with -Dtest=AppRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    // under the build dir: -Dbuild.dir reaches here as a system property
    private static final File OUT = new File(System.getProperty("build.dir", "target"), "app-run");

    @Test
    public void run() throws Exception {
        WeatherServerStub server = TestApp.start();
        Context app = RuntimeEnvironment.getApplication();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        Map<String, Integer> widgets = new LinkedHashMap<>();
        Map<Integer, int[]> sizes = new LinkedHashMap<>();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            int xml = r.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            XmlResourceParser parser = app.getResources().getXml(xml);
            while (parser.next() != XmlPullParser.START_TAG) continue;
            // minWidth, minHeight, initialLayout: in ascending attr order
            TypedArray a = app.obtainStyledAttributes(Xml.asAttributeSet(parser),
                    new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(r.activityInfo.name);
            int id = home.createWidget(provider, a.getResourceId(2, 0));
            widgets.put(r.loadLabel(app.getPackageManager()).toString().toLowerCase().replace(' ', '-'), id);
            sizes.put(id, new int[] {a.getDimensionPixelSize(0, 0), a.getDimensionPixelSize(1, 0)});
            a.recycle();
        }
        TestApp.waitFor(() -> {
            for (int id : widgets.values()) {
                // each temperature and forecast shown, none empty
                String shown = texts(home.getViewFor(id), new StringBuilder()).toString();
                if (!shown.matches("(?s).*temperature=-?\\d.*") || shown.matches("(?s).*(temperature|forecast)=(\n.*)?")) return false;
            }
            return !"?".equals(((TextView) main.findViewById(R.id.temperature)).getText().toString());
        });
        OUT.mkdirs();
        View decor = main.getWindow().getDecorView();
        show("main", decor, app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        for (Map.Entry<String, Integer> w : widgets.entrySet()) {
            int[] size = sizes.get(w.getValue());
            show("widget-" + w.getKey(), home.getViewFor(w.getValue()), size[0], size[1]);
        }
        server.stop();
    }

    private static void show(String name, View view, int width, int height) throws Exception {
        System.out.println(name + ":" + texts(view, new StringBuilder()));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file);
    }

    /**
     * The texts of the shown TextViews, by view id name.
     */
    private static StringBuilder texts(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return s;
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            s.append("\n  ").append(v.getResources().getResourceEntryName(v.getId())).append('=').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
        return s;
    }
}
