/*
 * Builds the stub server from the food table with an upgrade offer for this package, then launches
 * whichever activity the manifest names as launcher. It pumps the main looper for a while, then
 * prints the visible view tree with ids and texts before stopping the server.
 */
package cn.velveza.health.gravidaassistant;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the stub server in this JVM (the proxy set to it), then the
 * manifest's launcher activity in Robolectric; prints what the screen shows. Run it by name (see
 * README); -Dstub.upgradeVersion=N makes the server offer version N.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File(StubServer.FOOD_TABLE));
        server.offerUpgrade(RuntimeEnvironment.getApplication().getPackageName(),
                Integer.getInteger("stub.upgradeVersion", 1), new File("target/android/resources.ap_"));
        System.out.println("stub server on 127.0.0.1:" + server.start());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Fifty rounds of idling, each with a 10 ms sleep, give background work about half a
        // second to post its results before the screen is printed.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        print(activity.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        // An invisible or gone view ends the walk there, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view whose id is not above zero prints an empty id instead of looking up a resource
        // name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
                    + (text.length() > 0 ? text.getText() : "(hint) " + text.getHint()));
        } else if (!id.isEmpty()) {
            // A non-text view is printed only when it has an id. Unnamed containers are skipped,
            // but their children are still visited.
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

}
