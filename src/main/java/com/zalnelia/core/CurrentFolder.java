/*
 * Holds a serializable snapshot of one folder's identity: source id, parent, owner, name, path and
 * permissions. It is built from explicit values or copied from a CloudFolder. Only the name can
 * change afterwards. Folder classification delegates to CloudFolder and LocalFileUtils using the
 * source id, and local path resolution follows the same rules as ContentsCursor's.
 */
package com.zalnelia.core;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.download.Helpers;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.StringUtils;

import java.io.File;
import java.io.Serializable;

public class CurrentFolder implements Serializable {

    private String sourceId;
    private String parentId;
    private String ownerId;
    private String name;
    private String path;
    private String userPermissions;

    public CurrentFolder(String sourceId, String parentId, String ownerId, String name, String path, String userPermissions) {
        super();
        this.sourceId = sourceId;
        this.parentId = parentId;
        this.ownerId = ownerId;
        this.name = name;
        this.path = path;
        this.userPermissions = userPermissions;
    }

    public CurrentFolder(CloudFolder cloudFolder) {
        super();
        this.sourceId = cloudFolder.getSourceId();
        this.parentId = cloudFolder.getParentId();
        this.ownerId = cloudFolder.getOwnerId();
        this.name = cloudFolder.getName();
        this.path = cloudFolder.getPath();
        this.userPermissions = cloudFolder.getUserPermissions();
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getUserPermissions() {
        return userPermissions;
    }

    public boolean isRoot() {
        return CloudFolder.isUserRoot(getSourceId());
    }

    public boolean isTop() {
        return CloudFolder.isTop(getSourceId());
    }

    public int getFolderType() {
        return CloudFolder.getFolderType(getSourceId());
    }

    public boolean isLocalFolder() {
        return LocalFileUtils.isLocalFileId(getSourceId());
    }

    /**
     * A local folder's path is already local. A cloud path is mapped through Helpers, and an empty
     * path gives null.
     */
    public String getLocalPath() {
        if (isLocalFolder()) {
            return getPath();
        } else {
            return StringUtils.isEmpty(path) ? null : Helpers.getLocalFilePath(path);
        }
    }

    /**
     * False for an empty path. Otherwise it checks whether the local counterpart of the cloud path
     * exists on disk.
     */
    public boolean isExistOnLocal() {
        if (!StringUtils.isEmpty(path)) {
            String localPath = Helpers.getLocalPath(path);
            File localFile = new File(localPath);
            return localFile.exists();
        } else {
            return false;
        }
    }
}
