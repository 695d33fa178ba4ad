/*
 * Holds call sites for web view, list, compound button and location instrumentation, each tested
 * separately. Every method body holds only the calls the tests expect to see kept or rewritten.
 * Implementing LocationListener makes onLocationChanged a listener method that can receive the GPS
 * report.
 */
package sample;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Views implements LocationListener {
    void web(WebView webView) {
        CookieManager.getInstance().removeAllCookie();
        webView.loadUrl("http://localhost/");
    }

    void list(ListView listView, ListAdapter adapter) {
        // A null listener is enough, since only the call site is rewritten.
        listView.setOnScrollListener(null);
        listView.setAdapter(adapter);
    }

    void button(CompoundButton button) {
        button.setOnCheckedChangeListener(null);
    }

    /**
     * Left empty so that, once instrumented, the only calls in it are the ones inserted.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
