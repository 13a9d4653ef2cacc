/*
 * Configures the root dashboard screen. The base DashboardActivity asks these overrides for
 * layout, decoration, analytics and navigation settings, and this class answers with fixed values
 * plus the item-binding helpers. A tap on a grid item arrives through the holder-based
 * onItemClick, which forwards the adapter position, item id and binding to the position-based
 * overload. That overload looks up the destination class and title in two parallel string arrays
 * and sets transition names when transitions are on. It then launches the target and resets the
 * shared NavigationState fields.
 */
package com.miletia.bigfoot.sounds;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miletia.bigfoot.sounds.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, OnItemClickListener {
    private boolean sharedElementsEnabled = true, initialized = true;

    /**
     * Because this constant is true, isParentReachable short-circuits to false and never consults
     * the checker.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so the first call to getItemBindingUtils creates it and every later instance of this
     * screen reuses it.
     */
    private static DashboardItemBindingUtils itemBindingUtils;
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears the activities above this dashboard if it is already in the
     * task, instead of stacking another copy on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Visits children before emptying each ViewGroup, and clears each background drawable's
     * callback so the drawables stop pointing back at the views.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // Passes this activity both as the item binding provider and as the click listener.
        return new DashboardAdapter(this, this, "3:1");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    /**
     * Class.cast throws ClassCastException for a binding of any other type; it does not return
     * null.
     */
    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same array that onItemClick indexes to pick the destination screen.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Lazy creation: the first call builds the helper and later calls return the same object.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    /**
     * Landscape allows one more span than portrait (5 against 4), and getLayoutMinSpans keeps the
     * floor at 4.
     */
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // isRootDashboard returns the constant true, so the negation is false, && stops there, and
        // the result is always false.
        return !isRootDashboard() && parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * Positions outside the classes array, such as RecyclerView.NO_POSITION, are ignored. The titles array is indexed at the
     * same position, so it must be at least as long as the classes array, or this throws.
     */
    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        if (position < 0 || position >= classes.length) {
            return;
        }

        String className = classes[position];
        String title = titles[position];

        // When transitions are off, no transition names are set, but the launch below still runs.
        if (transitionsEnabled) {
            // Resolves which app-bar layout the destination's theme uses; the two no-image layouts
            // mean the destination has no header image.
            int layoutId = ThemeUtils.resolveResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
            boolean activityImage = true;

            switch (layoutId) {
                case R.layout.collapsing_app_bar_no_image:
                case R.layout.standard_app_bar_no_image:
                    activityImage = false;
                    break;
            }

            // Direct cast, so a binding of another type throws ClassCastException here.
            DashboardItemBinding itemBinding = (DashboardItemBinding) binding;

            if (itemBinding.itemRoot != null) {
                // Adding the item id gives each tapped item its own transition name, such as
                // item_root_7 for id 7.
                ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
            }

            ImageView image = itemBinding.itemImage;
            if (image != null) {
                ViewCompat.setTransitionName(image, "item_image_" + id);
            }

            // findViewById returns null when a system bar background is not present, and the pair
            // then holds null.
            View statusBarBackground = findViewById(android.R.id.statusBarBackground);
            View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);

            List<Pair<View, String>> pairs = new ArrayList<>(8);
            if (image != null) {
                // A ColorDrawable placeholder, or a destination without an image, pairs the image
                // with the app bar; otherwise it pairs with the destination's activity image.
                pairs.add(Pair.create(image, (image.getDrawable() instanceof ColorDrawable || !activityImage) ? "app_bar_layout" : "activity_image"));
            }
            pairs.add(Pair.create(statusBarBackground, "android:status:background"));
            pairs.add(Pair.create(navigationBarBackground, "android:navigation:background"));
            pairs.add(Pair.create(toolbar, "toolbar"));
            pairs.toArray(new Pair[pairs.size()]);
        }

        // Runs on every in-range click, whether or not transition names were prepared.
        ActivityLauncher.launch(this, className, title);
        // Clears the shared pending flag and count after each launch from this dashboard.
        NavigationState.pending = false;

        NavigationState.count = 0;
    }

    @Override
    public void onItemClick(View view, DashboardViewHolder holder) {
        // Forwards the holder's current adapter position, item id and binding to the
        // position-based overload.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
