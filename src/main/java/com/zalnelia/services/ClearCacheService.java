/*
 * Intent service that empties the shared FileCache when its clearCache action runs, then posts an
 * UpdateCacheEvent on the bus. AndroidAnnotations generates the subclass that dispatches the
 * action and runs notifyEvent on the UI thread.
 */
package com.zalnelia.services;

import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.UpdateCacheEvent;
import com.zalnelia.cache.FileCache;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.support.app.AbstractIntentService;

@EIntentService
public class ClearCacheService extends AbstractIntentService {

	public ClearCacheService() {
		super("ClearCacheService");
	}

	@ServiceAction
	public void clearCache(){
		FileCache.getInstance().clearCache();
		// Posting only after clearCache returns means subscribers react to a cache that is already
		// empty.
		notifyEvent();
	}
	
	@UiThread
	public void notifyEvent() {
		BusProvider.getInstance().post(new UpdateCacheEvent());
	}
}
