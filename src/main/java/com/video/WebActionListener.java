/*
 * Callback that receives a named action with an optional payload object.
 */
package com.video;

public interface WebActionListener {
	public void onAction(String action, Object obj);
}
