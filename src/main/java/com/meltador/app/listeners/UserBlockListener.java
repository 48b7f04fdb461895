/*
 * Declares a single callback that hands over the User object that was blocked.
 */
package com.meltador.app.listeners;

import com.meltador.app.models.User;

public interface UserBlockListener {

	public void onUserBlocked(User user);
}
