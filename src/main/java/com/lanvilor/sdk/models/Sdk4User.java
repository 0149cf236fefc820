/*
 * Carries a user account's profile, plan, storage figures, status and timestamps as plain fields
 * with getters and setters. The nested interfaces group string constants for plan, status and
 * search settings, but no setter checks input against them. equals, hashCode and toString each
 * cover all eighteen fields, so a new field should be added to all three.
 */
package com.lanvilor.sdk.models;

import com.lanvilor.sdk.utils.Utils;

public class Sdk4User extends Sdk4Object {

    /**
     * The plan names differ in case and spacing from one another; a plain String.equals against
     * plan matches only that exact text.
     */
    public interface PLANS {
        String FREE = "FREE";
        String FREE_TRIAL = "Free Trial";
        String PREMIUM = "Premium";
    }

    /**
     * Status constants; setStatus takes any string, including one not listed here.
     */
    public interface STATUSES {
        String ACTIVE = "active";
        String TRIAL = "trial";
        String LOCKED = "locked";
    }

    /**
     * Values for allowSearch by name only; setAllowSearch does not check them.
     */
    public interface ALLOW_SEARCH_STATUS {
        String ENABLED = "enabled";
        String DISABLED = "disabled";
    }

    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String plan;
    /**
     * freeSpace, totalSpace and uploadSizeLimit are longs stored as given. No method here checks
     * that free space stays within total space or that the values are non-negative.
     */
    private long freeSpace;
    private long totalSpace;
    private long uploadSizeLimit;
    private String rootFolderId;
    private String profileUrl;
    /**
     * An int, unlike verified and status, which are strings; this class does not interpret its
     * value anywhere.
     */
    private int lock;
    private String verified;
    private String status;
    private String timeZone;
    /**
     * created, lastLogin and expiration stay raw strings. Nothing here parses them, so their
     * format is whatever the setters receive.
     */
    private String created;
    private String lastLogin;
    private String expiration;
    private String allowSearch;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getUploadSizeLimit() {
        return uploadSizeLimit;
    }

    public void setUploadSizeLimit(long uploadSizeLimit) {
        this.uploadSizeLimit = uploadSizeLimit;
    }

    public String getRootFolderId() {
        return rootFolderId;
    }

    public void setRootFolderId(String rootFolderId) {
        this.rootFolderId = rootFolderId;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public String getVerified() {
        return verified;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getAllowSearch() {
        return allowSearch;
    }

    public void setAllowSearch(String allowSearch) {
        this.allowSearch = allowSearch;
    }

    /**
     * An exact class match is required, so a subclass instance never equals a Sdk4User.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Sdk4User sdk4User = (Sdk4User) o;

        // All eighteen fields must match, including the numeric space figures and lock, which go
        // through Utils.isEquals like the strings.
        return
            Utils.isEquals(id, sdk4User.id) &&
            Utils.isEquals(firstName, sdk4User.firstName) &&
            Utils.isEquals(lastName, sdk4User.lastName) &&
            Utils.isEquals(email, sdk4User.email) &&
            Utils.isEquals(plan, sdk4User.plan) &&
            Utils.isEquals(freeSpace, sdk4User.freeSpace) &&
            Utils.isEquals(totalSpace, sdk4User.totalSpace) &&
            Utils.isEquals(uploadSizeLimit, sdk4User.uploadSizeLimit) &&
            Utils.isEquals(rootFolderId, sdk4User.rootFolderId) &&
            Utils.isEquals(profileUrl, sdk4User.profileUrl) &&
            Utils.isEquals(lock, sdk4User.lock) &&
            Utils.isEquals(verified, sdk4User.verified) &&
            Utils.isEquals(status, sdk4User.status) &&
            Utils.isEquals(timeZone, sdk4User.timeZone) &&
            Utils.isEquals(created, sdk4User.created) &&
            Utils.isEquals(lastLogin, sdk4User.lastLogin) &&
            Utils.isEquals(expiration, sdk4User.expiration) &&
            Utils.isEquals(allowSearch, sdk4User.allowSearch)
            ;
    }

    /**
     * Hashes the same eighteen fields that equals compares, as the equals/hashCode contract needs.
     */
    @Override
    public int hashCode() {
        return Utils.hashCode(
            id, firstName, lastName, email, plan, freeSpace, totalSpace, uploadSizeLimit,
            rootFolderId, profileUrl, lock, verified, status, timeZone, created, lastLogin,
            expiration, allowSearch
        );
    }

    /**
     * String fields are wrapped in single quotes and numbers are not; a null string field prints
     * as 'null' inside the quotes. The email and the names appear in full.
     */
    @Override
    public String toString() {
        return "Sdk4User{" +
                "id='" + id + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", plan='" + plan + '\'' +
                ", freeSpace=" + freeSpace +
                ", totalSpace=" + totalSpace +
                ", uploadSizeLimit=" + uploadSizeLimit +
                ", rootFolderId='" + rootFolderId + '\'' +
                ", profileUrl='" + profileUrl + '\'' +
                ", lock=" + lock +
                ", verified='" + verified + '\'' +
                ", status='" + status + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", created='" + created + '\'' +
                ", lastLogin='" + lastLogin + '\'' +
                ", expiration='" + expiration + '\'' +
                ", allowSearch='" + allowSearch + '\'' +
                '}';
    }
}
