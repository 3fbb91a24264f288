/*
 * Binds the ota_update layout: a LinearLayout root with a Button, a ProgressBar and two TextViews
 * found by ID. inflate creates the layout and passes its root to bind. bind looks up otaBtn,
 * otaProgressBar, otaTextProgress and otaTitle in that order and throws NullPointerException
 * naming the first one it cannot find.
 */
package com.dalrotra.mtssistb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalrotra.mtssistb.R;

public final class OtaUpdateBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button otaBtn;

    @NonNull
    public final ProgressBar otaProgressBar;

    @NonNull
    public final TextView otaTextProgress;

    @NonNull
    public final TextView otaTitle;

    private OtaUpdateBinding(@NonNull LinearLayout rootView, @NonNull Button otaBtn,
            @NonNull ProgressBar otaProgressBar, @NonNull TextView otaTextProgress,
            @NonNull TextView otaTitle) {
        this.rootView = rootView;
        this.otaBtn = otaBtn;
        this.otaProgressBar = otaProgressBar;
        this.otaTextProgress = otaTextProgress;
        this.otaTitle = otaTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OtaUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null, since addView is called on it.
     */
    @NonNull
    public static OtaUpdateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False makes inflate return the layout root, which bind needs. The root joins parent only
        // through the addView below.
        View root = inflater.inflate(R.layout.ota_update, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // If bind throws, a root already added to parent stays there.
        return bind(root);
    }

    @NonNull
    public static OtaUpdateBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block; id then holds the missing view's ID.
        int id;
        missingId: {
            // Order matters for errors: with otaBtn present and both TextViews missing, the
            // message names otaTextProgress.
            id = R.id.otaBtn;
            Button otaBtn = ViewBindings.findChildViewById(rootView, id);
            if (otaBtn == null) {
                break missingId;
            }

            id = R.id.otaProgressBar;
            ProgressBar otaProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (otaProgressBar == null) {
                break missingId;
            }

            id = R.id.otaTextProgress;
            TextView otaTextProgress = ViewBindings.findChildViewById(rootView, id);
            if (otaTextProgress == null) {
                break missingId;
            }

            id = R.id.otaTitle;
            TextView otaTitle = ViewBindings.findChildViewById(rootView, id);
            if (otaTitle == null) {
                break missingId;
            }

            // The LinearLayout cast throws ClassCastException if bind gets a root of another type.
            return new OtaUpdateBinding((LinearLayout) rootView, otaBtn, otaProgressBar,
                    otaTextProgress, otaTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
