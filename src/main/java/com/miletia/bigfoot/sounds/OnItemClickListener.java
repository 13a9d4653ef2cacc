/*
 * Callback that receives both the clicked view and the dashboard view holder it belongs to.
 */
package com.miletia.bigfoot.sounds;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, DashboardViewHolder holder);
}
