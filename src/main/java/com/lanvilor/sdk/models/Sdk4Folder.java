/*
 * Carries a folder's fields: identity, naming, location, counts, ownership, access and status,
 * each with a plain getter and setter. The nested interfaces group string constants for access,
 * status and permission values, but no method here checks a field against them. equals and
 * hashCode both use all sixteen fields in the same order, so a change to any field affects
 * equality and feeds the hash.
 */
package com.lanvilor.sdk.models;

import com.lanvilor.sdk.utils.Utils;

import java.util.Date;

public class Sdk4Folder extends Sdk4Object {
    private String id;
    private String name;
    private String description;
    private String parentId;
    private String path;
    /**
     * Held as a mutable Date reference. setModified and getModified pass the same object, so
     * changing it outside the folder also changes this folder's equality and hash.
     */
    private Date modified;
    private String access;
    /**
     * Kept apart from numFiles; nothing here ties the two counts together or checks them against
     * zero.
     */
    private long numChildren;
    private long numFiles;
    private String ownerId;
    
    /**
     * permissions and userPermissions are separate free-form strings, compared separately in
     * equals; each stays null until set.
     */
    private String permissions;
    private boolean passwordProtected;
    
    private String folderLink;
    
    private String status;
    
    private boolean hasMembers;
    
    private String userPermissions;
    
    /**
     * Values for the access field by name only; setAccess accepts any string.
     */
    public interface ACCESS {
        String PUBLIC = "public";
        String PRIVATE = "private";
    }
    
    /**
     * Status constants; setStatus stores whatever it is given without checking against these.
     */
    public interface STATUSES {
        String NORMAL = "normal";
        String DELETED = "deleted";
        String TRASHED = "trashed";
        String CONFLICTED = "conflicted";
    }
    
    /**
     * Permission level constants, enforced neither by setPermissions nor by setUserPermissions.
     */
    public interface PERMISSIONS {
        String OWNER = "owner";
        String WRITE = "write";
        String READ = "read";
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public long getNumChildren() {
        return numChildren;
    }

    public void setNumChildren(long numChildren) {
        this.numChildren = numChildren;
    }

    public long getNumFiles() {
        return numFiles;
    }

    public void setNumFiles(long numFiles) {
        this.numFiles = numFiles;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public String getFolderLink() {
        return folderLink;
    }

    public void setFolderLink(String folderLink) {
        this.folderLink = folderLink;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isHasMembers() {
        return hasMembers;
    }

    public void setHasMembers(boolean hasMembers) {
        this.hasMembers = hasMembers;
    }

    public String getUserPermissions() {
        return userPermissions;
    }

    public void setUserPermissions(String userPermissions) {
        this.userPermissions = userPermissions;
    }

    /**
     * Returns false for subclasses too, since getClass must match exactly rather than by
     * instanceof.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Sdk4Folder sdk4Folder = (Sdk4Folder) o;

        // Each of the sixteen fields must match, and the chain stops at the first difference. The
        // primitive counts and flags are passed to Utils.isEquals like the references.
        return
            Utils.isEquals(id, sdk4Folder.id) &&
            Utils.isEquals(name, sdk4Folder.name) &&
            Utils.isEquals(description, sdk4Folder.description) &&
            Utils.isEquals(parentId, sdk4Folder.parentId) &&
            Utils.isEquals(path, sdk4Folder.path) &&
            Utils.isEquals(modified, sdk4Folder.modified) &&
            Utils.isEquals(access, sdk4Folder.access) &&
            Utils.isEquals(numChildren, sdk4Folder.numChildren) &&
            Utils.isEquals(numFiles, sdk4Folder.numFiles) &&
            Utils.isEquals(ownerId, sdk4Folder.ownerId) &&
            Utils.isEquals(permissions, sdk4Folder.permissions) &&
            Utils.isEquals(passwordProtected, sdk4Folder.passwordProtected) &&
            Utils.isEquals(folderLink, sdk4Folder.folderLink) &&
            Utils.isEquals(status, sdk4Folder.status) &&
            Utils.isEquals(hasMembers, sdk4Folder.hasMembers) &&
            Utils.isEquals(userPermissions, sdk4Folder.userPermissions)
            ;
    }

    /**
     * Uses exactly the fields that equals compares, which the equals/hashCode contract needs; a
     * field added to one must be added to the other.
     */
    @Override
    public int hashCode() {
        return Utils.hashCode(
            id, name, description, parentId, path, modified, access,
            numChildren, numFiles, ownerId, permissions, passwordProtected,
            folderLink, status, hasMembers, userPermissions
        );
    }
}
