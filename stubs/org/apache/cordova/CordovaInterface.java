// Stand-in for Cordova's CordovaInterface: only the member that Apprate calls.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
