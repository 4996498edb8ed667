// Stand-in for Cordova's CallbackContext: keeps each result sent to it.
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

public class CallbackContext {
    public final List<String> results = new ArrayList<>();

    public void success(String message) {
        // Only records the message; Cordova's success sends an OK result to the web view.
        results.add(message);
    }
}
