/*
 * Measures the main layout's header to check how its size follows its drawable's 2:1 ratio and a
 * height bound taken from a reference view found by id. The first test shows the bound needs two
 * passes: in the first the root has no measured size yet, and the second uses it. The second test
 * sets the header alone as a window's content, so the search for the reference view finds nothing.
 */
package com.elnobex.best.rock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void headerKeepsItsAspectRatioWithinTheReferenceView() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.main, parent, false);
        View header = root.findViewById(R.id.header);
        int width = MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY);
        // Both specs are exactly 800 px, so the root measures 800 high and 0.25 of that gives the
        // cap.
        int height = MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY);

        // The 200x100 drawable fills the width while the root is not yet measured.
        root.measure(width, height);
        assertEquals(800, header.getMeasuredWidth());
        assertEquals(400, header.getMeasuredHeight());

        // Then heightRatio 0.25 of the measured root limits the height to 200.
        root.measure(width, height);
        // The width follows the capped height at the drawable's ratio: 200 * 2 = 400.
        assertEquals(400, header.getMeasuredWidth());
        assertEquals(200, header.getMeasuredHeight());
    }

    @Test
    public void referenceViewAboveNoAncestorLeavesTheWindowSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View header = LayoutInflater.from(activity).inflate(R.layout.main, null).findViewById(R.id.header);
        ((ViewGroup) header.getParent()).removeView(header);
        // The walk for @id/root passes the window's root view.
        activity.setContentView(header);
        // Runs the pending layout so the header is measured inside the content view.
        shadowOf(Looper.getMainLooper()).idle();

        View content = activity.findViewById(android.R.id.content);
        assertEquals(content.getWidth(), header.getMeasuredWidth());
        // With no reference bound, the header takes the full content width and half of it as
        // height, which is the 2:1 drawable ratio.
        assertEquals(content.getWidth() / 2, header.getMeasuredHeight());
    }
}
