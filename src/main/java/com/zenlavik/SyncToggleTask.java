package com.zenlavik;

/**
 * Brings the drawer toggle's indicator in line with the drawer's state.
 */
class SyncToggleTask implements Runnable {
    private final SideMenuFragment fragment;

    SyncToggleTask(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.drawerToggle.syncState();
    }
}
