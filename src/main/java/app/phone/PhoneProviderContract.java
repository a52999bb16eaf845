/*
 * Holds the content URIs of a phone provider and the WHERE-clause selection strings used to query
 * its calls. Each selection is built by joining CallState and MediaState constants into quoted
 * comparisons, so the columns are expected to hold constant names such as 'CALL_STATE_CONFIRMED'
 * and not labels such as 'Connected'. Where a constant is joined without name(), its default
 * toString() gives the same text, because neither enum overrides it. For example,
 * FOREGROUND_CALLS_SELECTION becomes callState<>'CALL_STATE_DISCONNECTED' AND
 * isBackgroundCall<>'1' AND callState<>'CALL_STATE_NULL'.
 */
package app.phone;

import android.net.Uri;

/**
 * Applies to the whole class, so constants not referenced inside this module raise no unused
 * warnings. Renaming an enum constant silently changes every selection built from it.
 */
@SuppressWarnings("unused")
/**
 * The type Phone provider contract.
 */
public class PhoneProviderContract
{
    /**
     * The constant CALLS_URI.
     */
//URIs
    public static final Uri CALLS_URI = Uri.parse("content://com.welviro.phone.provider/calls");

    /**
     * The constant ACCOUNTS_URI.
     */
    public static final Uri ACCOUNTS_URI = Uri.parse("content://com.welviro.phone.provider/accts");

    /**
     * The constant SERVERS_URI.
     */
    public static final Uri SERVERS_URI = Uri.parse("content://com.welviro.phone.provider/servers");

    /**
     * The constant LOGIN_URI.
     */
    public static final Uri LOGIN_URI = Uri.parse("content://com.welviro.phone.provider/login");

    /**
     * The constant TELEPHONY_FEATURES_URI.
     */
    public static final Uri TELEPHONY_FEATURES_URI = Uri.parse("content://com.welviro.phone.provider/telephony_features");

    /**
     * The constant CONFERENCE_PARTICIPANTS_URI.
     */
    public static final Uri CONFERENCE_PARTICIPANTS_URI = Uri.parse("content://com.welviro.phone.provider/conference_participants");

    /**
     * The constant FOREGROUND_CALLS_SELECTION.
     */
    public static final String FOREGROUND_CALLS_SELECTION = "callState<>'" + CallState.CALL_STATE_DISCONNECTED.name() + "' AND isBackgroundCall<>'1' AND callState<>'" + CallState.CALL_STATE_NULL + "'";

    /**
     * The constant ACTIVE_MEDIA_SELECTION.
     */
    public static final String ACTIVE_MEDIA_SELECTION = "callState<>'" + CallState.CALL_STATE_DISCONNECTED.name() + "' AND callState<>'" + CallState.CALL_STATE_NULL + "' AND mediaState='" + MediaState.MEDIA_STATE_ACTIVE + "'";

    /**
     * The constant MEDIA_IN_USE_SELECTION.
     */
// Media In Use includes MEDIA_STATE_REMOTE_HOLD and MEDIA_STATE_ACTIVE
    public static final String MEDIA_IN_USE_SELECTION = "callState<>'" + CallState.CALL_STATE_DISCONNECTED.name() + "' AND callState<>'" + CallState.CALL_STATE_NULL + "' AND mediaState<>'" + MediaState.MEDIA_STATE_NULL + "' AND mediaState<>'" + MediaState.MEDIA_STATE_LOCAL_HOLD + "' AND mediaState<>'" + MediaState.MEDIA_STATE_ERROR + "'";

    /**
     * The constant CONFIRMED_CALLS_SELECTION.
     */
    public static final String CONFIRMED_CALLS_SELECTION = "callState='" + CallState.CALL_STATE_CONFIRMED.name() + "'";

    /**
     * The constant PENDING_CALLS_SELECTION.
     */
// Pending calls are those whose callState is not null, not confirmed AND not disconnected
    public static final String PENDING_CALLS_SELECTION = "callState<>'" + CallState.CALL_STATE_DISCONNECTED.name() + "' AND callState<>'" + CallState.CALL_STATE_NULL + "' AND callState<>'" + CallState.CALL_STATE_CONFIRMED.name() + "'";
}
