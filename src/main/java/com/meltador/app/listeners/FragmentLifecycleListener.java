/*
 * Declares callbacks that report a fragment being attached, detached or resumed at an integer
 * position.
 */
package com.meltador.app.listeners;

import android.support.v4.app.Fragment;

public interface FragmentLifecycleListener {

    public void onFragmentAttached(int position, Fragment fragment);

    public void onFragmentDetached(int position);
    
    public void onFragmentResumed(int position);
}
