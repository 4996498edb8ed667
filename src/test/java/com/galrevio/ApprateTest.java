/*
 * Checks Apprate under Robolectric with the Play Store unbindable, using ApprateExample's helpers.
 * Each test gets a fresh Activity, calls execute, and inspects the shown dialogs, started intents,
 * logs and CallbackContext results. rateApp waits for a total count of shown dialogs, so counts
 * grow across calls within one test. One test reaches the in-app path by swapping in Play Core's
 * FakeReviewManager through reflection. Another loads the plugin by the class name given in
 * plugin.xml.
 */
package com.galrevio;

import static com.galrevio.ApprateExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.play.core.review.testing.FakeReviewManager;

import org.apache.cordova.*;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

@RunWith(RobolectricTestRunner.class)
public class ApprateTest {
    /**
     * Package, title, message, then the yes, no and later labels; texts shows them as title /
     * message / yes, later, no.
     */
    private static final String ARGS = "[\"com.example\",\"Rate us\",\"Enjoying it?\",\"Rate\",\"No\",\"Later\"]";
    /**
     * Not final, because the plugin.xml test replaces it with an instance loaded by name.
     */
    private CordovaPlugin plugin = new Apprate();
    private final CallbackContext cb = new CallbackContext();
    private Activity activity;

    @Before
    public void startWithoutPlayStore() {
        activity = start(plugin);
    }

    /**
     * dialogs is the total shown since the test began, not the number of new ones. The assert
     * turns an await timeout into a failure, and the method returns the latest dialog.
     */
    private AlertDialog rateApp(String args, int dialogs) throws Exception {
        plugin.execute("rateApp", new JSONArray(args), cb);
        await(() -> ShadowDialog.getShownDialogs().size() == dialogs);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Results are compared as strings, so this rebuilds the exact JSON text, spacing included.
     */
    private static String fallback(String selected, String status) {
        return "{ \"type\": \"fallback\", \"selected\": \"" + selected + "\", \"status\": \"" + status + "\" }";
    }

    @Test
    public void inAppReviewIsLaunchedAndAnswersRated() throws Exception {
        // Replacing the private reviewManager lets the review flow succeed without the unbindable
        // service, so no dialog is expected.
        Field reviewManager = Apprate.class.getDeclaredField("reviewManager");
        reviewManager.setAccessible(true);
        reviewManager.set(plugin, new FakeReviewManager(activity));
        // With zero dialogs the wait ends at once, and the rated result is awaited separately
        // below.
        rateApp(ARGS, 0);
        await(() -> !cb.results.isEmpty());
        assertEquals(List.of("{ \"type\": \"inapp\", \"status\": \"rated\" }"), cb.results);
    }

    @Test
    public void withoutPlayStoreOneDialogAsksAndEachButtonAnswers() throws Exception {
        AlertDialog dialog = rateApp(ARGS, 1);
        assertEquals("Rate us / Enjoying it? / Rate, Later, No", texts(dialog));
        // A second request while the dialog is open must only log a line ending in ignored, and
        // must show no second dialog.
        plugin.execute("rateApp", new JSONArray(ARGS), cb);
        await(() -> ShadowLog.getLogsForTag("RATEIT").stream().anyMatch(log -> log.msg.endsWith("ignored")));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        press(dialog, "yes");
        assertEquals(Uri.parse("market://details?id=com.example"), shadowOf(activity).getNextStartedActivity().getData());
        // Each call expects one more dialog than the last, so the counts run 2, 3, 4 and 5 across
        // the presses.
        press(rateApp(ARGS, 2), "later");
        press(rateApp(ARGS, 3), "no");
        // Cancelling answers as later, which is the fourth expected result. The fifth dialog is
        // left open and adds no result.
        rateApp(ARGS, 4).cancel();
        rateApp(ARGS, 5);
        assertEquals(List.of(fallback("yes", "rated"), fallback("later", "later"), fallback("no", "no"), fallback("later", "later")), cb.results);
    }

    @Test
    public void yesOpensTheWebPageWhenNothingHandlesMarket() throws Exception {
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.example");
        // Only the https page resolves, and checkActivities makes starting an unresolved Intent
        // fail. So the market Intent cannot start, and yes must open the page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        press(rateApp(ARGS, 1), "yes");
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void missingArgumentsArriveAsEmptyStrings() throws Exception {
        // Given only the package and title, the message and all three labels come out empty.
        assertEquals("Rate us /  / , , ", texts(rateApp("[\"com.example\",\"Rate us\"]", 1)));
    }

    @Test
    public void anUnknownActionIsLoggedAndGetsNoCallback() throws Exception {
        // execute returns true even for an unknown action.
        assertTrue(plugin.execute("nope", new JSONArray(ARGS), cb));
        assertEquals(List.of(), cb.results);
        // The unknown-command line is the second entry logged under this tag.
        assertEquals("Unknown command nope", ShadowLog.getLogsForTag("BwellApprate").get(1).msg);
    }

    @Test
    public void pluginXmlRegistersApprateForCordovaToStart() throws Exception {
        var xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"));
        var xpath = XPathFactory.newInstance().newXPath();
        // The path is resolved against the working directory, so the file named in plugin.xml must
        // exist there.
        assertTrue(new File(xpath.evaluate("//source-file[@target-dir='src/com/galrevio']/@src", xml)).exists());
        assertEquals("com.google.android.play:core:1.9.0", xpath.evaluate("//framework/@src", xml));
        // A wrong android-package value fails here with ClassNotFoundException.
        plugin = (CordovaPlugin) Class.forName(xpath.evaluate("//feature[@name='Apprate']/param[@name='android-package']/@value", xml)).newInstance();
        start(plugin);
        // This is the first rateApp of this test, so one dialog is expected.
        rateApp(ARGS, 1);
    }
}
