/*
 * Expandable list adapter over the side menu fragment's lists. Groups are groupItems, and only a
 * group whose network is the linked camera reports childItems as its children. Rows use the
 * platform's simple list layouts. Values are read from the protocol through RefreshOptionsTask's
 * helpers each time a row is drawn.
 */
package com.zenlavik;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenlavik.cameraviewer.CameraViewerApplication;
import com.zenlavik.ctrl.JsonProtocol;

/**
 * One group per camera or network, by its saved name. The linked camera's group is bold and holds
 * its settings with their shown values.
 */
class SideMenuAdapter extends BaseExpandableListAdapter {
    private final SideMenuFragment fragment;

    SideMenuAdapter(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The camera session is open and the phone is on this network.
     */
    boolean isLinked(String ssid) {
        // Both conditions must hold: a session on another network, or the phone on this network
        // without a session, does not count.
        return CameraViewerApplication.getInstance().getJsonProtocol().isConnected() && ssid.equals(this.fragment.wifiManager.getConnectedSsid());
    }

    @Override
    public int getGroupCount() {
        return this.fragment.groupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Other groups report no children, so they cannot expand. MenuGroupClickListener uses
        // isLinked to switch networks for them instead.
        return isLinked(this.fragment.groupItems.get(groupPosition)) ? this.fragment.childItems.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.fragment.groupItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.fragment.childItems.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they change whenever the lists are rebuilt, which is why
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        String ssid = this.fragment.groupItems.get(groupPosition);
        // The label is the saved camera name for this network when findKeyByValue finds one;
        // otherwise it is the network name itself.
        String name = ((MainActivity) this.fragment.activity).findKeyByValue(ssid);
        view.setText(name != null ? name : ssid);
        // The typeface is set both ways because a recycled row may still be bold from another
        // group.
        view.setTypeface(null, isLinked(ssid) ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The two-line platform layout holds the key, with underscores shown as spaces, and the
        // translated current value.
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        String key = this.fragment.childItems.get(childPosition);
        // The value index is not range-checked here. It relies on RefreshOptionsTask keeping only
        // keys whose index was in range when the list was built.
        JsonProtocol json = CameraViewerApplication.getInstance().getJsonProtocol();
        ((TextView) view.findViewById(android.R.id.text1)).setText(key.replace('_', ' '));
        ((TextView) view.findViewById(android.R.id.text2)).setText(this.fragment.translateValue(RefreshOptionsTask.options(json, key)[RefreshOptionsTask.current(json, key)]));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
