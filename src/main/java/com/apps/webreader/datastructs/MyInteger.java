/*
 * A mutable int holder, so a callee can change a value the caller still holds.
 */
package com.apps.webreader.datastructs;

public class MyInteger {
	public int value;
}
