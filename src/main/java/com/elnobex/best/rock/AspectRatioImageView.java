package com.elnobex.best.rock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extension of ImageView that allows the width and/or height to be set as
 * a ratio of an ancestor view.  If the ancestor view is not already measured,
 * only that part of the calculation will be skipped.  Also, if layout
 * params exist then they will be used for the measurement calculations.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the aspectMatch attribute sets matchWidth and bit 2 sets matchHeight. A
     * value of 3 sets both, and 0 leaves the view measured like a plain ImageView.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioImageView,
                defStyle,
                0);

        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
     
        // NO_ID means no reference ancestor, and the ancestor walk in onMeasure is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
 
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // These sizes exclude padding, so the drawable is scaled into the content area. Padding is
        // added back before super.onMeasure.
        double newWidthSize = 0;
        double newHeightSize = 0;
 
        View p;
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        newWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        newHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // The ancestor is consulted only when an id is set and at least one ratio differs from
        // 1.0. With both ratios at 1.0 the spec sizes are used unchanged.
        if ((referenceViewId != View.NO_ID) &&
            ((widthRatio != 1.0f) || (heightRatio != 1.0f))) {
            // Walks upward and stops at the nearest ancestor with the id. Ancestors further up are
            // never consulted, and the walk ends at the root, whose parent is not a View.
            for (p = (View) getParent(); p != null;
                    p = (p.getParent() instanceof View) ? (View) p.getParent() : null) {
                if (p.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative,
                        // so the measured size is used, and that is 0 if the ancestor is not yet
                        // measured. The result is then not positive and that limit is skipped.
                        int w = (lp.width > 0) ? lp.width : p.getMeasuredWidth();
                        int h = (lp.height > 0) ?
                            lp.height : p.getMeasuredHeight();

                        // Example: ancestor width 400, widthRatio 0.5 and padding 16 give an
                        // available content width of 184.
                        double availableWidth = (w * widthRatio) - paddingX;
                        double availableHeight = (h * heightRatio) - paddingY;
                        // Only shrink to the space the reference view allows
                        if ((availableWidth > 0) && (newWidthSize > availableWidth)) {
                            newWidthSize = availableWidth;
                        }

                        if ((availableHeight > 0) && (newHeightSize > availableHeight)) {
                            newHeightSize = availableHeight;
                        }
                    }
                    break;
                }
            }
        }
 
        Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 (a ColorDrawable, for example).
                // Those fall back to normal measurement.
                if ((dWidth > 0) && (dHeight > 0)) {
                    double widthScale = newWidthSize / dWidth;
                    // The size can go negative when padding exceeds the spec size, for example a
                    // spec size of 0. abs keeps the scale positive.
                    widthScale = Math.abs(widthScale);
                    double heightScale = newHeightSize  / dHeight;
                    heightScale = Math.abs(heightScale);
                    // The smaller scale keeps the aspect ratio and fits both limits. Example: a
                    // 200x100 drawable in 300x300 gives scales 1.5 and 3, so the content is
                    // 300x150. Adding 0.5 before the cast rounds to the nearest pixel.
                    double scale = Math.min(widthScale, heightScale);
                    int width = (int) (dWidth * scale + 0.5);
                    width += paddingX;
                    int height = (int) (dHeight * scale + 0.5);
                    height += paddingY;

                    // EXACTLY in both dimensions keeps ImageView from re-deriving either size.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));
                } else {
                   super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
                }
            } else if (matchWidth) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                if (dWidth > 0) {
                    // Height follows width and the width spec passes through unchanged. Example:
                    // width 300 with a 200x100 drawable gives height 150.
                    double scaledHeight = newWidthSize * dHeight / dWidth;
                    int height = (int) (0.5 + scaledHeight);
                    height += paddingY;
                    super.onMeasure(widthMeasureSpec, 
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                   super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
                }
            } else if (matchHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                if (dHeight > 0) {
                    // Width follows height. Example: height 150 with a 200x100 drawable gives
                    // width 300.
                    double scaledWidth = newHeightSize * dWidth / dHeight;
                    int width = (int) (0.5 + scaledWidth);
                    width += paddingX;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                   super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
