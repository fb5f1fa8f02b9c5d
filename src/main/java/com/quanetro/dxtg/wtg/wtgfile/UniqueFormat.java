package com.quanetro.dxtg.wtg.wtgfile;

/**
 * Interface for formatting objects compared by hash and content.
 */
public interface UniqueFormat {
	
	
	/**
	 * Returns the computed hashcode for the object.
	 * 
	 * @return The hashcode.
	 */
	public abstract int getHash();
	
	
	/**
	 * Computes the hashcode for the object, and returns it.
	 * 
	 * @return The hashcode.
	 */
	public abstract int calcHash();
	
	
	/**
	 * @param ufmt Another UniqueFormat to be compared to this
	 * @return True if the two objects contain identical data.
	 */
	public abstract boolean equals(UniqueFormat ufmt);
	
	
	/**
	 * Creates a clone of the object.
	 * 
	 * @return The cloned object.
	 */
	public abstract UniqueFormat cloneThis();
	
	
}
