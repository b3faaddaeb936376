/*
 * On its first draw, records the hardware canvas's maximum bitmap size into TextureLimits, then
 * stops drawing itself.
 */
package com.welneto.bhagavatam.hindi;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		// Clears LinearLayout's default no-draw flag so onDraw runs at least once.
		setWillNotDraw( false );
	}

	public MaxTextureSizeLinearLayout( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		setWillNotDraw( false );
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );

		// getMaximumBitmapWidth needs API 14, and a software canvas leaves the limits unchanged.
		if ( Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated() )
		{
			TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}

		// Runs after one draw whether or not limits were recorded, so later frames skip onDraw.
		setWillNotDraw( true );
	}
}
