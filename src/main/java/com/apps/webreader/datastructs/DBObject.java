/*
 * Gives each stored record one public state flag. In this class only the field initializer ever
 * sets it to 1.
 */
package com.apps.webreader.datastructs;

/**
 * Base of the objects kept in the database. _state 1 means the content is not in memory and must
 * be read from the database; loaded() marks the object as filled.
 */
public class DBObject {
	public int _state = 1;

	public void loaded() {
		this._state = 0;
	}
}
