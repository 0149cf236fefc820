/*
 * Holds a user profile and adds derived views: a display name, a temporary-account flag and a
 * 14-day staleness check. createOwner instead builds an SDK user from the locally stored account
 * through UserUtils.
 */
package com.zalnelia.client;

import com.lanvilor.sdk.models.Sdk4User;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.util.Date;

public class CloudUser extends CloudObject {
    public enum TempType {
        NONE(0),
        FAKE_EMAIL(1);

        final int value;
        TempType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Decodes a stored code: 1 gives FAKE_EMAIL, and every other value, including 0, gives
         * NONE.
         */
        public static TempType setValue(final int value) {
            switch (value) {
                case 1:
                    return FAKE_EMAIL;
            }
            return NONE;
        }

        @Override
        public String toString() {
            // Prints the numeric code, so FAKE_EMAIL prints 1, which is the value setValue reads
            // back.
            return String.valueOf(value);
        }
    }

    public static final String PLAN_FREE = "FREE";
    public static final String PLAN_FREE_TRIAL = "Free Trial";
    public static final String PLAN_PREMIUM = "Premium";

    public static final String STATUS_LOCKED = "locked";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_TRIAL = "trial";

    /**
     * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1 209 600 000.
     */
    private static final long NEW_USERS_DATE_DELTA = 14 * 24 * 60 * 60 * 1000L;

    private String userId;
    private String firstName;
    private String lastName;
    private String email;
    private String profileUrl;
    private Date modified;
    private TempType tempType;

    public CloudUser(final String userId, final String firstName, final String lastName,
                     final String email, final String profileUrl, final Date modified, final TempType tempType) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.profileUrl = profileUrl;
        this.modified = modified;
        this.tempType = tempType;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        // A null name reads as an empty string, so getFullName never formats the word null.
        return firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public Date getModified() {
        return modified;
    }

    public TempType getTempType() {
        return tempType;
    }

    public static Sdk4User createOwner() {
        final Sdk4User user = new Sdk4User();
        user.setId(UserUtils.getUserId());
        user.setFirstName(UserUtils.getFirstName());
        user.setLastName(UserUtils.getLastName());
        user.setEmail(UserUtils.getEmail());
        user.setProfileUrl(UserUtils.getProfileUrl());

        return user;
    }

    /**
     * Uses the absolute gap, so a modified date more than 14 days in the future also counts as
     * needing an update. A null modified date throws NullPointerException.
     */
    public boolean needUpdate() {
        return Math.abs(System.currentTimeMillis() - getModified().getTime()) > NEW_USERS_DATE_DELTA;
    }

    /**
     * Cutoff timestamp: a modified date before it is more than 14 days old.
     */
    public static long getUpdateTimeLimit() {
        return (System.currentTimeMillis() - NEW_USERS_DATE_DELTA);
    }

    /**
     * A null tempType counts as temporary, since only NONE returns false.
     */
    public boolean isTemporary() {
        return tempType != TempType.NONE;
    }

    public String getFullName() {
        // For example, a null first name and the last name "Ray" format to " Ray", which trims to
        // "Ray". When both names are empty, the email is returned instead.
        final String fullName = String.format("%s %s", getFirstName(), getLastName()).trim();
        return StringUtils.isEmpty(fullName) ? getEmail() : fullName;
    }

}
