/*
 * Declares a single argumentless callback named for a page becoming selected.
 */
package com.meltador.app.listeners;

public interface PageSelectedListener {

	public void onPageSelected();
}
