/*
 * Puts a user's avatar into an ImageView. For a user id it reads the bitmap from the user file
 * cache. If the bitmap is missing, it downloads the small profile picture through Api into that
 * cache, reads the cache again, and falls back to the noavatar drawable through Picasso. Downloads
 * are throttled per user through the shared lastTryToGetAvatar map. A second path loads an avatar
 * Uri with Picasso, with an optional placeholder and one retry. loadImageIntoAvatarUIThread and
 * loadImageIntoAvatarBg run on the calling thread here, so a subclass can move them onto the UI
 * thread and a background thread.
 */
package com.zalnelia.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.lanvilor.sdk.apis.FilesRequestBuilder;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.exceptions.ResourceNotCreatedException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.cache.MemOutputStream;
import com.zalnelia.forshared.Api;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class UserAvatar {

    private static final String TAG = "UserAvatar";
    /**
     * Download attempts per call; a retry only follows ResourceNotCreatedException.
     */
    private static final int GET_AVATAR_TRY_COUNT = 2;
    /**
     * Minimum gap between downloads for one user: 5 s.
     */
    private static final long GET_AVATAR_PAUSE = 5 * 1000L;
    /**
     * Added to the stored time after an error, which blocks downloads for about a day.
     */
    private static final long TIME_DONT_GET_AVATAR_WHEN_ERROR = 24 * 60 * 60 * 1000L;

    /**
     * User id to time stamp of the last try, shared by all instances and guarded by locking on the
     * map itself.
     */
    static final HashMap<String, Long> lastTryToGetAvatar = new HashMap<>(7);

	@Deprecated
	private boolean getAvatarFromWeb(String userId) {

        Log.d(TAG, "getAvatarFromWeb: " + userId);

        boolean run = false;

        synchronized (lastTryToGetAvatar) {
            // A try at t stores t, so a call at t + 3 s fails the check and returns false. After
            // an error the map holds t + 24 h, and the difference stays below 5 s until a day has
            // passed.
            if (!lastTryToGetAvatar.containsKey(userId) || System.currentTimeMillis() - lastTryToGetAvatar.get(userId) > GET_AVATAR_PAUSE) {
                lastTryToGetAvatar.put(userId, System.currentTimeMillis());
                run = true;
            }
        }

        if (!run) return false;

		final String key = FileCache.getKey(userId,CacheFileType.USER_AVATAR);

        for (int i = 0; i < GET_AVATAR_TRY_COUNT; ++i) {
            // Each try gets its own stream, as the finally block closes it. If no cache stream is
            // available, nothing is fetched, but the throttle time has already been set.
            OutputStream out = FileCache.getInstance().getOrCreateStreamToWrite(key, CacheType.USER);
            if (out == null) return false;

            // Delay added to the time of the last try; on error the avatar is not requested for a while
            long pause = 0;

            try {
                // An empty id or the signed-in user's own id uses the current-user endpoint, not
                // the by-id one.
                if (StringUtils.isEmpty(userId) || userId.equals(UserUtils.getUserId())) {
                    Api.getInstance().user().getProfilePicture(FilesRequestBuilder.ThumbnailSize.SMALL, out);
                } else {
                    Api.getInstance().users().getProfilePicture(userId, FilesRequestBuilder.ThumbnailSize.SMALL, out);
                }
                FileCache.getInstance().commit(key, CacheType.USER);
                return true;

            } catch (ResourceNotCreatedException ex) {
                Log.d(TAG, ex.getMessage());
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                }

            } catch (ForsharedSdkException ex) {
                Log.e(TAG, ex);
                // The return still runs the finally block, which stores the time with this pause
                // added.
                pause = TIME_DONT_GET_AVATAR_WHEN_ERROR;
                return false;

            } catch (IOException ex) {
                Log.e(TAG, ex);
                pause = TIME_DONT_GET_AVATAR_WHEN_ERROR;
                return false;

            } finally {
                synchronized (lastTryToGetAvatar) {
                    // Runs on every exit, success included, storing now plus pause.
                    lastTryToGetAvatar.put(userId, System.currentTimeMillis() + pause);
                }

                MemOutputStream.close(out);
            }

        }

        // Reached only when every try ended with ResourceNotCreatedException.
        return false;
	}

	/**
	 * Reads the cache only and never downloads; returns null for an empty id or a missing cached
	 * bitmap.
	 */
	public Bitmap getUserAvatar(String userId) {
        if (!StringUtils.isEmpty(userId)) {
            final String key = FileCache.getKey(userId,CacheFileType.USER_AVATAR);
            return FileCache.getInstance().getBitmap(key, CacheType.USER);
        }
		return null;
	}

	private void loadImageIntoAvatar(Bitmap bm, String userId, ImageView ivAvatar, boolean skipMemoryCache, int resNoAvatar) {

        // Cancels any Picasso request still pending for this view, so a load that finishes later
        // cannot replace the image set here.
        Picasso.with(PackageUtils.getAppContext()).cancelRequest(ivAvatar);

        if (bm == null) {
            Picasso.with(PackageUtils.getAppContext()).load(R.drawable.noavatar).into(ivAvatar);
        } else {
            ivAvatar.setImageBitmap(bm);
        }
	}

    protected void loadImageIntoAvatarUIThread(Bitmap bm, String userId, ImageView ivAvatar, boolean skipMemoryCache, int resNoAvatar) {
        loadImageIntoAvatar(bm, userId, ivAvatar, skipMemoryCache, resNoAvatar);
    }

	/**
	 * The download result is ignored. The cache is read either way, so a bitmap cached earlier is
	 * still shown. With skipBackgroundLoadIntoImage set, this only fills the cache.
	 */
	public void loadImageIntoAvatarBg(String userId, ImageView ivAvatar, boolean skipMemoryCache, boolean skipBackgroundLoadIntoImage, int resNoAvatar) {

		getAvatarFromWeb(userId);
		if (!skipBackgroundLoadIntoImage) {
			Bitmap bm = getUserAvatar(userId);
            loadImageIntoAvatarUIThread(bm, userId, ivAvatar, skipMemoryCache, resNoAvatar);
		}
	}

	public void setAvatarToImage(String userId, ImageView ivAvatar, boolean skipMemoryCache, boolean skipBackgroundLoadIntoImage, int resNoAvatar) {

        if (StringUtils.isEmpty(userId)) {
            loadImageIntoAvatar(null, null, ivAvatar, skipMemoryCache, resNoAvatar);

        } else {

            final Bitmap bm = getUserAvatar(userId);

            if (bm == null) {
                // The background step will not touch the view in this case, so the placeholder
                // avatar is shown now.
                if (skipBackgroundLoadIntoImage) {
                    loadImageIntoAvatar(null, null, ivAvatar, skipMemoryCache, resNoAvatar);
                }

                // Background load
                loadImageIntoAvatarBg(userId, ivAvatar, skipMemoryCache, skipBackgroundLoadIntoImage, resNoAvatar);

            } else {
                loadImageIntoAvatar(bm, userId, ivAvatar, skipMemoryCache, resNoAvatar);
            }
        }
	}

    public void setAvatarToImage(final Uri avatarUri, final ImageView ivAvatar, final int resLoading) {

        if (avatarUri == null) {
            Picasso.with(PackageUtils.getAppContext()).load(R.drawable.noavatar)
                    .noPlaceholder()
                    .into(ivAvatar);
        } else {
            RequestCreator requestCreator = Picasso.with(PackageUtils.getAppContext()).load(avatarUri);
            // A positive value is used as a drawable resource; 0 or less means no placeholder.
            if (resLoading > 0) {
                requestCreator.placeholder(resLoading);
            } else {
                requestCreator.noPlaceholder();
            }
            requestCreator.into(ivAvatar, new Callback() {

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // Tries once more with the Uri's string form, showing noavatar if that
                            // also fails.
                            Picasso.with(PackageUtils.getAppContext()).load(avatarUri.toString())
                                    .noPlaceholder()
                                    .error(R.drawable.noavatar)
                                    .into(ivAvatar);
                        }
                    });
        }
    }

    public void setAvatarToImage(final Uri avatarUri, final ImageView ivAvatar) {
        // 0 selects no placeholder.
        setAvatarToImage(avatarUri, ivAvatar, 0);
    }

}
