/*
 * Robolectric tests of how AspectRatioImageView measures itself. Before each test a test layout is
 * inflated. Each test takes one of its views by id and may give it a ShapeDrawable of a set
 * intrinsic size. It then measures the view with size specs and checks the width or height that
 * the view's aspect setting should produce from the drawable's ratio.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Root of the inflated test layout, under which the views are looked up by id.
     */
    private View layout;

    @Before
    public void inflate() {
        Context context = RuntimeEnvironment.getApplication();
        // With attachToRoot true, inflate returns the new FrameLayout, and the inflated views get
        // layout params from a real parent.
        layout = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_test, new FrameLayout(context), true);
    }

    /**
     * A positive width gives the view a drawable of that intrinsic size; a width of 0 leaves
     * whatever drawable the layout gives it.
     */
    private AspectRatioImageView view(int id, int drawableWidth, int drawableHeight) {
        AspectRatioImageView view = layout.findViewById(id);
        if (drawableWidth > 0) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(drawableWidth);
            drawable.setIntrinsicHeight(drawableHeight);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    /**
     * Both specs are AT_MOST, so the given sizes are caps that the view may measure below.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void widthAspectSetsHeightFromWidth() {
        AspectRatioImageView view = view(R.id.width_aspect, 200, 100);
        measure(view, 300, 300);
        // The drawable is 200x100, a 2:1 ratio, so a width of 300 gives a height of 300 * 100 /
        // 200 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightAspectSetsWidthFromHeight() {
        AspectRatioImageView view = view(R.id.height_aspect, 200, 100);
        measure(view, 400, 150);
        // A height of 150 at 2:1 gives a width of 300, which fits under the 400 cap.
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void bothAspectsFitTheSmallerScale() {
        AspectRatioImageView view = view(R.id.both_aspects, 200, 100);
        // Scaling 200x100 to the 400 width is a factor of 2, and to the 300 height a factor of 3;
        // the smaller factor, 2, gives 400x200.
        measure(view, 400, 300);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
        // A wrap_content height in a vertical scroll comes unspecified with size 0: the width decides.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The exact width of 300 at 2:1 gives 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ratioParentCapsTheAvailableWidth() {
        AspectRatioImageView view = view(R.id.capped, 200, 100);
        // Both caps are the same as in the previous test, so only the ancestor's limit explains
        // the smaller result.
        measure(view, 400, 300);
        // Half of the 400px ancestor is 200px, so the height is 100 rather than 200.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void noDrawableKeepsTheSpecSize() {
        AspectRatioImageView view = view(R.id.width_aspect, 0, 0);
        // With no drawable there is no ratio to apply, so the exact height of 40 stands.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(40, view.getMeasuredHeight());
    }
}
