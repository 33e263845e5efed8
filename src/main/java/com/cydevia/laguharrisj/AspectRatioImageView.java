/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * scale flags, an ancestor id and two ratios from XML attributes. onMeasure starts from the
 * measure-spec sizes minus padding. When an ancestor id and a ratio other than 1.0 are set, it may
 * lower those limits to a fraction of that ancestor's size. It then scales the drawable to fit the
 * sides the flags select and passes EXACTLY specs to ImageView, using default measurement when
 * there is no drawable or no usable intrinsic size.
 */
package com.cydevia.laguharrisj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// ******************************************************
public class AspectRatioImageView extends ImageView  
{
	/**
	 * Bit flags combined in the attribute at index 0, so a value of 3 turns on both.
	 */
	static final int SCALE_FROM_WIDTH = 1;
	static final int SCALE_FROM_HEIGHT = 2;

	private final boolean scaleFromWidth;
	private final boolean scaleFromHeight;
	/**
	 * View.NO_ID (the default when the attribute is absent) turns off the ancestor lookup in
	 * onMeasure.
	 */
	private final int parentId;
	/**
	 * Fractions of the matched ancestor's size used as limits; both default to 1.0, and when both
	 * are 1.0 the lookup is skipped even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	// ******************************************************
	public AspectRatioImageView( Context context, AttributeSet attrs )
	{
		// Delegates with a default style of 0.
		this(context, attrs, 0);
	}

    // ******************************************************
	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		// The indices below follow the order of R.styleable.AspectRatioImageView; the
		// TypedArray is recycled once read.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
        // index 0: scale-from flags, 1: height ratio, 2: parent id, 3: width ratio
        this.scaleFromWidth = (a.getInt(0, 0) & SCALE_FROM_WIDTH) == SCALE_FROM_WIDTH;
        // Both flags come from the same int, so 1 sets width only, 2 height only and 3 both.
        this.scaleFromHeight = (a.getInt(0, 0) & SCALE_FROM_HEIGHT) == SCALE_FROM_HEIGHT;

        this.parentId = a.getResourceId(2, View.NO_ID);
        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);

	    a.recycle();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// The modes are used only when both flags are set, to ignore a side whose parent sets no
		// bound.
		int widthMode = View.MeasureSpec.getMode( widthMeasureSpec );
		int heightMode = View.MeasureSpec.getMode( heightMeasureSpec );
		int widthSize = View.MeasureSpec.getSize( widthMeasureSpec );
		int heightSize = View.MeasureSpec.getSize( heightMeasureSpec );

		double maxWidth;
		double maxHeight;
		int w;
		int h;
		
		int horizPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();
		
		// Available content space; it can be negative when the padding exceeds the spec size.
		maxWidth = View.MeasureSpec.getSize( widthMeasureSpec ) - horizPadding;
		maxHeight = View.MeasureSpec.getSize( heightMeasureSpec ) - vertPadding;

		if( parentId != View.NO_ID )
		{
			if( widthRatio != 1.0 || heightRatio != 1.0 )
			{
				double optMaxWidth = -1;
				double optMaxHeight = -1;

				ViewParent p =  getParent();
				
				// Walks up the ancestor views and stops at the first one whose id matches parentId.
				while( p instanceof View )
				{
					View parent = (View) p;
	
					if( parent.getId() == parentId )
					{
						ViewGroup.LayoutParams lp = parent.getLayoutParams();
						
						if( lp != null )
						{
							// A positive lp.width is a fixed pixel size; MATCH_PARENT and
							// WRAP_CONTENT are negative and fall back to the measured width, e.g.
							// lp.width 400, widthRatio 0.5 and padding 20 give 400*0.5-20 = 180.
							if( lp.width > 0 )
								optMaxWidth = (double) lp.width * widthRatio - horizPadding;
							else
								optMaxWidth = (double) parent.getMeasuredWidth() * widthRatio -  horizPadding;
								
							if( lp.height > 0 )
								optMaxHeight = (double) lp.height * heightRatio -  vertPadding;
							else
								optMaxHeight = (double) parent.getMeasuredHeight() * heightRatio -  vertPadding;
						}
						
						// Stops at the first matching ancestor even when it has no LayoutParams,
						// leaving both limits at -1.
						break;
					}
	
					p =  parent.getParent();
				}
				
				// Limits only ever shrink the space; -1 (no match) or a non-positive result is
				// ignored.
				if( optMaxWidth > 0 && maxWidth > optMaxWidth )
					maxWidth = optMaxWidth;

				if( optMaxHeight > 0 && maxHeight > optMaxHeight )
					maxHeight = optMaxHeight;
			}
		}

		Drawable d = getDrawable();

		if( d != null )
		{
			// Both flags are checked first, so a value of 3 fits the drawable inside both limits
			// instead of following one side.
			if( scaleFromWidth && scaleFromHeight )
			{
				double currWidth =  d.getIntrinsicWidth(); 
				double currHeight =  d.getIntrinsicHeight();

				if( currWidth <= 0 || currHeight <= 0 )
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				else
				{
					// E.g. a 200x100 drawable with maxWidth 300 and maxHeight 100 gives scales 1.5
					// and 1.0, and with neither mode UNSPECIFIED the smaller, 1.0, yields 200x100.
					double scaleWidth = Math.abs( maxWidth / currWidth ); 
					double scaleHeight =  Math.abs( maxHeight / currHeight );
					// An unspecified side (a scrolling container's) sets no bound, so only the other
					// side's scale counts.
					double scale = heightMode == View.MeasureSpec.UNSPECIFIED ? scaleWidth : widthMode == View.MeasureSpec.UNSPECIFIED ? scaleHeight : Math.min( scaleWidth, scaleHeight );
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					w = (int) (( currWidth * scale ) + 0.5);
					h = (int) (( currHeight * scale ) + 0.5);
					// Padding is added back because the EXACTLY specs describe the whole view, not
					// just its content.
					super.onMeasure( View.MeasureSpec.makeMeasureSpec( w + horizPadding, View.MeasureSpec.EXACTLY ),  View.MeasureSpec.makeMeasureSpec( h + vertPadding, View.MeasureSpec.EXACTLY ));
				}
			}
			else if( scaleFromWidth )
			{
				double currWidth = d.getIntrinsicWidth();
				
				if( currWidth <= 0 )
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				else
				{
					double currHeight = d.getIntrinsicHeight();
					
					// Height follows the width at the drawable's ratio, e.g. maxWidth 300 with a
					// 200x100 drawable gives 150.
					double newHeight =  ( ( maxWidth * currHeight ) / currWidth );
					
					h = (int) ( newHeight + 0.5);
					// The width spec passes through unchanged; only the height is forced.
					super.onMeasure( widthMeasureSpec, View.MeasureSpec.makeMeasureSpec( h + vertPadding, View.MeasureSpec.EXACTLY  ));
				}
			}
			else if( scaleFromHeight )
			{
				double currHeight =  d.getIntrinsicHeight();
				
				if( currHeight <= 0 )
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				else
				{
					double currWidth =  d.getIntrinsicWidth();
					double newWidth =  ( ( maxHeight * currWidth ) / currHeight );
					w = (int) ( newWidth + 0.5);
					// Mirrors the width case: the height spec passes through and the width is
					// forced from it.
					super.onMeasure(  View.MeasureSpec.makeMeasureSpec( w + horizPadding, View.MeasureSpec.EXACTLY  ), heightMeasureSpec );
				}
			}
			else
				super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		}
		else
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );

	}
}
