// Stand-in for Cordova's CordovaWebView: Apprate only hands it on.
package org.apache.cordova;

public interface CordovaWebView {
}
