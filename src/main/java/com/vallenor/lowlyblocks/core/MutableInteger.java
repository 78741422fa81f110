/*
 * Wraps an int in an object so it can be shared and changed by reference. assign copies another
 * holder's value in place, and getCopy returns a new, independent holder.
 */
package com.vallenor.lowlyblocks.core;

public class MutableInteger implements Assignable<MutableInteger>
{
	public int value = 0;
	
	public MutableInteger()
	{
		
	}
	
	public MutableInteger(int value)
	{
		this.value = value;
	}
	
	public MutableInteger(MutableInteger other)
	{
		this.value = other.value;
	}
	
	public void assign(MutableInteger other)
	{
		this.value = other.value;
	}
	
	public MutableInteger getCopy()
	{
		return new MutableInteger(value);
	}
}
