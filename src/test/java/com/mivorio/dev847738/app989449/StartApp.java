package com.mivorio.dev847738.app989449;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.mivorio.dev847738.standin.StandInServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): runs the app under Robolectric, Android's host here, with the
 * stand-in server (stubs/server) started in-process. It launches the
 * home, prints the text it shows and writes target/start-home.png (and start-drawer.png with the
 * drawer open); with -Dsection=ClassName it
 * opens that section from the home as a tap does and shows it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        // the device's part of playback: every source plays, three minutes long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // the services the screens start and bind (AudioService, the download cache, the podcasts'
        // PlaylistManagers) run as on a device
        Services services = new Services();
        Activity home = Robolectric.buildActivity(SoundBoardActivity.class).setup().visible().get();
        show(home, "home");
        // the drawer, as a swipe from the left edge opens it
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        drawer.openDrawer(GravityCompat.START, false);
        show(home, "drawer");
        drawer.closeDrawer(GravityCompat.START, false);
        String section = System.getProperty("section", "");
        if (section.isEmpty()) {
            return;
        }
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + section)) {
                HomeTest.tap((android.widget.ListView) home.findViewById(R.id.sections), i);
                Intent intent = shadowOf(home).getNextStartedActivity();
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(type, intent).setup().visible().get();
                services.runFor(3000);
                show(screen, section);
                return;
            }
        }
        throw new IllegalArgumentException("no section " + section);
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + name + " ==\n" + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png.getAbsolutePath() + ")");
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            text.append("[web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
