/*
 * Single app-wide holder for the currently selected playback device, stored as an untyped object.
 */
package com.zalnelia.components;

import com.zalnelia.utils.PackageUtils;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class PlayerController {

    private Object selectedDevice;

    /**
     * Delegates to PlayerController_ with the app context. The synchronized keyword serialises
     * calls made through this method.
     */
    public static synchronized PlayerController getInstance() {
        return PlayerController_.getInstance_(PackageUtils.getAppContext());
    }

    public Object getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(Object selectedDevice) {
        this.selectedDevice = selectedDevice;
    }
}
