/*
 * Inflates dashboard tiles and keeps each image's height tied to its width by the given aspect
 * ratio. A layout listener recomputes the height after every layout pass. bind fills in the title
 * and a solid colour drawable.
 */
package com.miletia.bigfoot.sounds;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miletia.bigfoot.sounds.databinding.DashboardItemBinding;

/**
 * Binds dashboard_item tiles: the title, and a plain colour in the image, since the app has no
 * tile art.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {
    @Override
    public ViewDataBinding createBinding(LayoutInflater inflater, ViewGroup parent, final float imageAspectRatio) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(inflater, parent, false);
        // The tile width follows the grid's column count, so the image height is set each time
        // the width changes.
        binding.itemImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Example: a 300 px wide image with ratio 3.0 gets a height of 100.
                final int height = Math.round((right - left) / imageAspectRatio);
                // Without this check, every requestLayout would trigger this listener again and
                // post another one, looping forever.
                if (view.getLayoutParams().height != height) {
                    // A layout asked for inside the grid's own layout pass is dropped, so it is
                    // asked for once this pass is over.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.getLayoutParams().height = height;
                            view.requestLayout();
                        }
                    });
                }
            }
        });
        return binding;
    }

    @Override
    public void bind(ViewDataBinding binding, String title) {
        DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
        itemBinding.itemTitle.setText(title);
        // A new drawable is made on every bind, so recycled tiles never share one.
        itemBinding.itemImage.setImageDrawable(new ColorDrawable(
                ContextCompat.getColor(binding.getRoot().getContext(), R.color.dashboard_item_image)));
    }
}
