/*
 * A callback base with an empty default; subclasses override callback to receive results.
 */
package com.allania.mobile.plugins.music;

public abstract class MyListener {
	public void callback(boolean succeed, Object message) {		
	}
}
