/*
 * Holds typed references to the views of the activity_main layout that bind looks up, so callers
 * need no lookups of their own. The inflate overloads create the layout and pass its root to bind,
 * and bind can also wrap a root that was inflated elsewhere. bind looks up the IDs one after
 * another and builds an instance only when every lookup succeeds. Otherwise it throws a
 * NullPointerException naming the first ID it could not find. Every field is final and is set once
 * by the private constructor, so a binding stays tied to the views it was built from.
 */
package com.dalrotra.mtssistb.databinding;

import android.media.tv.TvView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.dalrotra.mtssistb.R;
import com.dalrotra.mtssistb.ScrollTextView;
import com.trncic.library.DottedProgressBar;

/**
 * Implementing ViewBinding lets code that handles any binding reach the root through getRoot; the
 * public fields are the only other way in.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The view passed to bind, cast to FrameLayout. It is the same object as mainBrowseFragment,
     * so the two fields refer to one view.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button authRetryBtn;

    @NonNull
    public final RelativeLayout authView;

    @NonNull
    public final RelativeLayout bigCasMsg;

    @NonNull
    public final TextView bigCasTextView;

    @NonNull
    public final TextView casCardLabel;

    @NonNull
    public final TextView casCardValue;

    @NonNull
    public final TextView casIrdLabel;

    @NonNull
    public final TextView casIrdValue;

    @NonNull
    public final Button closeMsgBtn;

    @NonNull
    public final DottedProgressBar dotProgress;

    @NonNull
    public final ImageView imgLoad;

    @NonNull
    public final TextView infoLabel;

    @NonNull
    public final TextView macLabel;

    @NonNull
    public final TextView macValue;

    /**
     * Not a child view: bind assigns the root itself here, so this field and getRoot return the
     * same FrameLayout.
     */
    @NonNull
    public final FrameLayout mainBrowseFragment;

    @NonNull
    public final TextView modelLabel;

    @NonNull
    public final TextView modelValue;

    /**
     * Three playback surfaces share this layout: an ExoPlayer StyledPlayerView, an
     * android.media.tv TvView and a WebView. bind requires all three, so removing any of them from
     * the layout makes bind throw.
     */
    @NonNull
    public final StyledPlayerView myExoView;

    @NonNull
    public final TvView myTvView;

    @NonNull
    public final WebView myWebWiew;

    @NonNull
    public final TextView netLabel;

    @NonNull
    public final RelativeLayout pRel;

    @NonNull
    public final RelativeLayout relLoad;

    @NonNull
    public final RelativeLayout relView;

    @NonNull
    public final Button retryBtn;

    @NonNull
    public final TextView serialLabel;

    @NonNull
    public final TextView serialValue;

    /**
     * Looked up by R.id.sms_text. The field name is the camel-case form of that ID, while the
     * other fields match their IDs exactly.
     */
    @NonNull
    public final ScrollTextView smsText;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null; the constructor itself does no checking.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button authRetryBtn,
            @NonNull RelativeLayout authView, @NonNull RelativeLayout bigCasMsg,
            @NonNull TextView bigCasTextView, @NonNull TextView casCardLabel,
            @NonNull TextView casCardValue, @NonNull TextView casIrdLabel,
            @NonNull TextView casIrdValue, @NonNull Button closeMsgBtn,
            @NonNull DottedProgressBar dotProgress, @NonNull ImageView imgLoad,
            @NonNull TextView infoLabel, @NonNull TextView macLabel, @NonNull TextView macValue,
            @NonNull FrameLayout mainBrowseFragment, @NonNull TextView modelLabel,
            @NonNull TextView modelValue, @NonNull StyledPlayerView myExoView,
            @NonNull TvView myTvView, @NonNull WebView myWebWiew, @NonNull TextView netLabel,
            @NonNull RelativeLayout pRel, @NonNull RelativeLayout relLoad,
            @NonNull RelativeLayout relView, @NonNull Button retryBtn,
            @NonNull TextView serialLabel, @NonNull TextView serialValue,
            @NonNull ScrollTextView smsText) {
        this.rootView = rootView;
        this.authRetryBtn = authRetryBtn;
        this.authView = authView;
        this.bigCasMsg = bigCasMsg;
        this.bigCasTextView = bigCasTextView;
        this.casCardLabel = casCardLabel;
        this.casCardValue = casCardValue;
        this.casIrdLabel = casIrdLabel;
        this.casIrdValue = casIrdValue;
        this.closeMsgBtn = closeMsgBtn;
        this.dotProgress = dotProgress;
        this.imgLoad = imgLoad;
        this.infoLabel = infoLabel;
        this.macLabel = macLabel;
        this.macValue = macValue;
        this.mainBrowseFragment = mainBrowseFragment;
        this.modelLabel = modelLabel;
        this.modelValue = modelValue;
        this.myExoView = myExoView;
        this.myTvView = myTvView;
        this.myWebWiew = myWebWiew;
        this.netLabel = netLabel;
        this.pRel = pRel;
        this.relLoad = relLoad;
        this.relView = relView;
        this.retryBtn = retryBtn;
        this.serialLabel = serialLabel;
        this.serialValue = serialValue;
        this.smsText = smsText;
    }

    /**
     * Declares FrameLayout instead of View as the return type, so callers can use FrameLayout
     * methods on the root without a cast.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes get no container to produce
     * LayoutParams from. Use the three-argument form when the root goes into a known ViewGroup.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null, because addView is called on it. If it
     * is false, parent may be null.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False is passed even when attaching. With false, inflate returns the layout's own root,
        // which bind needs, and parent serves only to build that root's LayoutParams. With true,
        // inflate would return parent instead.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // addView with no params uses the LayoutParams that inflate already set on the root
            // from parent.
            parent.addView(root);
        }
        // bind runs after addView, so if a missing ID makes bind throw, the root has already been
        // added to parent and stays there.
        return bind(root);
    }

    /**
     * Works on any root whose subtree holds these IDs. The root must be a FrameLayout: once the
     * lookups reach mainBrowseFragment, the cast there throws ClassCastException for any other
     * type.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // A missing view breaks out of the block; id then holds the missing view's ID.
        int id;
        missingId: {
            // Lookup order decides which ID the error names. If casCardLabel and macValue are both
            // missing, id holds R.id.casCardLabel at the break, because that check comes first.
            id = R.id.authRetryBtn;
            // findChildViewById returns null when no view under rootView has this ID. The result
            // takes the Button type by generic inference, so a view of another class under this ID
            // throws ClassCastException here instead of breaking out.
            Button authRetryBtn = ViewBindings.findChildViewById(rootView, id);
            if (authRetryBtn == null) {
                break missingId;
            }

            id = R.id.authView;
            RelativeLayout authView = ViewBindings.findChildViewById(rootView, id);
            if (authView == null) {
                break missingId;
            }

            id = R.id.bigCasMsg;
            RelativeLayout bigCasMsg = ViewBindings.findChildViewById(rootView, id);
            if (bigCasMsg == null) {
                break missingId;
            }

            id = R.id.bigCasTextView;
            TextView bigCasTextView = ViewBindings.findChildViewById(rootView, id);
            if (bigCasTextView == null) {
                break missingId;
            }

            id = R.id.casCardLabel;
            TextView casCardLabel = ViewBindings.findChildViewById(rootView, id);
            if (casCardLabel == null) {
                break missingId;
            }

            id = R.id.casCardValue;
            TextView casCardValue = ViewBindings.findChildViewById(rootView, id);
            if (casCardValue == null) {
                break missingId;
            }

            id = R.id.casIrdLabel;
            TextView casIrdLabel = ViewBindings.findChildViewById(rootView, id);
            if (casIrdLabel == null) {
                break missingId;
            }

            id = R.id.casIrdValue;
            TextView casIrdValue = ViewBindings.findChildViewById(rootView, id);
            if (casIrdValue == null) {
                break missingId;
            }

            id = R.id.closeMsgBtn;
            Button closeMsgBtn = ViewBindings.findChildViewById(rootView, id);
            if (closeMsgBtn == null) {
                break missingId;
            }

            id = R.id.dotProgress;
            DottedProgressBar dotProgress = ViewBindings.findChildViewById(rootView, id);
            if (dotProgress == null) {
                break missingId;
            }

            id = R.id.imgLoad;
            ImageView imgLoad = ViewBindings.findChildViewById(rootView, id);
            if (imgLoad == null) {
                break missingId;
            }

            id = R.id.infoLabel;
            TextView infoLabel = ViewBindings.findChildViewById(rootView, id);
            if (infoLabel == null) {
                break missingId;
            }

            id = R.id.macLabel;
            TextView macLabel = ViewBindings.findChildViewById(rootView, id);
            if (macLabel == null) {
                break missingId;
            }

            id = R.id.macValue;
            TextView macValue = ViewBindings.findChildViewById(rootView, id);
            if (macValue == null) {
                break missingId;
            }

            // No lookup and no null check: the root itself serves as mainBrowseFragment, so this
            // step cannot cause the break.
            FrameLayout mainBrowseFragment = (FrameLayout) rootView;

            id = R.id.modelLabel;
            TextView modelLabel = ViewBindings.findChildViewById(rootView, id);
            if (modelLabel == null) {
                break missingId;
            }

            id = R.id.modelValue;
            TextView modelValue = ViewBindings.findChildViewById(rootView, id);
            if (modelValue == null) {
                break missingId;
            }

            id = R.id.myExoView;
            StyledPlayerView myExoView = ViewBindings.findChildViewById(rootView, id);
            if (myExoView == null) {
                break missingId;
            }

            id = R.id.myTvView;
            TvView myTvView = ViewBindings.findChildViewById(rootView, id);
            if (myTvView == null) {
                break missingId;
            }

            id = R.id.myWebWiew;
            WebView myWebWiew = ViewBindings.findChildViewById(rootView, id);
            if (myWebWiew == null) {
                break missingId;
            }

            id = R.id.netLabel;
            TextView netLabel = ViewBindings.findChildViewById(rootView, id);
            if (netLabel == null) {
                break missingId;
            }

            id = R.id.pRel;
            RelativeLayout pRel = ViewBindings.findChildViewById(rootView, id);
            if (pRel == null) {
                break missingId;
            }

            id = R.id.relLoad;
            RelativeLayout relLoad = ViewBindings.findChildViewById(rootView, id);
            if (relLoad == null) {
                break missingId;
            }

            id = R.id.relView;
            RelativeLayout relView = ViewBindings.findChildViewById(rootView, id);
            if (relView == null) {
                break missingId;
            }

            id = R.id.retryBtn;
            Button retryBtn = ViewBindings.findChildViewById(rootView, id);
            if (retryBtn == null) {
                break missingId;
            }

            id = R.id.serialLabel;
            TextView serialLabel = ViewBindings.findChildViewById(rootView, id);
            if (serialLabel == null) {
                break missingId;
            }

            id = R.id.serialValue;
            TextView serialValue = ViewBindings.findChildViewById(rootView, id);
            if (serialValue == null) {
                break missingId;
            }

            // The ID here is sms_text, so a missing view is reported under id/sms_text, not
            // smsText.
            id = R.id.sms_text;
            ScrollTextView smsText = ViewBindings.findChildViewById(rootView, id);
            if (smsText == null) {
                break missingId;
            }

            // Reached only when all 27 lookups returned non-null. rootView is cast again for the
            // root field, which gives the same object as mainBrowseFragment.
            return new ActivityMainBinding((FrameLayout) rootView, authRetryBtn, authView,
                    bigCasMsg, bigCasTextView, casCardLabel, casCardValue, casIrdLabel, casIrdValue,
                    closeMsgBtn, dotProgress, imgLoad, infoLabel, macLabel, macValue,
                    mainBrowseFragment, modelLabel, modelValue, myExoView, myTvView, myWebWiew,
                    netLabel, pRel, relLoad, relView, retryBtn, serialLabel, serialValue, smsText);
        }
        // getResourceName gives the package:type/entry form, so a missing retry button is reported
        // as "Missing required view with ID: com.dalrotra.mtssistb:id/retryBtn". If id has no name,
        // it throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is unchecked, so inflate and bind declare nothing. A caller that wants to
        // recover must catch NullPointerException, or Resources.NotFoundException from the name
        // lookup.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
