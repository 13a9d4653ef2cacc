/*
 * Inflates the dashboard item layout and holds direct references to its root, image and title
 * views, found once by id in the constructor so callers need no further lookups.
 */
package com.miletia.bigfoot.sounds.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletia.bigfoot.sounds.R;

/**
 * The binding of res/layout/dashboard_item.xml, written out as the data-binding compiler would
 * generate it.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final View itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        // findViewById returns null for an id the inflated view does not contain, so these fields
        // can be null.
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true, inflate returns the parent root itself, so the views are then
        // looked up inside that parent.
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
    }
}
