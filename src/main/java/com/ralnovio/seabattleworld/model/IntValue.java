/*
 * Immutable holder for one int, set once in the constructor.
 */
package com.ralnovio.seabattleworld.model;

public class IntValue {
	private final int value; 
	
	public IntValue(int value) {
		this.value = value; 
	}

	public int getValue() {
		return value;
	} 
	
	 
}
