/*
 * Keeps a flag that is true from onSaveInstanceState until the next onStart or onResume, and
 * passes the save, restore and destroy callbacks on to listeners added through the
 * IInstanceStateActivity methods. Listeners hear onDestroy before the list is emptied, so none
 * stays referenced once the activity is gone.
 */
package com.zalnelia.activities;

import android.os.Bundle;

import com.zalnelia.ui.IInstanceStateActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the instance state has been saved (fragment transactions must not be committed
 * then) and forwards the saved-state and destroy callbacks to registered listeners.
 */
public abstract class SimpleActivity extends BaseActivity implements IInstanceStateActivity {

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback without
     * breaking the loop over the list.
     */
    private final List<IInstanceStateListener> instanceStateListeners = new CopyOnWriteArrayList<>();
    private boolean instanceSaved = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on both onStart and onResume, since either can follow a save when the activity
        // comes back.
        instanceSaved = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        instanceSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after the base class has saved and before the listeners run, so a listener that
        // calls isInstanceSaved already sees true.
        instanceSaved = true;
        for (IInstanceStateListener listener : instanceStateListeners) {
            listener.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (IInstanceStateListener listener : instanceStateListeners) {
            listener.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        for (IInstanceStateListener listener : instanceStateListeners) {
            listener.onDestroy();
        }
        // Listeners are told first and then dropped, so the list holds no references after
        // destroy.
        instanceStateListeners.clear();
        super.onDestroy();
    }

    public boolean isInstanceSaved() {
        return instanceSaved;
    }

    @Override
    public void addInstanceStateListener(IInstanceStateListener listener) {
        instanceStateListeners.add(listener);
    }

    @Override
    public void removeInstanceStateListener(IInstanceStateListener listener) {
        instanceStateListeners.remove(listener);
    }
}
