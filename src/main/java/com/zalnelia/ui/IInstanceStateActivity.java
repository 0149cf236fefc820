/*
 * Lets objects subscribe to an activity's instance-state restore, save and destroy callbacks
 * through add and remove methods. The abstract adapter gives every callback an empty body, so a
 * listener overrides only the events it needs.
 */
package com.zalnelia.ui;

import android.os.Bundle;

public interface IInstanceStateActivity {
    public interface IInstanceStateListener {
        public void onRestoreInstanceState(Bundle savedInstanceState);

        public void onSaveInstanceState(Bundle outState);

        public void onDestroy();
    }

    public static abstract class InstanceStateAdapter implements IInstanceStateListener{
        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {

        }

        @Override
        public void onDestroy() {

        }
    }

    public void addInstanceStateListener(IInstanceStateListener listener);

    public void removeInstanceStateListener(IInstanceStateListener listener);
}
