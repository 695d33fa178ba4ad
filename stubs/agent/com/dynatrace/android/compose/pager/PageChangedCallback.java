// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.compose.pager;

public class PageChangedCallback {
    public PageChangedCallback(boolean isMasking) {
    }

    public void invoke(int currentPage, int previousPage) {
    }
}
