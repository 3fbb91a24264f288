/*
 * Binds the ca_menu_item layout, a LinearLayout root with one TextView looked up by the ID
 * lstTextView. inflate creates the layout and passes it to bind. bind can also wrap an existing
 * root, and it throws NullPointerException naming lstTextView if that view is absent.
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

public final class CaMenuItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView lstTextView;

    private CaMenuItemBinding(@NonNull LinearLayout rootView, @NonNull TextView lstTextView) {
        this.rootView = rootView;
        this.lstTextView = lstTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CaMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CaMenuItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent, if non-null, only supplies LayoutParams here; the root is added to it below only
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.ca_menu_item, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CaMenuItemBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block; id then holds the missing view's ID.
        int id;
        missingId: {
            id = R.id.lstTextView;
            TextView lstTextView = ViewBindings.findChildViewById(rootView, id);
            if (lstTextView == null) {
                break missingId;
            }

            // The LinearLayout cast throws ClassCastException if bind gets a root of another type.
            return new CaMenuItemBinding((LinearLayout) rootView, lstTextView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
