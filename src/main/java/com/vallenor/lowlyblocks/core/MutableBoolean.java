/*
 * Wraps a boolean so it can be shared and changed through a reference, as Block's cached
 * unsupported answer is. The no-argument constructor starts it at false.
 */
package com.vallenor.lowlyblocks.core;

/**
 * A boolean holder changed in place. assign and getCopy copy only the value.
 */
public class MutableBoolean implements Assignable<MutableBoolean>
{
	public boolean value = false;
	
	public MutableBoolean()
	{
		
	}
	
	public MutableBoolean(boolean value)
	{
		this.value = value;
	}
	
	public void assign(MutableBoolean other)
	{
		this.value = other.value;
	}
	
	public MutableBoolean getCopy()
	{
		return new MutableBoolean(value);
	}
}
