/*
 * Four color indices; passing true marks no color with -1.
 */
package de.veldavio.twiled;

public class tColor
{
	int Index[] = new int[4];

	public tColor()
	{
	}

	public tColor(boolean nocolor)
	{
		if (nocolor) Index[0] = -1;
	}
}
