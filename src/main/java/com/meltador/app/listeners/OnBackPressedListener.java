/*
 * Declares a single back-press callback that returns a boolean to whoever calls it.
 */
package com.meltador.app.listeners;

public interface OnBackPressedListener {

	public boolean onBackPressed();
}
