/*
 * Binds the ca_layout layout: a FrameLayout root holding two LinearLayouts, two TextViews, a
 * ListView and a TvView, which bind finds by ID. inflate creates the layout and passes the root to
 * bind. bind checks each ID in turn and throws NullPointerException naming the first one it cannot
 * find. The root also fills mainBrowseFragment, so that field and getRoot refer to one view.
 */
package com.dalrotra.mtssistb.databinding;

import android.media.tv.TvView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotra.mtssistb.R;

public final class CaLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout caMenu;

    @NonNull
    public final LinearLayout caMenuDisplay;

    @NonNull
    public final TextView caMenuItemName;

    @NonNull
    public final TextView caMenuItemValue;

    @NonNull
    public final ListView caMenuList;

    /**
     * The same object as rootView; bind takes it from the root, not from a lookup.
     */
    @NonNull
    public final FrameLayout mainBrowseFragment;

    @NonNull
    public final TvView maliTvView;

    private CaLayoutBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout caMenu,
            @NonNull LinearLayout caMenuDisplay, @NonNull TextView caMenuItemName,
            @NonNull TextView caMenuItemValue, @NonNull ListView caMenuList,
            @NonNull FrameLayout mainBrowseFragment, @NonNull TvView maliTvView) {
        this.rootView = rootView;
        this.caMenu = caMenu;
        this.caMenuDisplay = caMenuDisplay;
        this.caMenuItemName = caMenuItemName;
        this.caMenuItemValue = caMenuItemValue;
        this.caMenuList = caMenuList;
        this.mainBrowseFragment = mainBrowseFragment;
        this.maliTvView = maliTvView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CaLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null, since addView is called on it. If it is
     * false, parent may be null and only affects the root's LayoutParams.
     */
    @NonNull
    public static CaLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the return value as the layout root rather than parent, which bind
        // requires.
        View root = inflater.inflate(R.layout.ca_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Since bind runs after addView, a root already added to parent stays there if bind
        // throws.
        return bind(root);
    }

    @NonNull
    public static CaLayoutBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block; id then holds the missing view's ID.
        int id;
        missingId: {
            // Checks run top to bottom. If caMenuItemName and maliTvView are both missing, the
            // exception names caMenuItemName.
            id = R.id.caMenu;
            LinearLayout caMenu = ViewBindings.findChildViewById(rootView, id);
            if (caMenu == null) {
                break missingId;
            }

            id = R.id.caMenuDisplay;
            LinearLayout caMenuDisplay = ViewBindings.findChildViewById(rootView, id);
            if (caMenuDisplay == null) {
                break missingId;
            }

            id = R.id.caMenuItemName;
            TextView caMenuItemName = ViewBindings.findChildViewById(rootView, id);
            if (caMenuItemName == null) {
                break missingId;
            }

            id = R.id.caMenuItemValue;
            TextView caMenuItemValue = ViewBindings.findChildViewById(rootView, id);
            if (caMenuItemValue == null) {
                break missingId;
            }

            id = R.id.caMenuList;
            ListView caMenuList = ViewBindings.findChildViewById(rootView, id);
            if (caMenuList == null) {
                break missingId;
            }

            // No null check is needed, because rootView itself is used. If the root is not a
            // FrameLayout, the cast throws ClassCastException before maliTvView is looked up.
            FrameLayout mainBrowseFragment = (FrameLayout) rootView;

            id = R.id.maliTvView;
            TvView maliTvView = ViewBindings.findChildViewById(rootView, id);
            if (maliTvView == null) {
                break missingId;
            }

            // Reached only when all six lookups succeed. rootView and mainBrowseFragment are
            // passed as the same object.
            return new CaLayoutBinding((FrameLayout) rootView, caMenu, caMenuDisplay, caMenuItemName,
                    caMenuItemValue, caMenuList, mainBrowseFragment, maliTvView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
