/*
 * Turns the provider's class-name list into grid tiles. The class names only set the count, and
 * titles come from the string array at the same index. The provider also supplies the binding
 * helper and handles clicks, so one object drives creation, binding and clicks.
 */
package com.miletia.bigfoot.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One tile per class name of the provider, titled from activity_000_titles at the same position,
 * as Dashboard_000.onItemClick reads it. Item ids are the positions.
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardViewHolder> {
    private final String[] classNames;
    private final String[] titles;
    private final ItemBindingUtils itemBindingUtils;
    private final OnItemClickListener onItemClickListener;
    private final float imageAspectRatio;

    /**
     * @param imageAspectRatio the tile image's width to height, as "3:1"
     */
    public <P extends ItemBindingProvider & OnItemClickListener> DashboardAdapter(Context context, P provider, String imageAspectRatio) {
        classNames = provider.getClassNamesArray(context);
        // Must hold at least as many titles as there are class names, or onBindViewHolder throws
        // ArrayIndexOutOfBoundsException.
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        itemBindingUtils = provider.getItemBindingUtils();
        onItemClickListener = provider;
        String[] ratio = imageAspectRatio.split(":");
        // Example: "3:1" gives 3.0f. A value without ":" makes ratio[1] throw
        // ArrayIndexOutOfBoundsException.
        this.imageAspectRatio = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
        // Positions serve as ids, which stay stable because the lists never change after
        // construction.
        setHasStableIds(true);
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DashboardViewHolder holder = new DashboardViewHolder(itemBindingUtils.createBinding(
                LayoutInflater.from(parent.getContext()), parent, imageAspectRatio));
        // Set once per holder when it is created; the holder is passed so the handler reads
        // whatever position it is bound to at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        itemBindingUtils.bind(holder.binding, titles[position]);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
