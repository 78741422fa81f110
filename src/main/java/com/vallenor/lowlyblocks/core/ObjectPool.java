/*
 * Builds every instance up front by reflection, so T needs an accessible no-argument constructor
 * or construction throws IllegalStateException. get never allocates and never runs out; once past
 * the last item it hands out the first again, still holding whatever was last written to it.
 */
package com.vallenor.lowlyblocks.core;

import java.lang.reflect.Array;

/**
 * A ring of capacity instances made with the class's no-argument constructor. get() hands out
 * the next one, wrapping to the first after the last, so fewer than capacity instances may be
 * held between resets; reset() makes them all free again.
 */
public class ObjectPool<T>
{
	private final T[] items;
	private int next = 0;
	
	@SuppressWarnings("unchecked")
	public ObjectPool(Class<T> type, int capacity)
	{
		items = (T[]) Array.newInstance(type, capacity);
		try
		{
			for (int i = 0; i < capacity; ++i)
			{
				items[i] = type.getDeclaredConstructor().newInstance();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot pool " + type, e);
		}
	}
	
	public T get()
	{
		T item = items[next];
		// For example, with capacity 3, successive calls return items 0, 1, 2, 0.
		next = (next + 1) % items.length;
		return item;
	}
	
	public void reset()
	{
		next = 0;
	}
}
