/*
 * Runs Apprate once under Robolectric with the in-app review service unbindable and prints what it
 * did. The action comes from the system property action, and its JSON array from args. start
 * builds the Activity and initializes the plugin on it. run then calls execute and waits in await
 * for either a result or an AlertDialog. If a dialog appears, run prints its texts, presses a
 * button and prints the started Intent's data and the collected results. ApprateTest reuses these
 * static helpers.
 */
package com.galrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.apache.cordova.*;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

// The start: does Cordova's part on a phone without the Play Store, for -Daction, -Dargs and -Dpress.
@RunWith(RobolectricTestRunner.class)
public class ApprateExample {
    // An Activity without the Play Store, the plugin initialized on it.
    static Activity start(CordovaPlugin plugin) {
        // bindService for this action now returns false, as on a phone without the Play Store.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda is the CordovaInterface: its one method, getActivity, returns this Activity,
        // and no web view is passed.
        plugin.initialize(() -> activity, null);
        return activity;
    }

    // Idles the main looper until done, up to 5 s: Play Core answers from its own thread.
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so an already true condition costs no wait.
        // On timeout the loop just ends, and it is the caller's later asserts that report it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs what the other thread posted to the main looper, so posted callbacks and dialog
            // shows take effect.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * yes maps to positive, later to neutral, and every other name to negative, so an unknown
     * -Dpress presses no.
     */
    static Button button(AlertDialog dialog, String name) {
        return dialog.getButton(name.equals("yes") ? AlertDialog.BUTTON_POSITIVE : name.equals("later") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE);
    }

    // The dialog's title, text and yes, later and no labels.
    static String texts(AlertDialog dialog) {
        // With ApprateTest's ARGS this gives "Rate us / Enjoying it? / Rate, Later, No", and
        // missing texts leave empty parts.
        return shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " / " + button(dialog, "yes").getText()
                + ", " + button(dialog, "later").getText() + ", " + button(dialog, "no").getText();
    }

    static void press(AlertDialog dialog, String name) {
        // The click runs the listener, and the idle then runs anything it posted before callers
        // look at results or started activities.
        button(dialog, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Apprate apprate = new Apprate();
        Activity activity = start(apprate);
        CallbackContext cb = new CallbackContext();
        // Prints the boolean that execute returns; args defaults to an empty array when -Dargs is
        // unset.
        System.out.println("execute: " + apprate.execute(System.getProperty("action"), new JSONArray(System.getProperty("args", "[]")), cb));
        // Stops at whichever comes first: a callback result or a shown dialog.
        await(() -> !cb.results.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog, either execute answered directly or the wait timed out, so only the
        // results are printed.
        if (dialog != null) {
            System.out.println("Dialog: " + texts(dialog));
            press(dialog, System.getProperty("press", "yes"));
            // getNextStartedActivity takes the Intent off the queue and gives null if the press
            // started nothing.
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("Started: " + (started == null ? "nothing" : started.getData()));
        }
        System.out.println("Results: " + cb.results);
    }
}
