package com.velsalin.rolo.ui.support;

/**
 * Holds an int value, read back through the getter.
 */
public class ValueHolder {
	
	/**
	 * Set only in the constructor, so the held value never changes.
	 */
	private int value;
	
	public ValueHolder(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}

			
}
