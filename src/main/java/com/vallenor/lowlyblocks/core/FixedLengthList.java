/*
 * Stores elements in an array of the given capacity and doubles it whenever add finds it full, so
 * the length is not fixed. Elements sit at indexes 0 to size minus one, and later slots are null.
 */
package com.vallenor.lowlyblocks.core;

import java.lang.reflect.Array;
import java.util.Comparator;

public class FixedLengthList<E> {
	private E[] array;
	private Class<E> componentType;
	private int size;

	/**
	 * Array.newInstance creates a real array of componentType, so getBackingArray returns that
	 * element type and not Object[].
	 */
	@SuppressWarnings("unchecked")
	public FixedLengthList(Class<E> componentType, int capacity) {
		this.componentType = componentType;
		this.array = (E[]) Array.newInstance(componentType, capacity);
		this.size = 0;
	}

	public E get(int index) {
		return this.array[index];
	}

	public E[] getBackingArray() {
		return this.array;
	}

	public boolean add(E object) {
		if (this.size >= this.array.length) {
			this.grow();
		}
		this.array[this.size] = object;
		this.size++;
		return true;
	}

	private void grow() {
		@SuppressWarnings("unchecked")
		E[] newArray = (E[]) Array.newInstance(this.componentType,
				this.array.length * 2);
		for (int i = 0; i < this.size; i++) {
			newArray[i] = this.array[i];
		}
		this.array = newArray;
	}

	/**
	 * Fills the hole with the last element, so order changes: removing index 1 from [a, b, c]
	 * gives [a, c].
	 */
	public void remove(int index) {
		this.array[index] = this.array[this.size - 1];
		this.array[this.size - 1] = null;
		this.size--;
	}
	
	public void clear() {
		for (int i = 0; i < this.size; i++) {
			this.array[i] = null;
		}
		this.size = 0;
	}

	public int size() {
		return this.size;
	}

	public void quickSort(Comparator<E> comparator) {
		this.quickSort(0, this.size - 1, comparator);
	}

	/**
	 * Partitions around the middle element, swapping out-of-place pairs until i and j cross, then
	 * recurses on low..j and i..high. On an empty list high is -1, so the loop never runs.
	 */
	public void quickSort(int low, int high, Comparator<E> comparator) {
		int i = low, j = high;
		E pivot = this.array[low + (high - low) / 2];
		while (i <= j) {
			while (comparator.compare(this.array[i], pivot) < 0) { // equivalent to "array[i] < pivot"
				i++;
			}
			while (comparator.compare(this.array[j], pivot) > 0) { // equivalent to "array[j] > pivot"
				j--;
			}
			if (i <= j) {
				this.exchange(i, j);
				i++;
				j--;
			}
		}
		if (low < j) {
			this.quickSort(low, j, comparator);
		}
		if (i < high) {
			this.quickSort(i, high, comparator);
		}
	}

	private void exchange(int i, int j) {
		E temp = this.array[i];
		this.array[i] = this.array[j];
		this.array[j] = temp;
	}

	public static void main(String[] args) {
		FixedLengthList<Integer> list = new FixedLengthList<Integer>(
				Integer.class, 50);
		list.add(5);
		list.add(93);
		list.add(204);
		list.add(7);
		list.add(43);
		list.add(1);
		list.quickSort(0, list.size() - 1, new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return o1 - o2;
			}
		});
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i));
		}
	}
}
