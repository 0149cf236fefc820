/*
 * Models a notification: its type and status strings, highlight flag, sender, creation date,
 * title, body and optional asset fields, on top of CloudObject's source id and state.
 * fromSdkNotification and fromSdkNotifications build instances from Sdk4Notification objects and
 * derive the highlight flag from the status. The string constants are the stored values, and
 * NotificationStatusValues and NotificationTypes map those strings to enum constants with numeric
 * ids and back, returning a NONE constant when nothing matches. getImageForNotificationType picks
 * a drawable resource directly from a raw type string.
 */
package com.zalnelia.client;

import com.lanvilor.sdk.models.Sdk4Notification;
import com.zalnelia.lib.core.R;
import com.zalnelia.utils.StringUtils;

import java.util.Date;
import java.util.EnumSet;

public class CloudNotification extends CloudObject {
	
	/**
	 * Each TYPE_ string is also what the matching NotificationTypes constant returns from
	 * toString, which is how NotificationTypes.getEnum(String) maps it back.
	 */
	public static final String TYPE_FILE_SHARED = "fileShared";
	public static final String TYPE_FOLDER_SHARED = "folderShared";
	public static final String TYPE_COMMENT = "comment";
	public static final String TYPE_BACKGROUND_FILE_CREATED = "backgroundFileCreated";
	public static final String TYPE_MESSAGE_RECEIVED = "messageReceived";
	public static final String TYPE_ACCESS_REQUESTED = "accessRequested";
	public static final String TYPE_FRIEND_JOINED = "friendJoined";
	public static final String TYPE_BACKGROUND_IMPORT_FINISHED = "backgroundImportFinished";
    public static final String TYPE_AFFILIATE_FRIEND_JOINED = "affiliateFriendJoined";
    public static final String TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM = "affiliateFriendBecamePremium";
    public static final String TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD = "affiliateInformToReceiveReward";

    /**
     * NotificationStatusValues.toString produces these same three strings, and only STATUS_NEW
     * drives needHighlight in fromSdkNotification.
     */
    public static final String STATUS_NEW = "new";
	public static final String STATUS_SEEN = "seen";
	public static final String STATUS_READ = "read";

    /**
     * The set is keyed by enum constant, so a raw type string must pass through
     * NotificationTypes.getEnum(String) before a contains check.
     */
    public static final EnumSet<NotificationTypes> AVATAR_TYPES = EnumSet.of(
            NotificationTypes.TYPE_FILE_SHARED,
            NotificationTypes.TYPE_FOLDER_SHARED,
            NotificationTypes.TYPE_COMMENT,
            NotificationTypes.TYPE_MESSAGE_RECEIVED,
            NotificationTypes.TYPE_FRIEND_JOINED,
            NotificationTypes.TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM,
            NotificationTypes.TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM,
            NotificationTypes.TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD);

    /**
     * The same lookup rule as AVATAR_TYPES applies here.
     */
    public static final EnumSet<NotificationTypes> NO_SEEN_TYPE = EnumSet.of(
        NotificationTypes.TYPE_FRIEND_JOINED);

	/**
	 * Type and status stay raw strings rather than enum values, so a value outside the constants
	 * is kept exactly as received.
	 */
	private String type;
	private String status;
	/**
	 * It is true only when the status was "new" at conversion, and setStatus does not update it.
	 */
	private boolean needHighlight;
	private String sender;
	private Date created;
	private String title;
	private String body;
    private String assetSourceId;
    private String assetMimeType;
    private String assetSharingUrl;

	public CloudNotification() {
	}
	
	/**
	 * Passes the id and state to CloudObject and stores the rest as given, without checks.
	 */
	public CloudNotification(String sourceId, int state, String stateExtra,
                             String type, String status, boolean needHighlight, String sender, Date created, String title,
                             String body, String assetSourceId, String assetMimeType, String assetSharingUrl) {

		super(sourceId, state, stateExtra);

		this.type = type;
		this.status = status;
		this.needHighlight = needHighlight;
		this.sender = sender;
		this.created = created;
		this.title = title;
		this.body = body;
        this.assetSourceId = assetSourceId;
        this.assetMimeType = assetMimeType;
        this.assetSharingUrl = assetSharingUrl;

	}

	/**
	 * The enum form comes from NotificationTypes.getEnum(String), which gives TYPE_NONE when the
	 * string is not one of the TYPE_ constants.
	 */
	public String getType() {
		return type;
	}

	/**
	 * The result can be any stored string, or null after setStatus(STATUS_NONE).
	 */
	public String getStatus() {
		return status;
	}

	public boolean isNeedHighlight() {
		return needHighlight;
	}

	public String getSender() {
		return sender;
	}

	public Date getCreated() {
		return created;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

    public String getAssetMimeType() {
        return assetMimeType;
    }

    public void setAssetMimeType(String mimeType) {
        this.assetMimeType = mimeType;
    }

    public String getAssetSourceId() {
        return assetSourceId;
    }

    public void setAssetSourceId(String assetSourceId) {
        this.assetSourceId = assetSourceId;
    }

    public String getAssetSharingUrl() {
        return assetSharingUrl;
    }

    public void setAssetSharingUrl(String assetSharingUrl) {
        this.assetSharingUrl = assetSharingUrl;
    }

    /**
     * Copy asset properties of the given notification into this notification.
     */
    public void copyAssetProperties(CloudNotification cloudItem) {
        // cloudItem must be non-null. Only the three asset fields of this notification change.
        assetSourceId = cloudItem.assetSourceId;
        assetMimeType = cloudItem.assetMimeType;
        assetSharingUrl = cloudItem.assetSharingUrl;
    }

    /**
     * Starts from the generic drawable, so a type not listed, such as "unknown", keeps
     * R.drawable.notification, and a null type throws NullPointerException from the String switch.
     */
    public static int getImageForNotificationType(String type) {
        int result = R.drawable.notification;
        switch (type) {
            case CloudNotification.TYPE_BACKGROUND_FILE_CREATED:
                result = R.drawable.notification_filecreated;
                break;
            case CloudNotification.TYPE_BACKGROUND_IMPORT_FINISHED:
                result = R.drawable.notification_importfinishedbg;
                break;
            case CloudNotification.TYPE_ACCESS_REQUESTED:
                result = R.drawable.notification_accessrequested;
                break;
            case CloudNotification.TYPE_FILE_SHARED:
                result = R.drawable.notification_fileshared;
                break;
            case CloudNotification.TYPE_FOLDER_SHARED:
                result = R.drawable.notification_foldershared;
                break;
            case CloudNotification.TYPE_FRIEND_JOINED:
                result = R.drawable.notification_friendjoined;
                break;
            case CloudNotification.TYPE_COMMENT:
                result = R.drawable.notification_comment;
                break;
            case CloudNotification.TYPE_MESSAGE_RECEIVED:
                result = R.drawable.notification_messagereceived;
                break;
            // The three affiliate types reuse the message-received drawable.
            case CloudNotification.TYPE_AFFILIATE_FRIEND_JOINED:
                result = R.drawable.notification_messagereceived;
                break;
            case CloudNotification.TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM:
                result = R.drawable.notification_messagereceived;
                break;
            case CloudNotification.TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD:
                result = R.drawable.notification_messagereceived;
                break;
        }
        return result;
    }

    /**
     * Fills only the id, body, sender, status, title, type and creation date; the asset fields
     * stay null and the state stays at CloudObject's default of 0.
     */
    public static CloudNotification fromSdkNotification(Sdk4Notification n) {
        CloudNotification cloudNotification = new CloudNotification();
        cloudNotification.setSourceId(n.getId());
        cloudNotification.body = n.getBody();
        cloudNotification.sender = n.getSender();
        String status = n.getStatus();
        cloudNotification.status = status;
        // Calling equals on the constant is null-safe, so a null status gives false; "new" gives
        // true, and "seen" or "read" give false.
        cloudNotification.needHighlight = STATUS_NEW.equals(status);
        cloudNotification.title = n.getTitle();
        cloudNotification.type = n.getType();
        cloudNotification.created = n.getCreated();
        return cloudNotification;
    }

    /**
     * Builds an array of the same length in input order, so an empty array gives an empty result.
     * A null element fails inside fromSdkNotification when its id is read.
     */
    public static CloudNotification[] fromSdkNotifications(Sdk4Notification[] sdk4Notifications) {
        CloudNotification[] notifications = new CloudNotification[sdk4Notifications.length];
        for (int i = 0; i < notifications.length; i++) {
            CloudNotification notification = fromSdkNotification(sdk4Notifications[i]);
            notifications[i] = notification;
        }
        return notifications;
    }

    /**
     * STATUS_NONE maps to a null string, so passing it clears status; a null argument throws
     * NullPointerException.
     */
    public void setStatus(NotificationStatusValues status) {
        this.status = status.toString();
    }

    /**
     * Numeric ids run from -1 for STATUS_NONE to 2 for STATUS_READ and are kept apart from the
     * string form given by toString.
     */
    public enum NotificationStatusValues {
        STATUS_NONE(-1),
        STATUS_NEW(0),
        STATUS_SEEN(1),
        STATUS_READ(2);

        /**
         * Fixed per constant; getEnum(int) relies on every id being distinct.
         */
        private int id;

        NotificationStatusValues(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        @Override
        public String toString() {
            // STATUS_NONE has no string form and yields null.
            switch (this) {
                case STATUS_NEW:
                    return CloudNotification.STATUS_NEW;
                case STATUS_READ:
                    return CloudNotification.STATUS_READ;
                case STATUS_SEEN:
                    return CloudNotification.STATUS_SEEN;
                default:
                    return null;
            }
        }

        /**
         * A linear search over values() in declaration order. An id with no constant, such as 5,
         * gives STATUS_NONE instead of null or an exception.
         */
        public static NotificationStatusValues getEnum(int value) {
            for (NotificationStatusValues status : NotificationStatusValues.values()) {
                if (status.getValue() == value)
                    return status;
            }
            return STATUS_NONE;
        }

        /**
         * Compares each constant's toString with value through StringUtils.equals: "seen" gives
         * STATUS_SEEN, and an unlisted string such as "archived" gives STATUS_NONE.
         */
        public static NotificationStatusValues getEnum(String value) {
            for (NotificationStatusValues status : NotificationStatusValues.values()) {
                if (StringUtils.equals(status.toString(), value))
                    return status;
            }
            return STATUS_NONE;
        }
    }

    /**
     * Ids 0 to 10 follow declaration order, with TYPE_NONE at -1 as the not-found result.
     */
    public static enum NotificationTypes {
        TYPE_NONE(-1),
        TYPE_FILE_SHARED(0),
        TYPE_FOLDER_SHARED(1),
        TYPE_COMMENT(2),
        TYPE_BACKGROUND_FILE_CREATED(3),
        TYPE_MESSAGE_RECEIVED(4),
        TYPE_ACCESS_REQUESTED(5),
        TYPE_FRIEND_JOINED(6),
        TYPE_BACKGROUND_IMPORT_FINISHED(7),
        TYPE_AFFILIATE_FRIEND_JOINED(8),
        TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM(9),
        TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD(10);


        private int id;

        NotificationTypes(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        @Override
        public String toString() {
            // Returns the matching TYPE_ class constant, so the enum and the string constants stay
            // in step; TYPE_NONE yields null.
            switch (this) {
                case TYPE_FILE_SHARED:
                    return CloudNotification.TYPE_FILE_SHARED;
                case TYPE_FOLDER_SHARED:
                    return CloudNotification.TYPE_FOLDER_SHARED;
                case TYPE_COMMENT:
                    return CloudNotification.TYPE_COMMENT;
                case TYPE_BACKGROUND_FILE_CREATED:
                    return CloudNotification.TYPE_BACKGROUND_FILE_CREATED;
                case TYPE_MESSAGE_RECEIVED:
                    return CloudNotification.TYPE_MESSAGE_RECEIVED;
                case TYPE_ACCESS_REQUESTED:
                    return CloudNotification.TYPE_ACCESS_REQUESTED;
                case TYPE_FRIEND_JOINED:
                    return CloudNotification.TYPE_FRIEND_JOINED;
                case TYPE_BACKGROUND_IMPORT_FINISHED:
                    return CloudNotification.TYPE_BACKGROUND_IMPORT_FINISHED;
                case TYPE_AFFILIATE_FRIEND_JOINED:
                    return CloudNotification.TYPE_AFFILIATE_FRIEND_JOINED;
                case TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM:
                    return CloudNotification.TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM;
                case TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD:
                    return CloudNotification.TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD;
                default:
                    return null;
            }
        }

        /**
         * These are fixed English labels built in code, and TYPE_NONE gives an empty string rather
         * than null.
         */
        public String getTitle() {
            switch (this) {
                case TYPE_FILE_SHARED:
                    return "File shared";
                case TYPE_FOLDER_SHARED:
                    return "Folder shared";
                case TYPE_COMMENT:
                    return "Comment";
                case TYPE_BACKGROUND_FILE_CREATED:
                    return "Background file created";
                case TYPE_MESSAGE_RECEIVED:
                    return "Message";
                case TYPE_ACCESS_REQUESTED:
                    return "Access requested";
                case TYPE_FRIEND_JOINED:
                    return "Friend joined";
                case TYPE_BACKGROUND_IMPORT_FINISHED:
                    return "Background import finished";
                case TYPE_AFFILIATE_FRIEND_JOINED:
                    return "Affiliate friend joined";
                case TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM:
                    return "Affiliate friend became premium";
                case TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD:
                    return "Affiliate inform to receive reward";
                default:
                    return "";
            }
        }

        /**
         * Uses the same search as NotificationStatusValues.getEnum(int): 3 gives
         * TYPE_BACKGROUND_FILE_CREATED, and 11 gives TYPE_NONE.
         */
        public static NotificationTypes getEnum(int value) {
            for (NotificationTypes type : NotificationTypes.values()) {
                if (type.getValue() == value)
                    return type;
            }
            return TYPE_NONE;
        }

        /**
         * Maps stored strings back, so "friendJoined" gives TYPE_FRIEND_JOINED and an unlisted
         * string gives TYPE_NONE.
         */
        public static NotificationTypes getEnum(String value) {
            for (NotificationTypes type : NotificationTypes.values()) {
                if (StringUtils.equals(type.toString(), value))
                    return type;
            }
            return TYPE_NONE;
        }
    }
}
