// Stand-in for com.vpaliy.soundcloud.SoundCloud (SoundCloud-API client by vpaliy, a fork with
// Builder.setApiKey; JitPack only, not served). Written from its callers: a Retrofit 2 + RxJava 2
// client of https://api.soundcloud.com/ whose every request carries client_id=<the builder's
// current key>, so setApiKey after build() switches the key of the built client too.
package com.vpaliy.soundcloud;

import android.content.Context;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class SoundCloud {

    private final SoundCloudService soundCloudService;

    private SoundCloud(SoundCloudService soundCloudService) {
        this.soundCloudService = soundCloudService;
    }

    public SoundCloudService getSoundCloudService() {
        return soundCloudService;
    }

    public static class Builder {
        private static final String API_QUERY = "client_id";
        private static final String API_URL = "https://api.soundcloud.com/";

        private volatile String apiKey;
        private String baseUrl = API_URL;
        private Interceptor interceptor;

        public Builder(Context context, String apiKey) {
            if (apiKey == null || context == null) {
                throw new IllegalArgumentException("ClientId or Context cannot be null");
            }
            this.apiKey = apiKey;
        }

        /** Runs on every request, before the client id is added. */
        public Builder setInterceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        /** The client id sent from now on, also by clients already built. */
        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /** Server to call instead of api.soundcloud.com (e.g. a local stand-in). */
        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
            return this;
        }

        private Interceptor apiKeyInterceptor() {
            return chain -> {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().setQueryParameter(API_QUERY, apiKey).build();
                return chain.proceed(request.newBuilder().url(url).build());
            };
        }

        public SoundCloud build() {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            if (interceptor != null) {
                client.addInterceptor(interceptor);
            }
            client.addInterceptor(apiKeyInterceptor());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client.build())
                    .build();
            return new SoundCloud(retrofit.create(SoundCloudService.class));
        }
    }
}
