package com.sysalin.gbsonkale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.sysalin.gbsonkale.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app under Robolectric as the phone would, pointed by -Dserver.url at the
 * stand-in server, with an optional -Dscreen= extra. It prints the texts on screen and writes
 * target/start.png. Only -Dtest=StartApp runs it; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.sysalin.gbsonkale.firebaseinitprovider");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) intent.putExtra("screen", screen);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String last = settle(activity);
        // A screen that MainActivity opens as its own activity (account, chat, notifications...) is
        // started the same way and shown instead.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) continue;
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            last = settle(activity);
            break;
        }
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("SCREEN TEXT:\n" + last);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("wrote " + out.getAbsolutePath());
    }

    /** Lets the background work finish: runs the main looper until the screen stops changing. */
    private static String settle(Activity activity) throws InterruptedException {
        String last = "";
        long stableSince = System.currentTimeMillis(), start = stableSince;
        while (System.currentTimeMillis() - start < 20000) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = texts(activity.getWindow().getDecorView());
            if (!now.equals(last)) { last = now; stableSince = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - stableSince > 2000) break;
            Thread.sleep(100);
        }
        return last;
    }

    /** The visible texts of the screen, one a line. */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && v.getTranslationX() <= -v.getWidth())) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
