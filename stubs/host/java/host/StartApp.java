package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, which Robolectric stands in for: with the stub server
 * running and the device started (DeviceRunner), Robolectric has created the Application from the
 * manifest (MyMobileSecurityApp), this
 * opens the launcher activity, follows the activity it hands over to, and prints what the screen
 * shows. Run through the README's start command; not one of the tests.
 */
@RunWith(DeviceRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        Device.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The launcher may finish at once and hand over to another screen (first run: registration).
        while (activity.isFinishing() && next != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ShadowLooper.idleMainLooper();
        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button || view instanceof CompoundButton) {
            TextView button = (TextView) view;
            System.out.println(indent + "[" + button.getText() + "]" + (view.isEnabled() ? "" : " (disabled)")
                    + (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " checked" : " unchecked") : ""));
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "<" + (field.getText().length() > 0 ? field.getText() : field.getHint()) + ">"
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
