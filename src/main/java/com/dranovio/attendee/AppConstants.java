package com.dranovio.attendee;

/**
 * Keys of the maps JSON and the coordinates upload, intent extras, and the chat and invitation
 * status codes (rows store a code minus 1).
 */
public final class AppConstants {

    public static final String SECTION_LOCATIONS = "locations";
    /** The section of a map that holds its pathway points. */
    public static final String MAP_BOOTHS = "pathwayPoints";
    public static final String SECTION_BOOTHS = "booths";
    public static final String KEY_UID = "uid";
    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";
    public static final String KEY_CONNECTING_POINTS = "connectingPoints";
    public static final String KEY_COMPANY = "company";
    public static final String KEY_CORNERS = "corners";
    public static final String KEY_PARENT_UIDS = "parentUids";
    public static final String KEY_CUST_ID = "custId";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_COLOR = "color";
    public static final String KEY_ORG_ID = "orgId";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    public static final String EXTRA_PRODUCT_UID = "com.dranovio.attendee.EXTRA_PRODUCT_UID";
    public static final String EXTRA_CATEGORY_UID = "com.dranovio.attendee.EXTRA_CATEGORY_UID";

    private AppConstants() {
    }

    public static final class ChatConstants {
        /** A message written here and not yet taken by the server. */
        public static final int DRAFT = 1;
        public static final int STATUS_PENDING = DRAFT;
        public static final int SENT = 2;
        /** The server has delivered it; for a message from the other side, received and unread. */
        public static final int ACKNOWLEDGED = 3;
        public static final int STATUS_RECEIVED = ACKNOWLEDGED;
        public static final int STATUS_READ = 4;

        private ChatConstants() {
        }
    }

    public static final class InvitationStatus {
        /** A received message not read yet. */
        public static final int NEW = ChatConstants.STATUS_RECEIVED;

        private InvitationStatus() {
        }
    }
}
