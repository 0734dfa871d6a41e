/*
 * Gathers notification codes as three-character string constants, so incoming codes can be
 * compared by value against one fixed set.
 */
package net.quanebex.lnwmobile.ozframework.constant;

/**
 * Holds only static constants; compare them with equals, since the codes are strings, not enum
 * values.
 */
public class OZFNotificationCode {
    public static final String NEW_NOTICE                    = "AB1";
    public static final String NEW_INTEREST_ARTICLE          = "AB2";
    public static final String WEB_EVENT                     = "AB3";
    public static final String CONVERT_WEB_USER              = "AA1";
    public static final String GET_SHARED_SCHEDULE           = "BA1";
    /**
     * Declaration order does not follow code order: BA3 is listed before BA2, and the BB and BD
     * groups are mixed the same way, so never rely on position.
     */
    public static final String UPDATE_SHARED_SCHEDULE        = "BA3";
    public static final String ADD_SHARED_SCHEDULE_PERSON    = "BA2";
    public static final String RECEIVE_TICKET                = "BA4";
    public static final String RATED_MY_ARTICLE              = "BB4";
    public static final String UPDATE_REPLY_MY_ACCUSATION    = "BB1";
    public static final String UPDATE_REPLY_MY_QUESTION      = "BB3";
    public static final String ADD_COMMENT_MY_ACCUSATION     = "BB2";
    public static final String MENTION_MY_NICKNAME_IN_COMMENT= "BB5";
    public static final String INVITE_CHAT_ROOM              = "BC1";
    public static final String KICK_CHAT_ROOM                = "BC2";
    public static final String UPDATE_CHAT_ROOM              = "BC3";
    public static final String GET_TRANSLATE_REQUEST         = "BD1";
    public static final String UPDATE_MY_AUCTION             = "BD3";
    public static final String GET_TRANSLATE_RESULT          = "BD2";
    public static final String SUCCESSFUL_BID_MY_AUCTION     = "BD4";
    public static final String NEW_ARTICLE                   = "CB1";
    public static final String NEW_ARTICLE_NEAR_LOCAL        = "CB2";
}
