/*
 * Separates how a tile looks from the adapter, which only counts tiles and routes clicks.
 */
package com.miletia.bigfoot.sounds;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Creates and binds the views of one kind of dashboard tile.
 */
public interface ItemBindingUtils {
    /**
     * Inflates a tile whose image keeps the given width to height ratio.
     */
    ViewDataBinding createBinding(LayoutInflater inflater, ViewGroup parent, float imageAspectRatio);

    /**
     * Called on every bind, including for recycled views, so it must set every field it shows.
     */
    void bind(ViewDataBinding binding, String title);
}
