/*
 * Binds the offline_layout layout: a RelativeLayout root with a ListView, a LinearLayout, a
 * TextView and a TvView found by ID. inflate creates the layout and gives the root to bind. bind
 * checks the four IDs in field order and throws NullPointerException naming the first absent one.
 * Every field is final and set once, so a binding stays tied to the views it was built from.
 */
package com.dalrotra.mtssistb.databinding;

import android.media.tv.TvView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotra.mtssistb.R;

public final class OfflineLayoutBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which returns it typed as a RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ListView chListView;

    @NonNull
    public final LinearLayout chView;

    @NonNull
    public final TextView offNaslovText;

    @NonNull
    public final TvView offTvView;

    private OfflineLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ListView chListView,
            @NonNull LinearLayout chView, @NonNull TextView offNaslovText,
            @NonNull TvView offTvView) {
        this.rootView = rootView;
        this.chListView = chListView;
        this.chView = chView;
        this.offNaslovText = offNaslovText;
        this.offTvView = offTvView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OfflineLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OfflineLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False keeps the return value as the layout root for bind. A non-null parent only
        // supplies LayoutParams until the optional addView.
        View root = inflater.inflate(R.layout.offline_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OfflineLayoutBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block; id then holds the missing view's ID.
        int id;
        missingId: {
            // If chView and offTvView are both missing, the break leaves id at R.id.chView, the
            // earlier check.
            id = R.id.chListView;
            ListView chListView = ViewBindings.findChildViewById(rootView, id);
            if (chListView == null) {
                break missingId;
            }

            id = R.id.chView;
            LinearLayout chView = ViewBindings.findChildViewById(rootView, id);
            if (chView == null) {
                break missingId;
            }

            id = R.id.offNaslovText;
            TextView offNaslovText = ViewBindings.findChildViewById(rootView, id);
            if (offNaslovText == null) {
                break missingId;
            }

            id = R.id.offTvView;
            TvView offTvView = ViewBindings.findChildViewById(rootView, id);
            if (offTvView == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed. The RelativeLayout cast throws
            // ClassCastException for a root of another type.
            return new OfflineLayoutBinding((RelativeLayout) rootView, chListView, chView,
                    offNaslovText, offTvView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
