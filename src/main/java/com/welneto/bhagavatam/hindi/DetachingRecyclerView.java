/*
 * Sets the adapter to null each time the view leaves the window, passing true so existing item
 * views are removed and recycled; nothing here restores the adapter on reattach.
 */
package com.welneto.bhagavatam.hindi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Detaches the RecyclerView's adapter when the view is detached from the window.
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView( final Context context )
	{
		super( context );
	}

	public DetachingRecyclerView( final Context context, final AttributeSet attrs )
	{
		super( context, attrs );
	}

	public DetachingRecyclerView( final Context context, final AttributeSet attrs, final int defStyle )
	{
		super( context, attrs, defStyle );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Runs after super so the base class completes its own detach first.
		swapAdapter( null, true );
	}
}
