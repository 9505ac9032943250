/*
 * Holds one immutable RGB color, range-checked once in the package-private constructor and
 * afterwards only read through getters.
 */
package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.common.base.Preconditions;

public final
	class
		RgbColorSpace
{
	
	private final int red;
	
	private final int green;
	
	private final int blue;
	
	
	RgbColorSpace(final int r, final int g, final int b)
	{
		// Each channel must be 0 to 255 inclusive; 256 or -1 throws IllegalArgumentException
		// before any field is set.
		Preconditions.checkArgument(r >= 0, "r < 0");
		Preconditions.checkArgument(r <= 255, "r > 255");
		
		Preconditions.checkArgument(g >= 0, "g < 0");
		Preconditions.checkArgument(g <= 255, "g > 255");
		
		Preconditions.checkArgument(b >= 0, "b < 0");
		Preconditions.checkArgument(b <= 255, "b > 255");
		
		
		this.red = r;
		this.green = g;
		this.blue = b;
	}
	
	
	public final int
		getB()
	{
		return blue;
	}
	
	
	public final int
		getG()
	{
		return green;
	}
	
	
	public final int
		getR()
	{
		return red;
	}
	
}
