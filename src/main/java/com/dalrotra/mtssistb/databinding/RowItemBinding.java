/*
 * Binds the row_item layout: a LinearLayout root with two TextViews, chanName and dispNumber,
 * found by ID. inflate creates the layout and passes the root to bind. bind checks chanName before
 * dispNumber and throws NullPointerException naming the first missing ID.
 */
package com.dalrotra.mtssistb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotra.mtssistb.R;

public final class RowItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView chanName;

    @NonNull
    public final TextView dispNumber;

    private RowItemBinding(@NonNull LinearLayout rootView, @NonNull TextView chanName,
            @NonNull TextView dispNumber) {
        this.rootView = rootView;
        this.chanName = chanName;
        this.dispNumber = dispNumber;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False keeps the return value as the row's root. parent, when given, only supplies
        // LayoutParams unless attachToParent adds the root below.
        View root = inflater.inflate(R.layout.row_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowItemBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block; id then holds the missing view's ID.
        int id;
        missingId: {
            // If both TextViews are missing, id still holds R.id.chanName at the break, so the
            // error names chanName.
            id = R.id.chanName;
            TextView chanName = ViewBindings.findChildViewById(rootView, id);
            if (chanName == null) {
                break missingId;
            }

            id = R.id.dispNumber;
            TextView dispNumber = ViewBindings.findChildViewById(rootView, id);
            if (dispNumber == null) {
                break missingId;
            }

            // The LinearLayout cast throws ClassCastException if bind is given a root of another
            // type.
            return new RowItemBinding((LinearLayout) rootView, chanName, dispNumber);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
