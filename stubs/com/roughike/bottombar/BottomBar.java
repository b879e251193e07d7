// Stand-in for roughike's BottomBar (not served): a horizontal tab bar built from the tab xml the layout names in bb_tabXmlResource, with select/reselect listeners and badges.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {
    private static final int INACTIVE_COLOR = 0xFF8A8A8A;

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int activeColor;
    private int currentTabPosition;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        activeColor = themeColorPrimary(context);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        // Only bb_tabXmlResource is read. The real BottomBar's other bb_ attributes, such as the
        // active and inactive tab colours, are ignored here.
        int tabXml = 0;
        if (attrs != null) {
            for (int index = 0; index < attrs.getAttributeCount(); index++) {
                if ("bb_tabXmlResource".equals(attrs.getAttributeName(index))) {
                    tabXml = attrs.getAttributeResourceValue(index, 0);
                }
            }
        }
        if (tabXml != 0) {
            addTabs(tabXml);
        }
    }

    /** Reads <tabs><tab id=".." title=".." icon=".."/>...</tabs> and adds a tab for each, the first one selected. */
    private void addTabs(int xmlResource) {
        Context context = getContext();
        XmlResourceParser parser = context.getResources().getXml(xmlResource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                int id = View.NO_ID;
                Drawable icon = null;
                CharSequence title = null;
                // Only id, icon and title are read. The real tab xml's per-tab attributes, such as
                // activeColor, inActiveColor and barColorWhenSelected, are ignored in this stub.
                for (int index = 0; index < parser.getAttributeCount(); index++) {
                    String name = parser.getAttributeName(index);
                    if ("id".equals(name)) {
                        id = parser.getAttributeResourceValue(index, View.NO_ID);
                    } else if ("icon".equals(name)) {
                        int iconRes = parser.getAttributeResourceValue(index, 0);
                        if (iconRes != 0) {
                            icon = ContextCompat.getDrawable(context, iconRes);
                        }
                    } else if ("title".equals(name)) {
                        int titleRes = parser.getAttributeResourceValue(index, 0);
                        title = titleRes != 0 ? context.getText(titleRes) : parser.getAttributeValue(index);
                    }
                }
                addTab(new BottomBarTab(context, id, icon, title));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the bottom bar tabs", e);
        } finally {
            parser.close();
        }
    }

    private void addTab(final BottomBarTab tab) {
        final int position = tabs.size();
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.setActive(position == currentTabPosition, position == currentTabPosition ? activeColor : INACTIVE_COLOR);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabAtPosition(tabs.indexOf(tab), true);
            }
        });
    }

    /**
     * Makes the tab at the position the selected one. It tells the select
     * listener when the tab changes, or the reselect listener when it already was selected.
     */
    public void selectTabAtPosition(int position, boolean animate) {
        // The animate flag is ignored here, while the real BottomBar passes it on to animate the
        // tab change.
        if (position < 0 || position >= tabs.size()) {
            throw new IndexOutOfBoundsException("Can't select tab at position " + position + ". This BottomBar has " + tabs.size() + " tabs.");
        }
        tabs.get(currentTabPosition).setActive(false, INACTIVE_COLOR);
        BottomBarTab newTab = tabs.get(position);
        newTab.setActive(true, activeColor);
        int newTabId = newTab.getId();
        if (position != currentTabPosition) {
            currentTabPosition = position;
            if (onTabSelectListener != null) {
                onTabSelectListener.onTabSelected(newTabId);
            }
        } else if (onTabReselectListener != null) {
            onTabReselectListener.onTabReSelected(newTabId);
        }
    }

    /** The tab with that id, or null. */
    public BottomBarTab getTabWithId(int id) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == id) {
                return tab;
            }
        }
        return null;
    }

    /** Sets the select listener and tells it the current tab at once. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(tabs.get(currentTabPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    private static int themeColorPrimary(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xFF3F51B5;
    }
}
