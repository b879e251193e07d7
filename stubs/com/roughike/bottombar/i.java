// Stand-in for BottomBar's OnTabReselectListener (short name com.roughike.bottombar.i; not served).
package com.roughike.bottombar;

public interface i {
    /** onTabReSelected: the tab that was already selected was selected again. */
    void a(int tabId);
}
