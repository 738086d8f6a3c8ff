package com.zenlavik;

/**
 * Shows a camera option's new value in its drawer row.
 */
class UpdateItemTask implements Runnable {
    private final SideMenuFragment fragment;
    private final int position;

    UpdateItemTask(SideMenuFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        if (this.position >= 0 && this.position < this.fragment.childItems.size()) {
            this.fragment.menuAdapter.notifyDataSetChanged();
        }
    }
}
