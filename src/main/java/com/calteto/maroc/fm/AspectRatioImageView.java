package com.calteto.maroc.fm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep its drawable's aspect ratio. Width, height or both can drive
 * the size. The space can also be capped by a named ancestor's size, scaled by
 * widthRatio/heightRatio.
 */
public class AspectRatioImageView extends ImageView 
{
    private final double widthRatio;
    private final double heightRatio;
    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int parentId;
    
    
    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);
        // Attributes are read by their position in the styleable array: 0 flags, 1 heightRatio, 2
        // parentId, 3 widthRatio. These indices must follow the declared attribute order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        int aspectRatios = a.getInt(0, 0);
        // Bit 0x01 makes width drive the size and bit 0x02 makes height drive it. A value of 3
        // sets both; 0 leaves the default ImageView measuring.
        widthDriven = (aspectRatios & 0x01) == 0x01;
        heightDriven = (aspectRatios & 0x02) == 0x02;
        // -1 means no ancestor was named; onMeasure tests for it.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }
    
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // Content size without padding; padding is added back after scaling.
        double dWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double dHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // The ancestor lookup is skipped when both ratios are 1.0, so a parentId with default
        // ratios has no effect.
        if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // To compute the maximum width and height constraints for the AspectRatioImageView what we will do, if the user has 
            // specified the name of an ancestor view upon which either to base the width or base the height of this view, is, 
            // walk up the View hierarchy and determine if any of the ascendants views have an ID that matches the ID supplied 
            // for the parentId value, and if so, then we will use the width and/or height of that ancestor to set the maximum 
            // width and/or height constraints for the AspectRatioImageView, based on the widthRatio and heightRatio values supplied
            // by the user. We will then use this information later when we decide how to resize the image...
            View ancestor = (View) getParent();
            
            // Stops at the first ancestor with a matching ID, or at the root if none matches.
            while (ancestor != null)
            {
                if (ancestor.getId() == parentId)
                {
                    // We found the ancestor... Compute the width and height constraints...
                    ViewGroup.LayoutParams parentLP = ancestor.getLayoutParams();
                    double constraintWidth = -1;
                    double constraintHeight = -1;
                    
                    if (null != parentLP)
                    {
                        // A positive layout width is used as given. MATCH_PARENT, WRAP_CONTENT or
                        // 0 fall back to the ancestor's measured width, which may still hold the
                        // previous pass's value. Example: 400 * 0.5 - 20 padding = 180.
                        if (parentLP.width > 0)
                        {
                            constraintWidth = (parentLP.width * widthRatio) - hPadding;
                        }
                        else
                        {
                            constraintWidth = (ancestor.getMeasuredWidth() * widthRatio) - hPadding;
                        }
                        
                        if (parentLP.height > 0)
                        {
                            constraintHeight = (parentLP.height * heightRatio) - vPadding;
                        }
                        else
                        {
                            constraintHeight = (ancestor.getMeasuredHeight() * heightRatio) - vPadding;
                        }
                    }
                    
                    // The caps only ever shrink the available space. Non-positive caps are
                    // ignored.
                    if ((constraintHeight > 0) && (dHeight > constraintHeight))  
                        dHeight = constraintHeight;
                    
                    if ((constraintWidth > 0) && (dWidth > constraintWidth)) 
                        dWidth = constraintWidth;

                    break;
                }
                else
                {
                    // The root's parent is no View (a ViewRootImpl once attached), so the walk ends there.
                    ancestor = (ancestor.getParent() instanceof View) ? (View) ancestor.getParent() : null;
                }
            }
        }
        
        Drawable drawable = getDrawable();
        
        if (null != drawable)
        {
            if ((widthDriven) && (heightDriven))
            {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                
                // getIntrinsicWidth/Height return -1 for drawables without an intrinsic size, e.g.
                // a ColorDrawable. Those take the default path.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
                {
                    // The smaller factor is used so the image fits both ways. Example: space
                    // 300x300 and drawable 600x200 give min(0.5, 1.5) = 0.5, so the result is
                    // 300x100 plus padding.
                    // An UNSPECIFIED side (e.g. inside a scroll view) sets no limit, so the other
                    // side decides; with neither set, the drawable keeps its own size.
                    double widthScale = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(dWidth / intrinsicWidth);
                    double heightScale = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(dHeight / intrinsicHeight);
                    double dRatio = Math.min(widthScale, heightScale);
                    if (dRatio == Double.MAX_VALUE)
                        dRatio = 1.0;
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 99.6
                    // becomes 100.
                    int width = (int) ((intrinsicWidth * dRatio) + 0.5) + hPadding;
                    int height = (int) ((intrinsicHeight * dRatio) + 0.5) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                {
                    // Can't do anything if one of the drawable intrinsic width/height dimensions == 0 and the user has asked that 
                    // we maintain the aspect-ratio of the drawable. It's a divide-by-zero conundrum. Just call through to the default 
                    // measurement logic...
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthDriven)
            {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                
                if (intrinsicWidth > 0)
                {
                    // Height follows the content width while the width spec passes through
                    // unchanged. Example: dWidth 200 with a 400x300 drawable gives 150 + vPadding.
                    int height = (int) (((dWidth * drawable.getIntrinsicHeight()) / intrinsicWidth) + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                {
                    // Can't do anything if the drawable's intrinsic width is == 0 and the user has asked us to keep it's aspect-ratio 
                    // the way it is. It's another divide-by-zero conundrum. Just call through to the default measurement logic... 
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightDriven)
            {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                
                if (intrinsicHeight > 0)
                {
                    // Mirror of the width-driven case: the width follows the content height.
                    int width = (int) (((dHeight * drawable.getIntrinsicWidth()) / intrinsicHeight) + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    // Can't do anything if the drawable's intrinsic height is == 0 and the user has asked us to keep it's aspect-ratio 
                    // the way it is. It's another divide-by-zero conundrum. Just call through to the default measurement logic... 
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else 
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
