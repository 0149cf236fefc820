/*
 * Keeps one process-wide NativeBannerLoader per ad id and layout resource, so slots sharing both
 * also share the loader's queue and cache. The key joins them with an underscore, so "ad1" with
 * layout 5 gives "ad1_5". Lookup and creation happen under one lock, so the factory runs once per
 * key and concurrent first callers receive the same loader.
 */
package zalnelia.adsbase.base;

import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class NativeBannerManager {
    private static final SuspendValue<NativeBannerManager> sInstance = new SuspendValue<>(NativeBannerManager::new);

    private final Map<String, NativeBannerLoader> bannerLoaders = new HashMap<>();

    public interface OnCreateBannerLoader {
        NativeBannerLoader onCreate(String adId, int layoutResId);
    }

    public static NativeBannerManager getInstance() {
        return sInstance.get();
    }

    public NativeBannerLoader getBannerLoader(String adId, int layoutResId, OnCreateBannerLoader onCreate) {
        final String key = StringUtils.concat(adId, "_", String.valueOf(layoutResId));
        synchronized (bannerLoaders) {
            NativeBannerLoader loader = bannerLoaders.get(key);
            if (loader == null) {
                loader = onCreate.onCreate(adId, layoutResId);
                bannerLoaders.put(key, loader);
            }
            return loader;
        }
    }
}
