/*
 * Blurs decoded images as a Picasso transformation and keeps each blurred bitmap in FileCache
 * under a key built from the source id and a cache file extension. The static setBackground
 * helpers attach a new transformation to a request for each ImageView or Target.
 * setDefaultLargeThumbnail loads a blurred default image once per resource id into a hidden holder
 * ImageView, then copies its drawable into later views instead of loading it again.
 */
package com.zalnelia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;

import java.util.Hashtable;

public class BackgroundTransformation implements Transformation {
    private static final String TAG = "BgTransformation";

    /**
     * Maps a drawable resource id to a holder ImageView, built on the application context, that
     * keeps the loaded blurred default image for later copies.
     */
    private static final Hashtable<Integer, ImageView> defImageViews = new Hashtable<>();

    public static final int BLUR_RADIUS_DEFAULT = 25;
    private int blurRadius;

    private final boolean isLargeThumbnail;
    private boolean withBlur = false;
    private String sourceId;
    private CacheType cacheType;
    private final String fileCacheType;

    public BackgroundTransformation(String sourceId, boolean withBlur,int blurRadius, CacheType cacheType, boolean isLargeThumbnail, String fileCacheType) {
        this.sourceId = sourceId;
        this.withBlur = withBlur;
        this.cacheType = cacheType;
        this.blurRadius = blurRadius;
        this.isLargeThumbnail = isLargeThumbnail;
        this.fileCacheType = fileCacheType;
    }

    public static void setDefaultLargeThumbnail(ImageView content, int imageId) {
        // In a layout editor preview the plain resource is shown without Picasso or the file
        // cache.
        if (content.isInEditMode()) {
            content.setImageResource(imageId);
        } else {
            Context context = content.getContext();
            Hashtable<Integer, ImageView> imageViews = defImageViews;
            ImageView defImg = imageViews.get(imageId);
            // A holder whose load has not finished has no drawable yet, so a call in that window
            // starts another load and replaces the stored holder.
            if (defImg != null && defImg.getDrawable() != null) {
                copyImage(defImg, content);
            } else {
                defImg = new ImageView(context.getApplicationContext());
                imageViews.put(imageId, defImg);
                // One request loads into both the holder, for later copies, and the requested
                // view, with blur on and a fixed source id for the cache key.
                setBackground(Picasso.with(context).load(imageId).noFade().noPlaceholder(), "default_thumb_audio", true, true, CacheType.USER, true, BLUR_RADIUS_DEFAULT, defImg, content);
            }
        }
    }

    private static void copyImage(ImageView original, ImageView duplicate) {
        if (original == null || duplicate == null) return;

        Drawable drawable = original.getDrawable();
        if (drawable != null)
            duplicate.setImageDrawable(drawable.mutate());
        else
            duplicate.setImageDrawable(null);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Picasso expects the input to be recycled when a different bitmap is returned, hence
        // true.
        return makeBackground(source, true);
    }

    public Bitmap makeBackground(Bitmap source, boolean isRecycleSource) {
        try {
            if (withBlur) {
                // The file cache is read first, so a blur for the same source id and extension is
                // computed once and read back afterwards.
                String cacheKey = FileCache.getKey(sourceId, fileCacheType);
                Bitmap blured = FileCache.getInstance().getBitmap(cacheKey, cacheType);
                if (blured == null) {
                    blured = BlurBuilder.blur(source, blurRadius, isLargeThumbnail);
                    FileCache.getInstance().putBitmap(cacheKey, blured, cacheType);
                }
                // The identity check keeps the returned bitmap alive when blur hands back its own
                // input, which blurSoft does for a zero-sized bitmap.
                if (isRecycleSource && source != blured) source.recycle();

                source = blured;
            }
        } catch (Throwable t) {
            // Every call that can throw runs before the recycle, so on failure the original
            // unblurred bitmap is returned intact.
            Log.e(TAG, t);
        }
        return source;
    }

    @Override
    public String key() {
        // Picasso uses this string in its memory cache key; source id abc, a large thumbnail and
        // radius 25 give BLUR_abc_1_25.
        return String.format("BLUR_%s_%d_%d", sourceId, isLargeThumbnail ? 1 : 0, blurRadius);
    }

    public static void setBackground(RequestCreator creator, String sourceId, boolean loadTarget, boolean withBlur, CacheType cacheType, boolean isLargeThumbnail, int blurRadius, ImageView... content) {
        // With loadTarget true each view gets a new transformation using the THUMBNAIL_BLUR
        // extension; otherwise the request loads into every view unchanged.
        if (loadTarget) {
            for (ImageView imageView : content)
                creator.transform(new BackgroundTransformation(sourceId, withBlur, blurRadius, cacheType, isLargeThumbnail, CacheFileType.THUMBNAIL_BLUR.getCacheFileExt())).into(imageView);
        } else {
            for (ImageView imageView : content)
                creator.into(imageView);
        }
    }

    public static void setBackground(RequestCreator creator, String sourceId, boolean loadTarget, boolean withBlur, CacheType cacheType, boolean isLargeThumbnail, int blurRadius, Target... content) {
        if (loadTarget) {
            for (Target target : content)
                creator.transform(new BackgroundTransformation(sourceId, withBlur, blurRadius, cacheType, isLargeThumbnail, CacheFileType.THUMBNAIL_BLUR.getCacheFileExt())).into(target);
        } else {
            for (Target target : content)
                creator.into(target);
        }
    }
}
