/*
 * Sends one search to every configured provider in parallel and returns each provider's results as
 * a separate list. The provider list comes from the searchFillRate app setting, where each key
 * names a provider type and each value is its fill rate. When nothing is parsed, the list falls
 * back to a single FORSHARED provider at 100. getSearchCloudFiles builds one SearchRequest with a
 * normalized query and starts one FutureTask per provider on the background executor. It then
 * waits for the tasks one after another and skips any that fail, time out or return nothing. Each
 * remaining list is trimmed to the provider's share of the limit. getCloudFileByProvider picks the
 * search Callable from the provider type, and getCloudFiles skips the search when the fill rate is
 * not positive.
 */
package com.zalnelia.search;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.zalnelia.client.CloudFile;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.forshared.SearchProvider;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.SettingsEntry;
import com.zalnelia.utils.SettingsParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class for searching files across the configured search providers
 */
public class GlobalFilesController {
    private static final String TAG = Log.getTag(GlobalFilesController.class);

    /**
     * Its package-private fields are set only by createSearchRequest. One instance is shared by
     * all provider tasks of a call, and the search classes read it without changing it.
     */
    public static class SearchRequest {
        int category;
        SearchRequestBuilder.CategorySearchExParam[] categorySearchExParams;
        String query;
        int offset;
        int limit;
    }

    /**
     * Each settings entry becomes one provider. A value that is not a number gets fill rate 0
     * through the strToInt fallback.
     */
    private static final SuspendValue<List<SearchProvider>> searchProviders = new SuspendValue<>(() -> {
        List<SearchProvider> providers = new ArrayList<>();
        for (SettingsEntry entry : SettingsParseUtils.parseSettings(PackageUtils.getAppProperties().searchFillRate().get())) {
            SearchProvider.Type type = SearchProvider.Type.getValue(entry.getKey());
            int fillRate = ConvertUtils.strToInt(entry.getValue(), 0);
            providers.add(new SearchProvider(type, fillRate));
        }

        if (providers.isEmpty()) {
            providers.add(new SearchProvider(SearchProvider.Type.FORSHARED, 100));
        }

        return providers;
    });

    private static List<SearchProvider> getSearchProviders() {
        return searchProviders.get();
    }

    public static List<List<CloudFile>> getSearchCloudFiles(int category,
                                                            SearchRequestBuilder.CategorySearchExParam[] categorySearchExParams,
                                                            String query, int offset, int limit,
                                                            boolean usingFillRate) {
        SearchRequest searchRequest = createSearchRequest(category, categorySearchExParams, query, offset, limit);

        // A HashMap gives no iteration order. Because of this, the order of the lists in the
        // result does not follow the order of the providers in the settings.
        Map<SearchProvider, FutureTask<List<CloudFile>>> searchTasks = new HashMap<>();
        for (final SearchProvider searchProvider : getSearchProviders()) {
            FutureTask<List<CloudFile>> task = new FutureTask<>(() ->
                    getCloudFileByProvider(searchProvider, searchRequest, usingFillRate));

            searchTasks.put(searchProvider, task);
            Executor.runInBackgroundAsync(task);
        }

        List<List<CloudFile>> totalCloudFiles = new ArrayList<>(limit);

        for (SearchProvider searchProvider : searchTasks.keySet()) {
            FutureTask<List<CloudFile>> searchTask = searchTasks.get(searchProvider);
            if (searchTask != null) {
                List<CloudFile> cloudFiles = null;
                try {
                    // Waits up to 10 seconds for each provider in turn. The tasks are already
                    // running at the same time, so later waits usually end sooner than the first.
                    cloudFiles = searchTask.get(10, TimeUnit.SECONDS);

                    Log.i(TAG, "Loaded for provider ", searchProvider.getType(), ": ", (long) ((cloudFiles != null) ? cloudFiles.size() : 0));

                } catch (InterruptedException e) {

                } catch (ExecutionException e) {
                    // A provider whose search threw is left out, and the other providers' results
                    // are still returned.
                    Log.e(TAG, "Skip results from provider by error: ", searchProvider.getType());
                    Log.e(TAG, e);

                } catch (TimeoutException e) {
                    Log.e(TAG, "Skip results from provider by timeout: ", searchProvider.getType());
                }

                if (!ArrayUtils.isEmpty(cloudFiles)) {
                    // Without fill rates each provider may supply the whole limit. With limit 20
                    // and a delta of 0.3 the share is 6; a delta of 0.01 gives 0, which Math.max
                    // raises to 1.
                    float deltaFillRate = (usingFillRate) ? searchProvider.getDeltaFillRate() : 1;
                    int providerLimit = Math.max((int) (limit * deltaFillRate), 1);
                    // Each kept list is a subList view of the provider's own list, cut to the
                    // smaller of its share and its size.
                    totalCloudFiles.add(cloudFiles.subList(0, Math.min(providerLimit, cloudFiles.size())));
                }
            }
        }

        return totalCloudFiles;
    }

    private static List<CloudFile> getCloudFileByProvider(SearchProvider provider,
                                                          SearchRequest searchRequest,
                                                          boolean usingFillRate) throws Exception {
        Log.i(TAG, "getCloudFileByProvider: ", provider);

        List<CloudFile> cloudFiles = null;

        float deltaFillRate = provider.getDeltaFillRate();
        // When fill rates are off, an enabled provider (delta above 0) searches as if it had the
        // full share. A delta of 0 or less is kept, so a disabled provider stays off either way.
        if (!usingFillRate && deltaFillRate > 0) {
            deltaFillRate = 1;
        }

        switch (provider.getType()) {
            case FORSHARED:
                cloudFiles = getCloudFiles(deltaFillRate, new ForSharedSearch(searchRequest));
                break;

            case SOUND_CLOUD:
                cloudFiles = getCloudFiles(deltaFillRate, new SoundCloudSearch(searchRequest));
                break;

            case GO_MUSIC:
            case FANSK_POP:
            case MAXICO_ROCK:
                cloudFiles = getCloudFiles(deltaFillRate, new TeltaVikSearch(provider.getType(), searchRequest));
                break;

            // An unknown type yields null, which the caller treats like an empty result.
            default:
                break;
        }

        return cloudFiles;
    }

    private static List<CloudFile> getCloudFiles(float deltaFillRate, Callable<List<CloudFile>> searchTask) throws Exception {
        List<CloudFile> cloudFiles = null;

        // A fill rate of 0 or less returns null without running the search task.
        if (deltaFillRate > 0) {
            cloudFiles = searchTask.call();
        }

        return cloudFiles;
    }

    private static SearchRequest createSearchRequest(int category,
                                                     SearchRequestBuilder.CategorySearchExParam[] categorySearchExParams,
                                                     String query, int offset, int limit) {
        SearchRequest searchRequest = new SearchRequest();

        searchRequest.category = category;
        searchRequest.categorySearchExParams = categorySearchExParams;
        // The query is normalized once here, so every provider receives the same text.
        searchRequest.query = ConvertUtils.normalizeQuery(query);
        searchRequest.offset = offset;
        searchRequest.limit = limit;

        return searchRequest;
    }
}
