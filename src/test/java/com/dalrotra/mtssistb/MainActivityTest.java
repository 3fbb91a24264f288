/*
 * Checks that MainActivity shows its loading view and keeps the web view hidden right after
 * onCreate, then waits for start-up to finish.
 */
package com.dalrotra.mtssistb;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoadingView() throws Exception {
        Host host = new Host().install();
        // Only create() is run, so the check sees the layout as onCreate leaves it, before later
        // lifecycle steps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, activity.binding.relLoad.getVisibility());
        assertEquals(View.GONE, activity.myWebView.getVisibility());
        // the init ends here, not in a later test's main looper
        TestSupport.waitFor(() -> activity.binding.relLoad.getVisibility() == View.GONE);
        host.shutdown();
    }
}
