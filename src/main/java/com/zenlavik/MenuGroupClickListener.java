package com.zenlavik;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Choosing another camera or network switches to it; the linked camera's group opens or closes
 * its settings.
 */
class MenuGroupClickListener implements ExpandableListView.OnGroupClickListener {
    private final SideMenuFragment fragment;

    MenuGroupClickListener(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        String ssid = this.fragment.groupItems.get(groupPosition);
        if (((SideMenuAdapter) this.fragment.menuAdapter).isLinked(ssid)) {
            return false;
        }
        MainActivity.mainInstance.switchCamera(ssid, false);
        return true;
    }
}
