// The start: runs the app on Robolectric, which stands in for the phone, against the key-service stand-in.
// mvn -q test -Dtest=AppStart : starts KeyService on a free loopback port, points the app's server setting at it,
// launches the manifest's launcher activity and prints what its screen shows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        KeyService keyService = KeyService.start("stubs/host/keyservice.json");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app.getSharedPreferences("LoginPrefsFile", 0).edit()
                .putString("myServer", "127.0.0.1")
                .putString("myPort", String.valueOf(keyService.getPort())).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Key service stand-in on http://127.0.0.1:" + keyService.getPort());
        System.out.println("Screen of " + launcher.getSimpleName() + ", title \"" + activity.getTitle() + "\":");
        print(activity.getWindow().getDecorView(), "  ");
        keyService.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getResources() != null && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " (" + ((TextView) view).getHint() + ")" : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()) + text + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
