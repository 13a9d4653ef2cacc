/*
 * Stand-in for the data-binding runtime's ViewDataBinding (its AAR is not served by a registry
 * reached here): only the members that the app's bindings call.
 */
package android.databinding;

import android.view.View;

/**
 * Holds only the root view; the library class also runs bindings.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
