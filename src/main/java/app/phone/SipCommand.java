/*
 * Enumerates the commands that can be issued to the SIP layer, grouped by comment headers into
 * setup, call control, telephony features and video handling. The enum carries no fields or
 * behavior, so each constant is only an identifier whose meaning lies in whatever code switches on
 * it. SIPCMD_NULL is declared first and therefore has ordinal 0. The grouping comments do not
 * affect the values, and a feature header appears twice.
 */
package app.phone;

/**
 * The enum Sip command. 
 */
public enum SipCommand {
    //
    // Setup
    //
    SIPCMD_NULL,

    //
    // Call Control
    //
    /**
     * Sipcmd resp 2 invite sip command.
     */
    SIPCMD_RESP2INVITE,
    /**
     * Sipcmd hold others sip command.
     */
    SIPCMD_HOLD_OTHERS,
    /**
     * Sipcmd hold call sip command.
     */
    SIPCMD_HOLD_CALL,
    /**
     * Sipcmd set focus call sip command.
     */
    SIPCMD_SET_FOCUS_CALL,
    /**
     * Sipcmd resume sip command.
     */
    SIPCMD_RESUME,
    /**
     * Sipcmd xfer replaces sip command.
     */
    SIPCMD_XFER_REPLACES,
    /**
     * Sipcmd xfer blind sip command.
     */
    SIPCMD_XFER_BLIND,
    /**
     * Sipcmd send dtmf sip command.
     */
    SIPCMD_SEND_DTMF,
    /**
     * Sipcmd conf definition sip command.
     */
    SIPCMD_CONF_DEFINITION,
    /**
     * Sipcmd conf resume sip command.
     */
    SIPCMD_CONF_RESUME,
    /**
     * Sipcmd conf end sip command.
     */
    SIPCMD_CONF_END,
    /**
     * Sipcmd end sip command.
     */
    SIPCMD_END,
    /**
     * Sipcmd end forced sip command.
     */
    SIPCMD_END_FORCED,
    /**
     * Sipcmd mic mute sip command.
     */
    SIPCMD_MIC_MUTE,
    /**
     * Sipcmd silence ring sip command.
     */
    SIPCMD_SILENCE_RING,  // stop incoming call ringing
    /**
     * Sipcmd set audio termination sip command.
     */
    SIPCMD_SET_AUDIO_TERMINATION,
    /**
     * Sipcmd request sipservice info sip command.
     */
    SIPCMD_REQUEST_SIPSERVICE_INFO,

    //
    // Telephony Features
    //
    /**
     * Sipcmd forward all sip command.
     */
    SIPCMD_FORWARD_ALL,	// unconditional "Forward all calls"
    /**
     * Sipcmd forward when busy sip command.
     */
    SIPCMD_FORWARD_WHEN_BUSY,
    /**
     * Sipcmd incall alert tone sip command.
     */
    SIPCMD_INCALL_ALERT_TONE,
    /**
     * Sipcmd send to voicemail sip command.
     */
    SIPCMD_SEND_TO_VOICEMAIL,
    /**
     * Sipcmd park call sip command.
     */
    SIPCMD_PARK_CALL,       // park a call
    /**
     * Sipcmd do not disturb sip command.
     */
    SIPCMD_DO_NOT_DISTURB,	// set "Do not disturb" on/off
    /**
     * Sipcmd hlog sip command.
     */
    SIPCMD_HLOG,
    /**
     * Sipcmd cucm shared line privacy sip command.
     */
    SIPCMD_CUCM_SHARED_LINE_PRIVACY,

    /**
     * Sipcmd add video sip command.
     */
    SIPCMD_ADD_VIDEO,
    /**
     * Sipcmd remove video sip command.
     */
    SIPCMD_REMOVE_VIDEO,
    /**
     * Sipcmd vidsetsurface sip command.
     */
    SIPCMD_VIDSETSURFACE,

    /**
     * Sipcmd vidsetpreview sip command.
     */
    SIPCMD_VIDSETPREVIEW,
    /**
     * Sipcmd vidmute sip command.
     */
    SIPCMD_VIDMUTE,
    /**
     * Sipcmd vidtoggledevice sip command.
     */
    SIPCMD_VIDTOGGLEDEVICE,
    /**
     * Sipcmd vidstoppreview sip command.
     */
    SIPCMD_VIDSTOPPREVIEW,


    //
    // Telephony Features
    //
    /**
     * Sipcmd cucm retrieve held sip command.
     */
    SIPCMD_CUCM_RETRIEVE_HELD, // retrieve all cucm held calls
    /**
     * Sipcmd conf remove sip command.
     */
    SIPCMD_CONF_REMOVE,        // remove one call from conference
    /**
     * Sipcmd select call sip command.
     */
    SIPCMD_SELECT_CALL,

    /**
     * Sipcmd inform webex conf participant sip command.
     */
    SIPCMD_INFORM_WEBEX_CONF_PARTICIPANT,

    /**
     * Sipcmd webex subscribe conference events sip command.
     */
    SIPCMD_WEBEX_SUBSCRIBE_CONFERENCE_EVENTS,

    /**
     * Sipcmd stream pause sip command.
     */
    SIPCMD_STREAM_PAUSE,       // pause a stream
    /**
     * Sipcmd stream resume sip command.
     */
    SIPCMD_STREAM_RESUME,      // resume suspended stream

    /**
     * Sipcmd send notify sip command.
     */
    SIPCMD_SEND_NOTIFY,

    /**
     * Sipcmd ucm call record sip command.
     */
    SIPCMD_UCM_CALL_RECORD,

    /**
     * Sipcmd srst conf definition sip command.
     */
    SIPCMD_SRST_CONF_DEFINITION,

    /**
     * Declared last, so it has the highest ordinal. Ordinals follow declaration order, so
     * inserting a constant anywhere above shifts ordinal() for every later constant while name()
     * stays the same. The trailing comma is legal because no body follows.
     */
    SIPCMD_SRST_CONF_REMOVE,
}
