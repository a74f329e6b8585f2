/*
 * Checks RoundScreenUtil's padding and margins. A square screen leaves the view's padding at 0. On
 * a round screen the values are worked out from the screen width in pixels or from dp values. The
 * qualifiers set partway through stay in force for the rest of the test.
 */
package com.sytezo.frameworks.utilities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundScreenUtilTest {

    @Test
    public void insetsAndMarginsOnRoundScreens() {
        Application context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        // a square screen keeps its padding
        RoundScreenUtil.Companion.adjustInset(context, view, 0.2f, 0.1f);
        assertEquals(0, view.getPaddingTop());

        // 400 dp at density 1.5: 600 px wide
        RuntimeEnvironment.setQualifiers("w400dp-h400dp-round-hdpi");
        RoundScreenUtil.Companion.adjustInset(context, view, 0.2f, 0.1f);
        // 0.1 × 600 = 60 px on the left, top and right.
        assertEquals(60, view.getPaddingLeft());
        assertEquals(60, view.getPaddingTop());
        assertEquals(60, view.getPaddingRight());
        // 0.2 × 600 = 120 px at the bottom.
        assertEquals(120, view.getPaddingBottom());
        RoundScreenUtil.Companion.adjustInset(context, view, 0.2f, 0.1f, 0.3f);
        assertEquals(60, view.getPaddingTop());
        // With a third fraction, the bottom becomes 0.3 × 600 = 180 while the top stays 60.
        assertEquals(180, view.getPaddingBottom());

        FrameLayout group = new FrameLayout(context);
        group.setLayoutParams(new ViewGroup.MarginLayoutParams(0, 0));
        RoundScreenUtil.Companion.boxConstrainLeftRightMargins(context, group, 10.5f, 20f, 0.05f);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) group.getLayoutParams();
        // 10.5 dp is 15.75 px, cut to 15
        assertEquals(15, margins.topMargin);
        // 20 dp × 1.5 = 30 px at the bottom, and each side is 0.05 × 600 = 30 px.
        assertEquals(30, margins.bottomMargin);
        assertEquals(30, margins.leftMargin);
        assertEquals(30, margins.rightMargin);
    }
}
