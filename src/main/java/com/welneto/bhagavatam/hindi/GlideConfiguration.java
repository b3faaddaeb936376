package com.welneto.bhagavatam.hindi;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a( final f_2 builder )
	{
		// This asks for 32-bit ARGB_8888 pixels, which keep alpha but take more memory per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
