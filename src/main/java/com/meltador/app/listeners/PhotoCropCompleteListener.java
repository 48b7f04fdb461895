/*
 * Declares a single callback that reports a finished crop by its integer position.
 */
package com.meltador.app.listeners;

public interface PhotoCropCompleteListener {

	public void onCropCompleted(int position);
}
