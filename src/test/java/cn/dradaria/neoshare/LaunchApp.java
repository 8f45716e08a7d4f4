package cn.dradaria.neoshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program as Android does: the manifest's application, then its launcher, following
 * each screen that a screen starts. Prints every screen's view tree and writes its screenshot to
 * target/screenshots. Not a test (its name doesn't end in Test): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = XApplication.class)
public class LaunchApp {

    private static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        System.out.println("API server: " + cn.dradaria.apiserver.ApiServer.start());
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        // the user grants what the start asks for, and the device has its Android id, as a phone has
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.provider.Settings.Secure.putString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "launch-device");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            System.out.println("The manifest names no launcher activity yet.");
            return;
        }
        for (int screen = 0; intent != null && screen < MAX_SCREENS; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
            Activity activity = controller.get();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            show(activity);
            pressed = false;
            intent = shadowOf(activity).getNextStartedActivity();
            // a screen that waits for the user: the consent's OK, the wizard's last page's enter
            for (int i = 0; intent == null && i < 250 && pressOn(activity); i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            while (intent != null && intent.getComponent() == null) {
                System.out.println("Started outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            if (intent == null && activity instanceof FragmentTabsActivity) {
                showTabs(activity);
            }
        }
    }

    /** The tab screen: each tab of its bar pressed in turn, and shown. */
    private static void showTabs(Activity activity) throws Exception {
        for (int tab : new int[] {R.id.tab_explore, R.id.tab_message, R.id.tab_me, R.id.tab_home}) {
            activity.findViewById(tab).performClick();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            System.out.println("Pressed: " + activity.getResources().getResourceEntryName(tab));
            show(activity, activity.getResources().getResourceEntryName(tab));
        }
    }

    private static boolean pressed;

    private static boolean pressOn(Activity activity) {
        if (pressed) {
            return true;
        }
        View ok = activity.findViewById(R.id.dialog_button_ok);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.bw_viewpager);
        if (pager != null) {
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < pager.getChildCount() && ok == null; i++) {
                View enter = pager.getChildAt(i).findViewById(R.id.enter);
                ok = enter.getVisibility() == View.VISIBLE ? enter : null;
            }
        }
        if (ok == null) {
            return false;
        }
        System.out.println("Pressed: " + activity.getResources().getResourceEntryName(ok.getId()));
        ok.performClick();
        pressed = true;
        return true;
    }

    private static void show(Activity activity) throws Exception {
        show(activity, "");
    }

    private static void show(Activity activity, String tab) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + (tab.isEmpty() ? "" : " " + tab));
        print(root, "");
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File folder = new File("target/screenshots");
        folder.mkdirs();
        File file = new File(folder, activity.getClass().getSimpleName() + (tab.isEmpty() ? "" : "-" + tab) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void print(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException unnamed) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // a hidden view's children (another tab's page) are not shown
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
