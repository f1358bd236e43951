package com.melvitro.report.util;

/**
 * This abstract class is used for yourself implementation
 * to compare objects.
 * 
 */
public abstract class Compare {

	/**
	 * Implement your comparison algorithm here. 
	 * @param object1 object on left side
	 * @param object2 object on right side
	 * @return true if left object is less than right oject to compare;
	 *         false else.
	 */
	public abstract boolean lessThan(Object object1, Object object2);
	
	/**
	 * Implement your comparison algorithm here. 
	 * @param object1 object on left side
	 * @param object2 object on right side
	 * @return true if left object is less than or equal to right oject
	 *         to compare; false else.
	 */
	public abstract boolean lessThanOrEqual(Object object1, Object object2);
}
