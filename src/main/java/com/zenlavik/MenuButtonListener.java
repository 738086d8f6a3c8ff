/*
 * Click handler for the action bar's menu button: it toggles the side menu fragment's drawer.
 */
package com.zenlavik;

import android.view.View;

import com.zenlavik.camera.R;

/**
 * The action bar's menu button opens the drawer, or closes it when open.
 */
class MenuButtonListener implements View.OnClickListener {
    private final MainActivity activity;

    MenuButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SideMenuFragment fragment = (SideMenuFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        // The drawer may not be set up yet, with no fragment or no layout, and then the click is
        // ignored.
        if (fragment == null || fragment.drawerLayout == null) {
            return;
        }
        // The state is read on each click, so the button stays correct after a swipe opens or
        // closes the drawer.
        if (fragment.drawerLayout.isDrawerOpen(fragment.drawerView)) {
            fragment.drawerLayout.closeDrawer(fragment.drawerView);
        } else {
            fragment.drawerLayout.openDrawer(fragment.drawerView);
        }
    }
}
