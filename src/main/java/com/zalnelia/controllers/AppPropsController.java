/*
 * Finds pluggable app parts by class name at run time: the navigation controller and the list or
 * grid item presenters are built by calling a static createInstance method through reflection. The
 * shared instance comes from AppPropsController_.getInstance_ with the application context. The
 * navigation controller is built on first request and kept, while every presenter request builds a
 * new object. Any lookup or invocation failure is logged and rethrown as IllegalStateException.
 */
package com.zalnelia.controllers;

import android.content.Context;

import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.ItemsView;

public class AppPropsController {
    private final String TAG = "AppPropsController";

    private INavigationController mNavigationController = null;

    public static AppPropsController getInstance() {
        return AppPropsController_.getInstance_(PackageUtils.getAppContext());
    }

    @SuppressWarnings("unchecked")
    private INavigationController askForMusicDrawerController() {
        try {
            String className = "com.zalnelia.drawer.MusicDrawerController";
            Class cls = Class.forName(className);
            // invoke gets cls as its target, which reflection ignores for a static method. Any
            // exception, including a failed cast, ends in the catch below.
            return (INavigationController) cls.getMethod("createInstance").invoke(cls);
        } catch (Exception e) {
            Log.w(TAG, "DrawerController cannot be find: " + e.getMessage());
            throw new IllegalStateException("Can not create DrawerController");
        }
    }

    public INavigationController getNavController() {
        // Only a successful result is cached. After an exception the field stays null, so the next
        // call tries again.
        if (mNavigationController == null) {
            mNavigationController = askForMusicDrawerController();
        }
        return mNavigationController;
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    private IItemsPresenter askForItemsPresenter(Context context, ItemsView.ViewMode viewMode) {
        try {
            // An unsupported viewMode, or a null one, fails inside this try. Callers then see
            // IllegalStateException rather than IllegalArgumentException or NullPointerException.
            String className = getOtherPresenters(viewMode);
            Class cls = Class.forName(className);
            return (IItemsPresenter) cls.getMethod("createInstance", Context.class).invoke(cls, context);
        } catch (Exception e) {
            Log.w(TAG, "ItemsPresenter cannot be find: " + e.getMessage());
            throw new IllegalStateException("Can not create ItemsPresenter");
        }
    }

    private String getOtherPresenters(ItemsView.ViewMode viewMode) {
        String className;
        switch (viewMode) {
            case LIST:
                className = "com.zalnelia.list.MusicListItemsPresenter";
                break;
            case GRID:
                className = "com.zalnelia.list.MusicGridItemsPresenter";
                break;
            default:
                throw new IllegalArgumentException("No presenter for viewMode: " + viewMode.name());
        }
        return className;
    }

    public IItemsPresenter getItemsPresenter(Context context, ItemsView.ViewMode viewMode) {
        return askForItemsPresenter(context, viewMode);
    }
}
