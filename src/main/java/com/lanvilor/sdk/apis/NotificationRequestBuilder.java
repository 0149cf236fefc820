package com.lanvilor.sdk.apis;

import android.text.TextUtils;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.models.Sdk4FileArray;
import com.lanvilor.sdk.models.Sdk4Folder;
import com.lanvilor.sdk.models.Sdk4FolderArray;
import com.lanvilor.sdk.models.Sdk4Notification;
import com.lanvilor.sdk.models.Sdk4NotificationArray;

/**
 * Allows to get info about existing notifications for signed user.
 *
 */
public class NotificationRequestBuilder extends RequestBuilder {

    /**
     * Paths are relative to the root API URL and are appended as already-encoded segments, so an
     * id containing a slash or reserved character is not escaped here.
     */
    static private final String URL_NOTIFICATIONS = "user/notifications";
    static private final String URL_NOTIFICATION  = "user/notifications/%s";
    static private final String URL_NOTIFICATION_FILE  = "user/notifications/%s/files";
    static private final String URL_NOTIFICATION_FOLDER  = "user/notifications/%s/folders";

    static final private String PARAM_STATUS  = "status";
    static final private String PARAM_TYPE = "type";

    /**
     * The id is substituted verbatim; a null id formats as the text "null" instead of failing.
     */
    static private String NOTIFICATION(String id) {
        return String.format(URL_NOTIFICATION, id);
    }

    static private String NOTIFICATIONS() {
        return URL_NOTIFICATIONS;
    }

    static private String NOTIFICATION_FILES(String id) {
        return String.format(URL_NOTIFICATION_FILE, id);
    }

    static private String NOTIFICATION_FOLDERS(String id) {
        return String.format(URL_NOTIFICATION_FOLDER, id);
    }

    public NotificationRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    /**
     * Obtain information about notification by input ID.
     * @param idNotification - unique notification ID
     * @return information about notification
     * @throws ForsharedSdkException
     */
    public Sdk4Notification get(final String idNotification) throws ForsharedSdkException {
        // No query parameters are passed, but the default locale parameter is still added by the
        // base class.
        return execute(NOTIFICATION(idNotification), RequestExecutor.Method.GET, null, Sdk4Notification.class);
    }

    /**
     * Obtain information about notification by input filter.
     * @param limit - limit of notifications in result
     * @param offset - offset of notifications in result
     * @return information about notification
     * @throws ForsharedSdkException
     */
    public Sdk4Notification[] list(final int limit, final int offset) throws ForsharedSdkException {
        final HttpParameters params = new HttpParameters();
        // Throws IllegalArgumentException before any request when limit is outside 1..100 or
        // offset is negative.
        addLimitOffsetToParams(params, limit, offset);

        return execute(NOTIFICATIONS(), RequestExecutor.Method.GET, params, Sdk4NotificationArray.class).getNotifications();
    }

    /**
     * Obtain information about notification by input filter.
     * @param status - necessary status of notification
     * @param type - necessary type of notification
     * @return information about notification
     * @throws ForsharedSdkException
     */
    public Sdk4Notification[] list(final String status, final String type) throws ForsharedSdkException {
        final HttpParameters params = new HttpParameters();
        // Empty or null filters are left out entirely, so passing both as null lists notifications
        // unfiltered.
        if (!TextUtils.isEmpty(status)) {
            params.put(PARAM_STATUS, status);
        }
        if (!TextUtils.isEmpty(type)) {
            params.put(PARAM_TYPE, type);
        }

        return execute(NOTIFICATIONS(), RequestExecutor.Method.GET, params, Sdk4NotificationArray.class).getNotifications();
    }

    /** Set status for notification by input ID.
     * @param idNotification - unique notification ID
     * @param status - status to set
     * @throws ForsharedSdkException
     */
    public Sdk4Notification setStatus(final String idNotification, final String status) throws ForsharedSdkException {
        final HttpParameters params = new HttpParameters();
        // Status is sent even when null or empty, unlike the filtered list call.
        params.put(PARAM_STATUS, status);

        // Uses PUT on the single-notification path, while acceptAction uses POST on the same path.
        return execute(NOTIFICATION(idNotification), RequestExecutor.Method.PUT, params, Sdk4Notification.class);
    }

    /** Return files changed by notification.
     * @param idNotification - unique notification ID
     * @return - list of changed files
     * @throws ForsharedSdkException
     */
    public Sdk4File[] listFiles(final String idNotification) throws ForsharedSdkException {
        return execute(NOTIFICATION_FILES(idNotification), RequestExecutor.Method.GET, null, Sdk4FileArray.class).getFiles();
    }

    /** Return folders changed by notification.
     * @param idNotification - unique notification ID
     * @return - list of changed folders
     * @throws ForsharedSdkException
     */
    public Sdk4Folder[] listFolders(final String idNotification) throws ForsharedSdkException {
        return execute(NOTIFICATION_FOLDERS(idNotification), RequestExecutor.Method.GET, null, Sdk4FolderArray.class).getFolders();
    }

    /**
     * Perform notification default action by input ID.
     * @param idNotification - unique notification ID
     * @return information about notification
     * @throws ForsharedSdkException
     */
    public Sdk4Notification acceptAction(final String idNotification) throws ForsharedSdkException {
        // Sends no parameters besides the default locale.
        return execute(NOTIFICATION(idNotification), RequestExecutor.Method.POST, null, Sdk4Notification.class);
    }
}
