// Stand-in for BottomBar's OnTabReselectListener (not served).
package com.roughike.bottombar;

public interface OnTabReselectListener {
    /** The tab that was already selected was selected again. */
    void onTabReSelected(int tabId);
}
