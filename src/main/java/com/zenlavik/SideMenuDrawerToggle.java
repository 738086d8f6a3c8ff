/*
 * Drawer toggle for the side menu. When the drawer opens, it records once in the default
 * preferences that the drawer was seen, rebuilds the entries and asks the activity to redraw its
 * options menu. When the drawer closes, it only redraws the menu.
 */
package com.zenlavik;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * The first opening of the drawer marks it learned, so it no longer opens by itself. Each opening
 * shows the entries anew.
 */
class SideMenuDrawerToggle extends ActionBarDrawerToggle {
    private final SideMenuFragment fragment;

    SideMenuDrawerToggle(SideMenuFragment fragment, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDescRes, int closeDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDescRes, closeDescRes);
        this.fragment = fragment;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // The field check means the preference is written only on the first opening.
        if (!this.fragment.drawerLearned) {
            this.fragment.drawerLearned = true;
            PreferenceManager.getDefaultSharedPreferences(this.fragment.activity).edit().putBoolean("navigation_drawer_learned", true).apply();
        }
        // The entries are rebuilt on every opening, so the networks and settings shown are
        // current.
        new RefreshOptionsTask(this.fragment).run();
        this.fragment.activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        this.fragment.activity.invalidateOptionsMenu();
    }
}
