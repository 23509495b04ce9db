package com.sydetro.billyraycyrus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. The follow attribute picks which side
 * follows the other, and an optional ancestor, times a ratio, caps the space the image may use.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    private final int relativeToViewId;   // id of view from which height should be calculated
    private final double widthRatio;      // ratio of image width:relativeToView width
    private final double heightRatio;     // ratio of image height:relativeToView height

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Retrieve the attributes from the layout.
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The follow flags: bit 1 = height follows width, bit 2 = width follows height
        heightFollowsWidth = (a.getInt(R.styleable.AspectRatioImageView_follow, 0) & 1) == 1;
        widthFollowsHeight = (a.getInt(R.styleable.AspectRatioImageView_follow, 0) & 2) == 2;
        // View.NO_ID means no ancestor is set, and the ancestor search below is skipped.
        relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Set sane view width and height
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // If height and width should be relative to a different view, check it out
        if (relativeToViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent viewParent = getParent();
            // Walks up the parent views and stops at the first id match; if nothing matches,
            // viewWidth and viewHeight keep their spec-derived values.
            while (viewParent instanceof View) {
                View view = (View) viewParent;
                if (view.getId() == relativeToViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double targetWidth;
			            // A fixed layout width wins over the measured width, which may come from
			            // an earlier pass. Example: width 400, ratio 0.5, padding 20 gives
			            // 400*0.5-20 = 180.
			            targetWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double targetHeight;
                        if (layoutParams.height > 0)
                            targetHeight = layoutParams.height * heightRatio - paddingHeight;
                        else
                            targetHeight = view.getMeasuredHeight() * heightRatio - paddingHeight;
                        // The target only ever shrinks the space, never grows it, and a
                        // non-positive target is ignored.
                        if (targetWidth > 0 && viewWidth > targetWidth) //If target is larger make this only as wide as it can be
                            viewWidth = targetWidth;
                        if (targetHeight > 0 && viewHeight > targetHeight) //If target is larger make this only as tall as it can be
                            viewHeight = targetHeight;
                    }
                    break;
                }
                else {viewParent = view.getParent();}
            }
        }
        
        Drawable d = getDrawable();

        if (d != null) {
            // With both flags set the image fits inside the box and keeps its ratio. Example:
            // intrinsic 200x100 in a 300x300 box gives scales 1.5 and 3; min 1.5 gives 300x150
            // plus padding, rounded by +0.5.
            if (heightFollowsWidth && widthFollowsHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // abs keeps the scale non-negative when padding exceeds the spec size and
                    // viewWidth or viewHeight goes negative.
                    double widthScale = Math.abs(viewWidth / intrinsicWidth);
                    double heightScale = Math.abs(viewHeight / intrinsicHeight);
                    double scale = Math.min(widthScale, heightScale);
                    super.onMeasure(MeasureSpec.makeMeasureSpec ((int) ((intrinsicWidth * scale) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // We can't work out the aspect ratio so the super method will have to do
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFollowsWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height becomes exact.
                    // Example: viewWidth 300 with a 200x100 drawable gives 0.5+300*100/200, so 150
                    // plus padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + viewWidth * intrinsicHeight / intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // We can't work out the aspect ratio so the super method will have to do
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFollowsHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the case above: the height spec is kept and the width is derived
                    // from viewHeight.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + viewHeight * intrinsicWidth / intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // We can't work out the aspect ratio so the super method will have to do
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither heightFollowsWidth nor widthFollowsHeight so ImageView handles sizing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            //just call the super method
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }


}
