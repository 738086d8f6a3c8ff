/*
 * Rebuilds the drawer's entries by running RefreshOptionsTask on the calling thread, then closes
 * the drawer if it is open.
 */
package com.zenlavik;

/**
 * Rebuilds the drawer's entries and closes the drawer.
 */
class RefreshItemsTask implements Runnable {
    private final SideMenuFragment fragment;

    RefreshItemsTask(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        new RefreshOptionsTask(this.fragment).run();
        // A null drawerLayout means there is no drawer to close, but the entries are still
        // rebuilt.
        if (this.fragment.drawerLayout != null && this.fragment.drawerLayout.isDrawerOpen(this.fragment.drawerView)) {
            this.fragment.drawerLayout.closeDrawer(this.fragment.drawerView);
        }
    }
}
