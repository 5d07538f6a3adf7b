package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the screen named by -Dscreen (default Audio286436) as the launcher does, with AppHost
 * as its host, and prints what it shows. Run: mvn -q test -Dtest=StartScreen -Dscreen=Audio286436
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        final AppHost host = new AppHost();
        final String name = System.getProperty("screen", "Audio286436");
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, host.app.getPackageName() + "." + name);
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.idle();
        System.out.println("Screen: " + name);
        System.out.println("Title: " + activity.getTitle());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
    }
}
