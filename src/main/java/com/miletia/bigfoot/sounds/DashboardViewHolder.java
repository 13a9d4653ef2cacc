/*
 * Holds one tile's data binding next to its root view, so the adapter can bind it directly.
 */
package com.miletia.bigfoot.sounds;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class DashboardViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public DashboardViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
