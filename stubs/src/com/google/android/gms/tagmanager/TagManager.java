// Stand-in for com.google.android.gms.tagmanager.TagManager (Tag Manager v4, not served). Nothing
// is fetched from the network: the container is always the default one bundled as a raw resource.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class TagManager {

    private static final String TAG = "TagManager";
    private static TagManager instance;

    private final Context context;
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verbose = enabled;
    }

    /**
     * The result is ready at once: a container read from the JSON object in defaultContainerResourceId.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        String json = "{}";
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            json = out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "Default container " + containerId + " not readable", e);
        }
        if (verbose) {
            Log.v(TAG, "Container " + containerId + ": " + json);
        }
        return new ReadyResult(new ContainerHolder(new Container(containerId, json)));
    }

    private static class ReadyResult extends PendingResult<ContainerHolder> {
        private final ContainerHolder holder;
        private boolean canceled;

        ReadyResult(ContainerHolder holder) {
            this.holder = holder;
        }

        @Override
        public ContainerHolder await() {
            return holder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return holder;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
            // Unlike the SDK, which posts a ready result's callback through a handler, this stub
            // runs it synchronously inside setResultCallback, so code after the call runs after
            // the callback.
            if (!canceled) {
                callback.onResult(holder);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time,
                TimeUnit unit) {
            // The timeout is ignored, since the result already exists.
            setResultCallback(callback);
        }
    }
}
