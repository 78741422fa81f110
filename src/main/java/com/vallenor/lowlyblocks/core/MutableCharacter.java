/*
 * Lets a char key a hash map: set value on one instance and look up with it. A key whose value
 * changes while it is stored in a map can no longer be found there.
 */
package com.vallenor.lowlyblocks.core;

/**
 * A char holder changed in place. Equality and hash follow the value, so one reused instance can
 * look up a map keyed by others.
 */
public class MutableCharacter
{
	public char value;
	
	public MutableCharacter(char value)
	{
		this.value = value;
	}
	
	@Override
	public boolean equals(Object other)
	{
		return other instanceof MutableCharacter && ((MutableCharacter) other).value == value;
	}
	
	@Override
	public int hashCode()
	{
		return value;
	}
}
