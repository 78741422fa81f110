/*
 * Contract for copying a value into an existing object or into a new one.
 */
package com.vallenor.lowlyblocks.core;

/**
 * A value holder that can take another's value in place or hand out a copy of itself.
 */
public interface Assignable<T>
{
	public void assign(T other);
	public T getCopy();
}
