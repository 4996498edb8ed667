/*
 * A Cordova plugin that answers the "rateApp" action by asking Google Play for an in-app review
 * flow and, when that request fails, showing an AlertDialog fallback whose positive button opens
 * the app's Play Store page. Caller-supplied dialog texts and the callback context are kept in
 * fields, so the asynchronous Play listeners and dialog button handlers reply on the context of
 * the most recent call. The alert field holds the open dialog and is cleared in handleCallback,
 * which is how repeat fallback requests are held back until the user answers.
 */
package com.galrevio;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Apprate extends CordovaPlugin {
    private static final String TAG = "BwellApprate";
    /**
     * Created lazily from the application context on the first request, then reused by every later
     * call.
     */
    private ReviewManager reviewManager = null;

    private String dialogTitle = "Submit Rating";
    private String dialogText = "If you are enjoyin gour app, please take a moment to rate it on PlayStore. Thanks for your support!";
    private String yesButtonText = "RATE NOW";
    private String noButtonText = "REMIND ME LATER";
    private String laterButtonText = "NO, THANKS";

    /**
     * Overwritten by each showRateApp call, so a pending listener or open dialog answers the
     * latest caller, not the one that started it.
     */
    private CallbackContext cbContext = null;
    private String statusText = "";
    private AlertDialog alert = null;

    public void showRateApp(String packageName, String title, String text, String yes, String no, String later, final CallbackContext cbContext) {
        Log.d("RATEIT", "showRateApp start for " + packageName);
        dialogTitle = title;
        dialogText = text;
        yesButtonText = yes;
        noButtonText = no;
        laterButtonText = later;
        this.cbContext = cbContext;

        // Guarded so the factory runs only on the first call.
        if (this.reviewManager == null) {
            this.reviewManager = ReviewManagerFactory.create(cordova.getActivity().getApplicationContext());
        }
        Task<ReviewInfo> request = this.reviewManager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();

                // We can get the ReviewInfo object
                Task<Void> flow = this.reviewManager.launchReviewFlow(cordova.getActivity(), reviewInfo);
                // Success is sent on any completion of the launch task; flowTask's own outcome is
                // not checked, so "rated" here means the flow finished, not that a rating was
                // given.
                flow.addOnCompleteListener(flowTask -> {
                    this.cbContext.success("{ \"type\": \"inapp\", \"status\": \"rated\" }");
                });
            } else {
                // Any failed review request, for whatever reason, falls back to the custom dialog.
                this.showRateAppFallbackDialog(packageName);
            }

        });
    }

    private void showRateAppFallbackDialog(String packageName) {
        // A non-null alert means a dialog is still open; until it closes, further fallback requests
        // are dropped.
        if (this.alert != null) {
            Log.d("RATEIT", "showRateAppFallbackDialog called a second time, ignored");
            return;
        }

        // The dialog is stored in alert before show(), so the guard above sees it at once.
        this.alert = new AlertDialog.Builder(cordova.getActivity()).setTitle(dialogTitle).setMessage(dialogText).
                setPositiveButton(yesButtonText, (dialog, which) -> {
                    this.redirectToPlayStore(packageName);
                    this.handleCallback("{ \"type\": \"fallback\", \"selected\": \"yes\", \"status\": \"rated\" }");
                })
                .setNeutralButton(laterButtonText, (dialog, which) -> {
                    this.handleCallback("{ \"type\": \"fallback\", \"selected\": \"later\", \"status\": \"later\" }");
                })
                .setNegativeButton(noButtonText, (dialog, which) -> {
                    this.handleCallback("{ \"type\": \"fallback\", \"selected\": \"no\", \"status\": \"no\" }");
                })
                .setOnCancelListener(dialog -> this.handleCallback("{ \"type\": \"fallback\", \"selected\": \"later\", \"status\": \"later\" }"))
                .create();
        alert.show();
        Log.d("RATEIT", "SHOW DIALOG");
    }

    /**
     * Clearing alert after replying lets the next fallback request open a new dialog.
     */
    private void handleCallback(String status) {
        cbContext.success(status);
        alert = null;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing Bwell Apprate plugin...");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cbContext) throws JSONException {
        if (action.equals("rateApp")) {
            // optString returns a default instead of throwing when an index is missing, so fewer
            // than six arguments do not raise JSONException.
            this.showRateApp(args.optString(0), args.optString(1), args.optString(2), args.optString(3), args.optString(4), args.optString(5), cbContext);
        } else {
            // The given action was not handled above.
            Log.d(TAG, String.format("Unknown command %s", action));
        }
        return true;
    }

    private void redirectToPlayStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            cordova.getActivity().startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // Falls back to the same page on the Play website, for a browser to open.
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            Log.d(TAG, "Redirecting to " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            cordova.getActivity().startActivity(intent);
        }
    }
}
