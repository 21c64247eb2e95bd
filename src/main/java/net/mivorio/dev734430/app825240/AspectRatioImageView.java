/*
 * Sizes an ImageView from its drawable's proportions, using layout attributes read once in the
 * constructor. onMeasure takes the space offered minus padding and may shrink it to a fraction of
 * a chosen ancestor's size. It then either scales the drawable to fit both axes or derives one
 * axis from the other, and passes exact specs to ImageView.onMeasure. With no drawable, no aspect
 * flag, or no intrinsic size on the axis it needs, it measures like a plain ImageView.
 */
package net.mivorio.dev734430.app825240;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of aspectFlags; with only this bit set, the height follows the width offered.
     */
    private final boolean useWidthAspect;
    /**
     * Set from bit 2; with only this bit set, the width follows the height offered. A flags value
     * of 3 sets both, and the drawable is then fitted inside both axes.
     */
    private final boolean useHeightAspect;
    /**
     * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int ratioParentId;
    /**
     * Fraction of the ancestor's width allowed, 1.0 by default; the cap runs only when this or
     * heightRatio is not 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 keeps the width aspect, bit 2 keeps the height aspect
        int flags =
            styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0);
        useWidthAspect = (flags & 1) == 1;
        useHeightAspect = (flags & 2) == 2;
        ratioParentId =
            styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio =
            styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio =
            styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int wMeasSpec, int hMeasSpec) {

        final boolean wFixed = MeasureSpec.getMode(wMeasSpec) == MeasureSpec.EXACTLY;
        final boolean hFixed = MeasureSpec.getMode(hMeasSpec) == MeasureSpec.EXACTLY;
        double pW = MeasureSpec.getSize(wMeasSpec);
        double pH = MeasureSpec.getSize(hMeasSpec);

        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();
        final int wPadding = pl + getPaddingRight();
        final int hPadding = pt + getPaddingBottom();

        // From here pW and pH are the content size without padding; padding is added back whenever
        // new specs are built.
        pW -= wPadding;
        pH -= hPadding;

        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // If necessary size dependent on a ratio of the size of an ancestor view, find it
            View view = (View) this.getParent();
            // Walks up the parents and stops at the first one whose id matches; if none matches,
            // the offered size is kept.
            while (view != null) {
                if (view.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size, while match_parent and
                        // wrap_content are negative, so the measured width is used instead. For
                        // example, an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // padding gives mW 480.
                        int rW = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        double mW = (rW * widthRatio - wPadding);
                        int rH = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        double mH = (rH * heightRatio - hPadding);
                        // The cap can only shrink the space, and a result of zero or less is
                        // ignored: with mW 480, an offered 700 becomes 480, while an offered 300
                        // stays 300.
                        if (mW > 0 && pW > mW) pW = mW;
                        if (mH > 0 && pH > mH) pH = mH;
                    }
                    break;
                } else view = (View) view.getParent();
            }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            if (useWidthAspect && useHeightAspect) {
                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();
                if (iWidth > 0 && iHeight > 0) {
                    // Picks the smaller scale so the image fits both axes, e.g. 200x100 space and
                    // a 100x100 drawable give scale 1.0, so 100x100. An unspecified axis (such as
                    // wrap_content in a scrolling parent) sets no bound; with neither bound the
                    // drawable keeps its own size.
                    double wScale = MeasureSpec.getMode(wMeasSpec) == MeasureSpec.UNSPECIFIED
                        ? Double.MAX_VALUE : Math.abs(pW / iWidth);
                    double hScale = MeasureSpec.getMode(hMeasSpec) == MeasureSpec.UNSPECIFIED
                        ? Double.MAX_VALUE : Math.abs(pH / iHeight);
                    double pScale = Math.min(wScale, hScale);
                    if (pScale == Double.MAX_VALUE) pScale = 1.0;
                    // Adding 0.5 before the int cast rounds to the nearest pixel, so 99.6 becomes
                    // 100.
                    int w = (int)(pScale * iWidth + 0.5);
                    int h = (int)(pScale * iHeight + 0.5);

                    // Padding is added back and both specs are EXACTLY, so ImageView takes this
                    // size as final.
                    int measSpecW = MeasureSpec.makeMeasureSpec(w + wPadding, MeasureSpec.EXACTLY);
                    int measSpecH = MeasureSpec.makeMeasureSpec(h + hPadding, MeasureSpec.EXACTLY);

                    super.onMeasure(measSpecW, measSpecH);
                } else {
                    super.onMeasure(wMeasSpec, hMeasSpec);
                }
            } else if (useWidthAspect) {
                double iWidth = d.getIntrinsicWidth();
                if (iWidth > 0) {
                    // The height follows the drawable's ratio from the available width: 300 px of
                    // width and a 100x50 drawable give h 150. The width spec passes through
                    // unchanged.
                    int h = (int)(0.5 + pW * d.getIntrinsicHeight() / iWidth);
                    int measSpecH = MeasureSpec.makeMeasureSpec(h + hPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(wMeasSpec, measSpecH);
                } else super.onMeasure(wMeasSpec, hMeasSpec);
            } else if (useHeightAspect) {
                double iHeight = d.getIntrinsicHeight();
                if (iHeight > 0) {
                    // The width follows from the available height: 200 px of height and a 40x80
                    // drawable give w 100. The height spec is kept.
                    int w = (int)(0.5 + pH * d.getIntrinsicWidth() / iHeight);
                    int measSpecW = MeasureSpec.makeMeasureSpec(w + wPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(measSpecW, hMeasSpec);
                } else super.onMeasure(wMeasSpec, hMeasSpec);
            } else {
                super.onMeasure(wMeasSpec, hMeasSpec);
            }
        } else {
            // If we don't have a drawable, don't scale width/height
            super.onMeasure(wMeasSpec, hMeasSpec);
        }
    }
}
