/*
 * Builds folder API paths from templates such as "folders/%s/children" and sends them through the
 * inherited execute. Array wrapper models are unwrapped into plain arrays of folders, files or
 * members. Listing calls add limit and offset with the inherited addLimitOffsetToParams and add a
 * search query only when it is non-empty. Optional new names for copy, move and untrash are also
 * sent only when non-empty. Member calls work under "folders/{id}/members", and getSourceIdByUri
 * reads a folder id back out of a path.
 */
package com.lanvilor.sdk.apis;

import android.net.Uri;
import android.text.TextUtils;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.models.Sdk4FileArray;
import com.lanvilor.sdk.models.Sdk4Folder;
import com.lanvilor.sdk.models.Sdk4FolderArray;
import com.lanvilor.sdk.models.Sdk4Member;
import com.lanvilor.sdk.models.Sdk4MemberArray;

import java.util.List;

@SuppressWarnings("unused")
public class FoldersRequestBuilder extends RequestBuilder {

    private static final String REQUEST_PARAM_NAME = "name";
    private static final String REQUEST_PARAM_DESCRIPTION = "description";
    private static final String REQUEST_PARAM_ACCESS = "access";
    private static final String REQUEST_PARAM_PERMISSIONS = "permissions";
    private static final String REQUEST_PARAM_FOLDER_ID = "folderId";
    private static final String REQUEST_PARAM_TYPE = "type";
    private static final String REQUEST_PARAM_TYPE_EMAIL = "email";
    private static final String REQUEST_PARAM_VALUE = "value";
    private static final String REQUEST_PARAM_QUERY = "query";
    private static final String URL_FOLDER_WITH_ID = "folders/%s";
    private static final String URL_FOLDER_CHILDREN = "folders/%s/children";
    private static final String URL_FOLDER_FILES = "folders/%s/files";
    private static final String URL_FOLDER_COPY = "folders/%s/copy";
    private static final String URL_FOLDER_MOVE = "folders/%s/move";
    private static final String URL_FOLDER_TRASH = "folders/%s/trash";
    private static final String URL_FOLDER_UNTRASH = "folders/%s/untrash";
    private static final String URL_FOLDER_MEMBERS = "folders/%s/members";
    private static final String URL_FOLDER_MEMBER = "folders/%s/members/%s";

    private static final String FOLDERS = "folders";

    /**
     * Each helper fills the folder id, and the member id where needed, into its template. The
     * result is a path relative to the API root.
     */
    private static String FOLDER(final String folderId) {
        return String.format(URL_FOLDER_WITH_ID, folderId);
    }

    private static String FOLDER_CHILDREN(final String folderId) {
        return String.format(URL_FOLDER_CHILDREN, folderId);
    }

    private static String FOLDER_FILES(final String folderId) {
        return String.format(URL_FOLDER_FILES, folderId);
    }

    private static String FOLDER_COPY(final String folderId) {
        return String.format(URL_FOLDER_COPY, folderId);
    }

    private static String FOLDER_MOVE(final String folderId) {
        return String.format(URL_FOLDER_MOVE, folderId);
    }

    private static String FOLDER_TRASH(final String folderId) {
        return String.format(URL_FOLDER_TRASH, folderId);
    }

    private static String FOLDER_UNTRASH(final String folderId) {
        return String.format(URL_FOLDER_UNTRASH, folderId);
    }

    private static String FOLDER_MEMBERS(final String folderId) {
        return String.format(URL_FOLDER_MEMBERS, folderId);
    }

    private static String FOLDER_MEMBER(final String folderId, String memberId) {
        return String.format(URL_FOLDER_MEMBER, folderId, memberId);
    }

    /**
     * Returns the segment after the first "folders" segment that has a following segment. For
     * example, ".../folders/f1/members/m2" yields "f1". A path with no such segment returns null.
     */
    @Override
    public String getSourceIdByUri(Uri apiUri) {
        List<String> segments = apiUri.getPathSegments();
        for (int i = 0; i < segments.size(); i++) {
            if (TextUtils.equals(segments.get(i), "folders")) {
                if (i < segments.size() - 1) {
                    return segments.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * The constants are lowercase, so name() gives the values sent as permissions: "read" or
     * "write".
     */
    public enum PermissionType {read, write}

    public FoldersRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    public Sdk4Folder get(String folderId) throws ForsharedSdkException {
        return get(folderId, false);
    }

    public Sdk4Folder get(String folderId, boolean isGalleryRequest) throws ForsharedSdkException {
        return execute(FOLDER(folderId), RequestExecutor.Method.GET, null, isGalleryRequest, Sdk4Folder.class);
    }

    public Sdk4Folder[] getChildren(String folderId, int offset, int limit, String query) throws ForsharedSdkException {
        return getChildren(folderId, false, offset, limit, query);
    }

    public Sdk4Folder[] getChildren(String folderId, boolean isGalleryRequest, int offset, int limit, String query) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        // The public signature takes offset before limit, but the helper receives limit first.
        addLimitOffsetToParams(params, limit, offset);

        // A null or empty query is left out of the request rather than sent as an empty value.
        if (!TextUtils.isEmpty(query)) {
            params.put(REQUEST_PARAM_QUERY, query);
        }

        return execute(FOLDER_CHILDREN(folderId), RequestExecutor.Method.GET, params, isGalleryRequest, Sdk4FolderArray.class).getFolders();
    }

    public Sdk4File[] getFiles(String folderId, int offset, int limit, String query) throws ForsharedSdkException {
        return getFiles(folderId, false, offset, limit, query);
    }

    public Sdk4File[] getFiles(String folderId, boolean isGalleryRequest, int offset, int limit, String query) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        addLimitOffsetToParams(params, limit, offset);
        // Asks for the same four extra fields that FilesRequestBuilder.get uses by default, so
        // listed files carry EXIF, ID3, APK and description data.
        FilesRequestBuilder.setRequestParamAddFields(params, new FilesRequestBuilder.AddField[] {FilesRequestBuilder.AddField.EXIF, FilesRequestBuilder.AddField.ID3, FilesRequestBuilder.AddField.APK_INFO, FilesRequestBuilder.AddField.DESCRIPTION});

        if (!TextUtils.isEmpty(query)) {
            params.put(REQUEST_PARAM_QUERY, query);
        }

        // The Sdk4FileArray wrapper is unwrapped to its files array.
        return execute(FOLDER_FILES(folderId), RequestExecutor.Method.GET, params, isGalleryRequest, Sdk4FileArray.class).getFiles();
    }

    public Sdk4Folder update(Sdk4Folder folder) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_NAME, folder.getName());
        params.put(REQUEST_PARAM_DESCRIPTION, folder.getDescription());
        params.put(REQUEST_PARAM_ACCESS, folder.getAccess());
        params.put(REQUEST_PARAM_PERMISSIONS, folder.getPermissions());

        return execute(FOLDER(folder.getId()), RequestExecutor.Method.PUT, params, Sdk4Folder.class);
    }

    /**
     * Sends the same fields as update except the name, so a PUT from here does not carry the
     * folder name.
     */
    public Sdk4Folder updateParams(Sdk4Folder folder) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_DESCRIPTION, folder.getDescription());
        params.put(REQUEST_PARAM_ACCESS, folder.getAccess());
        params.put(REQUEST_PARAM_PERMISSIONS, folder.getPermissions());

        return execute(FOLDER(folder.getId()), RequestExecutor.Method.PUT, params, Sdk4Folder.class);
    }

    /**
     * The folderId argument is sent as the folderId parameter of a POST to the "folders"
     * collection, not placed in the path.
     */
    public Sdk4Folder create(String folderId, String folderName, String description) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_FOLDER_ID, folderId);
        params.put(REQUEST_PARAM_NAME, folderName);
        params.put(REQUEST_PARAM_DESCRIPTION, description);

        return execute(FOLDERS, RequestExecutor.Method.POST, params, Sdk4Folder.class);
    }

    public Sdk4Folder copy(String folderId, String targetFolderId, String newName) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_FOLDER_ID, targetFolderId);

        // Unlike the file copy, an empty or null name is left out here, so the server gets only
        // the target folder.
        if (!TextUtils.isEmpty(newName)) {
            params.put(REQUEST_PARAM_NAME, newName);
        }

        return execute(FOLDER_COPY(folderId), RequestExecutor.Method.POST, params, Sdk4Folder.class);
    }

    /**
     * The two-argument copy and move pass a null name, which the check above drops.
     */
    public Sdk4Folder copy(String folderId, String targetFolderId) throws ForsharedSdkException {
        return copy(folderId, targetFolderId, null);
    }

    public Sdk4Folder move(String folderId, String targetFolderId, String newName) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_FOLDER_ID, targetFolderId);

        if (!TextUtils.isEmpty(newName)) {
            params.put(REQUEST_PARAM_NAME, newName);
        }

        return execute(FOLDER_MOVE(folderId), RequestExecutor.Method.POST, params, Sdk4Folder.class);
    }

    public Sdk4Folder move(String folderId, String targetFolderId) throws ForsharedSdkException {
        return move(folderId, targetFolderId, null);
    }

    public Sdk4Folder trash(String folderId) throws ForsharedSdkException {
        return execute(FOLDER_TRASH(folderId), RequestExecutor.Method.POST, null, Sdk4Folder.class);
    }

    /**
     * An empty parameter object is sent when there is no new name, rather than null as in trash.
     */
    public Sdk4Folder untrash(String folderId, String newName) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();

        if (!TextUtils.isEmpty(newName)) {
            params.put(REQUEST_PARAM_NAME, newName);
        }

        return execute(FOLDER_UNTRASH(folderId), RequestExecutor.Method.POST, params, Sdk4Folder.class);
    }

    public void delete(String folderId) throws ForsharedSdkException {
        // No model class is given, and nothing is read from the result.
        execute(FOLDER(folderId), RequestExecutor.Method.DELETE, null);
    }

    public Sdk4Member[] getMembers(String folderId, int offset, int limit, String query) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        // Members are always requested without the gallery flag, unlike folders and files.
        addLimitOffsetToParams(params, limit, offset);

        if (!TextUtils.isEmpty(query)) {
            params.put(REQUEST_PARAM_QUERY, query);
        }

        // The Sdk4MemberArray wrapper is unwrapped to its members array.
        return execute(FOLDER_MEMBERS(folderId), RequestExecutor.Method.GET, params, Sdk4MemberArray.class).getMembers();
    }

    public Sdk4Member getMember(String folderId, String memberId) throws ForsharedSdkException {
        return execute(FOLDER_MEMBER(folderId, memberId), RequestExecutor.Method.GET, null, Sdk4Member.class);
    }

    public void deleteMember(String folderId, String memberId) throws ForsharedSdkException {
        execute(FOLDER_MEMBER(folderId, memberId), RequestExecutor.Method.DELETE, null);
    }

    /**
     * A member is always added by email. The type is fixed to "email", and the address goes in
     * value. A null permissions argument throws NullPointerException at name() before any request
     * is sent.
     */
    public void createMember(String folderId, String email, PermissionType permissions) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_TYPE, REQUEST_PARAM_TYPE_EMAIL);
        params.put(REQUEST_PARAM_VALUE, email);
        params.put(REQUEST_PARAM_PERMISSIONS, permissions.name());
        execute(FOLDER_MEMBERS(folderId), RequestExecutor.Method.POST, params);
    }

    /**
     * Only the permissions are sent. The member id in the path comes from the given Sdk4Member.
     */
    public void updateMember(String folderId, Sdk4Member sdk4Member) throws ForsharedSdkException {
        HttpParameters params = new HttpParameters();
        params.put(REQUEST_PARAM_PERMISSIONS, sdk4Member.getPermissions());
        execute(FOLDER_MEMBER(folderId, sdk4Member.getId()), RequestExecutor.Method.PUT, params);
    }

}
