package com.elsadex.suarapikatburungtrucukan.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that can be configured to adjust its dimensions to match:<br>
 * - the dimensions of its {@link android.graphics.drawable.Drawable} <b>and</b> <br>
 * - the dimensions of another view referenced by aspectRatioReference.<br>
 * The latter can be any parent View.<br>
 * 
 * The image can be resized horizontally to match the reference and/or vertically to match the reference.<br>
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Bits of the imageFit attribute: 1 fits horizontally and 2 fits vertically, so 3 sets both.
	 * The default of 0 sets neither, and onMeasure then leaves measuring to ImageView.
	 */
	private final boolean fitHorizontal;
	private final boolean fitVertical;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Create an {@link com.elsadex.suarapikatburungtrucukan.offline.AspectRatioImageView} with user-defined attributes (from xml layout)
	 * @param context
	 * @param attrs User-defined attributes from xml as an AttributeSet, read in this constructor
	 * @param defStyle
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        fitHorizontal = (a.getInt(R.styleable.AspectRatioImageView_imageFit, 0) & 1) == 1;
        fitVertical = (a.getInt(R.styleable.AspectRatioImageView_imageFit, 0) & 2) == 2;
        
        // -1 means no reference view is set, and the parent search is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioReference, View.NO_ID);

        // Both ratios default to 1. The reference view is searched for only when at least one
        // ratio differs from 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1f);
        
        // Must come after every attribute read; the TypedArray is not used again.
        a.recycle();
    }
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0); 
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
	    int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
	    int wSpecSize  = MeasureSpec.getSize(widthMeasureSpec);
	    int hSpecSize  = MeasureSpec.getSize(heightMeasureSpec);
	    
        //padding is added back onto the measured content size
        int widthExtraSpace = getPaddingLeft() + getPaddingRight();
	    int heightExtraSpace = getPaddingTop() + getPaddingBottom();
	    
	    // Limits are content sizes, which is the spec size minus padding.
	    double limitWidth = (MeasureSpec.getSize(widthMeasureSpec) - widthExtraSpace);
	    double limitHeight = (MeasureSpec.getSize(heightMeasureSpec) - heightExtraSpace);
	    
        if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f))
        {
        	//look for the aspect ratio reference in the parent hierarchy
        	View parent = (View)getParent();
        	// Walks up the ancestors and stops at the first one whose id matches. With no match,
        	// the limits stay as taken from the specs.
        	while (parent != null)
        	{
        		if (parent.getId() == referenceViewId)
        		{
        			//found a reference to the view to match
        			//set the limits for all the drawing to be inside the specified parent's ratio
        			ViewGroup.LayoutParams dimens = parent.getLayoutParams();
        			if (dimens != null)
        			{
        				//use LayoutParams when explicit figures are given, otherwise the measured size
        				
        				double maxWidth = (dimens.width > 0) ?
        						((dimens.width * widthRatio) - widthExtraSpace) :
        						((parent.getMeasuredWidth() * widthRatio) - widthExtraSpace);
        				double maxHeight = (dimens.height > 0) ?
        						((dimens.height * heightRatio) - heightExtraSpace) :
        						((parent.getMeasuredHeight() * heightRatio) - heightExtraSpace);
        				 
        				// The reference can only tighten a limit, never widen it. A non-positive
        				// maximum is ignored.
        				if (maxHeight > 0 && limitHeight > maxHeight) limitHeight = maxHeight;
        				if (maxWidth > 0 && limitWidth > maxWidth) limitWidth = maxWidth;

        			}
        			break;
        		}

        		parent = (View)parent.getParent();
        	}
        }
        
		//fix our aspect ratio to use the drawable's ratio
        Drawable d = getDrawable();
        
        double scale;
        // With no drawable, or a non-positive intrinsic size such as -1, ImageView measures as
        // usual.
        if (d != null)
        {
	        if (fitHorizontal && fitVertical)
	        {
		        //fit both
		        double w = d.getIntrinsicWidth();
		        double h = d.getIntrinsicHeight();
		        
		        if (w > 0 && h > 0)
		        {
		        	// The smaller scale fits both limits. Example: limits 300x200 and a drawable
		        	// of 100x50 give min(3, 4) = 3, so the view is 300x150 plus padding.
		        	scale = Math.min(Math.abs(limitWidth / w), Math.abs(limitHeight / h));
		        	// Adding 0.5 before the int cast rounds to the nearest pixel.
		        	int scaledW = (int)((w * scale) + 0.5); 
		        	int scaledH = (int)((h * scale) + 0.5); 
			        //now set new spec sizes so the view will be the right size within its parent
			        super.onMeasure(
			        		MeasureSpec.makeMeasureSpec(
			        				scaledW + widthExtraSpace,
			        				MeasureSpec.EXACTLY), 
			        		MeasureSpec.makeMeasureSpec(
			        				scaledH + heightExtraSpace,
			        				MeasureSpec.EXACTLY));
		        }
		        else
		        {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        }
	        else if (fitHorizontal)
	        {
		        //fit horizontal
		        double w = d.getIntrinsicWidth();
		        
		        // The width spec passes through unchanged, and limitWidth only sets the height.
		        // Example: limitWidth 300 and a drawable of 100x50 give a height of 150 plus
		        // padding.
		        if (w > 0)
		        {
			        //now set new spec sizes so the view will be the right size within its parent
			        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
			        		(int)((limitWidth * d.getIntrinsicHeight() / w) + 0.5) + heightExtraSpace,
			        		MeasureSpec.EXACTLY));
		        }
		        else
		        {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        }
	        else if (fitVertical)
	        {
		        //fit vertical
		        double h = d.getIntrinsicHeight();
		        
		        // Mirror of the horizontal case: the height spec is kept, and width = intrinsic
		        // width * limitHeight / h.
		        if (h > 0)
		        {
			        //now set new spec sizes so the view will be the right size within its parent
			        super.onMeasure(MeasureSpec.makeMeasureSpec(
			        		(int)((d.getIntrinsicWidth() * limitHeight / h) + 0.5) + widthExtraSpace,
			        		MeasureSpec.EXACTLY), heightMeasureSpec);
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
        else
        {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
