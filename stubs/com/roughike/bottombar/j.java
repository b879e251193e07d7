// Stand-in for BottomBar's OnTabSelectListener (short name com.roughike.bottombar.j; not served).
package com.roughike.bottombar;

public interface j {
    /** onTabSelected: another tab became the selected one. */
    void a(int tabId);
}
