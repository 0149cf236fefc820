/*
 * Media route (cast) button that shows itself only while a cast route is available. When the
 * shared VideoCastManager is already initialised at construction, the button registers itself and
 * a cast consumer with it and raises its UI counter. On detach it undoes the consumer registration
 * and the counter. A connect or disconnect event re-checks route availability and switches
 * visibility between VISIBLE and GONE.
 */
package com.zalnelia.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.cast.ApplicationMetadata;
import com.zalnelia.components.cast.VideoCastManager;
import com.zalnelia.components.cast.callbacks.VideoCastConsumerImpl;
import com.zalnelia.lib.baseapp.R;

public class MediaRouteButton extends androidx.mediarouter.app.MediaRouteButton {

    private VideoCastConsumerImpl mCastConsumer;
    private boolean mUiCounted;

    public MediaRouteButton(Context context) {
        // Each constructor wraps the given context in the AppCompat theme before the superclass
        // uses it, so the button is styled by that theme whatever the host theme is.
        super(createContext(context));
        init();
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(createContext(context), attrs);
        init();
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(createContext(context), attrs, defStyle);
        init();
    }

    /**
     * The consumer must exist before it is registered. mUiCounted records that the counter was
     * raised, so that detach lowers it exactly once.
     */
    private void init() {
        setupCastListener();
        if(VideoCastManager.isInit()) {
            VideoCastManager.getInstance().addMediaRouterButton(this);
            VideoCastManager.getInstance().addVideoCastConsumer(mCastConsumer);
            VideoCastManager.getInstance().incrementUiCounter();
            mUiCounted = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both checks stop a decrement that was never matched by an increment, for example when
        // the manager was not initialised at construction.
        if(VideoCastManager.isInit() && mUiCounted) {
            VideoCastManager.getInstance().removeVideoCastConsumer(mCastConsumer);
            VideoCastManager.getInstance().decrementUiCounter();
            mUiCounted = false;
        }
        mCastConsumer = null;
    }

    private void updateCastButton() {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        int visibility = VideoCastManager.getInstance().isAnyRouteAvailable() ? VISIBLE : GONE;
        setVisibility(visibility);
    }

    private void setupCastListener() {
        mCastConsumer = new VideoCastConsumerImpl() {

            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                     boolean wasLaunched) {
                updateCastButton();
            }

            @Override
            public void onDisconnected() {
                updateCastButton();
            }
        };
    }
    private static Context createContext(Context soruceContext) {
        return new ContextThemeWrapper(soruceContext, R.style.Theme_AppCompat);
    }
}
