// Stand-in for BottomBar's OnTabSelectListener (not served).
package com.roughike.bottombar;

public interface OnTabSelectListener {
    /** Another tab became the selected one. */
    void onTabSelected(int tabId);
}
