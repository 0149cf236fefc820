/*
 * Collects ContentProviderOperation objects and applies them in one applyBatch call on the
 * provider authority from BaseTable. It then gathers the target URIs of operations that changed
 * something and passes them to an optional callback and to NotifyChangeController. execute runs
 * the batch on the calling thread, or on a new thread when called from the UI thread. The queue is
 * emptied after every run, so the same instance can take more operations.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.zalnelia.provider.tables.BaseTable;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class BatchOperation {
    private static final String TAG = "BatchOperation";
    /**
     * Only the initial capacity of the two collections; batches are not split at this size.
     */
    private static final int MAX_OPERATIONS_PACK_SIZE = 50;

    public interface OnResultCallback {

        void onResult(HashSet<Uri> uris);
    }

    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>(MAX_OPERATIONS_PACK_SIZE);

    @NonNull
    private final HashSet<Uri> mResultUris = new HashSet<>(MAX_OPERATIONS_PACK_SIZE);

    private int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation operation) {
        mOperations.add(operation);
    }

    /**
     * A null values set is replaced by one _transaction=true entry, so the update still carries a
     * value. An empty where leaves the row choice to the URI alone.
     */
    public void addUpdate(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);

        if (values == null) {
            values = new ContentValues(1);
            values.put("_transaction", true);
        }
        builder.withValues(values);
        if (!StringUtils.isEmpty(where)) {
            builder.withSelection(where, selectionArgs);
        }
        add(builder.build());
    }

    public void addInsert(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);

        if (values == null) {
            values = new ContentValues(1);
            values.put("_transaction", true);
        }
        builder.withValues(values);
        if (!StringUtils.isEmpty(where)) {
            builder.withSelection(where, selectionArgs);
        }
        add(builder.build());
    }

    public void addDelete(Uri uri, String where, String[] selectionArgs) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        if (!StringUtils.isEmpty(where)) {
            builder.withSelection(where, selectionArgs);
        }
        add(builder.build());
    }

    private void onResult(OnResultCallback callback) {
        if (callback != null) {
            callback.onResult(mResultUris);
        }
        if (!mResultUris.isEmpty()) {
            NotifyChangeController.getInstance().notifyChange(mResultUris);
        }
    }

    /**
     * An empty queue calls back at once without touching the provider. If applyBatch throws, the
     * error is logged and nothing is collected, but the queue is still cleared and the callback
     * still runs.
     */
    private void executeOperations(OnResultCallback callback) {
        if (mOperations.size() == 0) {
            onResult(callback);
            return;
        }
        ContentProviderResult[] results = null;
        try {
            final ContentResolver resolver = PackageUtils.getContentResolver();
            results = resolver.applyBatch(BaseTable.AUTHORITY(), mOperations);
        } catch (OperationApplicationException | RemoteException e) {
            Log.e(TAG, "Execute failed: " + e.getMessage(), e);
        }
        if (results != null) {
            // results[i] belongs to mOperations[i]. An insert reports a uri and an update or
            // delete reports a count; for example, a delete that removed 3 rows records its URI,
            // while an update matching 0 rows does not. The operation's own URI is recorded, not
            // the inserted row's.
            for (int i = 0; i < mOperations.size(); i++) {
                final ContentProviderOperation operation = mOperations.get(i);
                final ContentProviderResult result = results[i];
                if (result.uri != null) {
                    mResultUris.add(operation.getUri());
                } else if (result.count != null && result.count > 0) {
                    mResultUris.add(operation.getUri());
                }
            }
        }
        mOperations.clear();
        onResult(callback);
    }

    /**
     * Starts a fresh thread on every call, so the callback runs off the UI thread.
     */
    public void executeAsync(OnResultCallback callback) {
        new Thread(() -> {
            executeOperations(callback);
        }).start();
    }

    public void execute() {
        execute(null);
    }

    public void execute(OnResultCallback callback) {
        if (PackageUtils.isUIThread()) {
            executeAsync(callback);
        } else {
            executeOperations(callback);
        }
    }
}
