/*
 * Binds the activity_player layout, whose root must be a LinearLayout, to its one looked-up child:
 * an ExoPlayer PlayerView with the ID exo_player_view. inflate builds the layout and hands the
 * root to bind, which throws NullPointerException naming that ID if the view is absent.
 */
package com.dalrotra.mtssistb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.dalrotra.mtssistb.R;

public final class ActivityPlayerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final PlayerView exoPlayerView;

    private ActivityPlayerBinding(@NonNull LinearLayout rootView,
            @NonNull PlayerView exoPlayerView) {
        this.rootView = rootView;
        this.exoPlayerView = exoPlayerView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the returned view is the layout root. parent, if given,
        // only supplies its LayoutParams until the addView below.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPlayerBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block; id then holds the missing view's ID.
        int id;
        missingId: {
            id = R.id.exo_player_view;
            PlayerView exoPlayerView = ViewBindings.findChildViewById(rootView, id);
            if (exoPlayerView == null) {
                break missingId;
            }

            // The LinearLayout cast throws ClassCastException when bind gets a root of another
            // type, even after the player view was found.
            return new ActivityPlayerBinding((LinearLayout) rootView, exoPlayerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
