package com.soldanor.ls_proxy;

public class PushUpdateException extends Exception {
    public static final int REQUIRED_FIELD_NULL = 1;
    public static final int POSSIBLE_LOSS_OF_EVENTS = 2;
    public static final int EVENTS_FLOW_RESTARTED = 3;
    public static final int UNEXPECTED_EOS = 4;

    /**
     * Each message sits at the index equal to its code constant, and index 0 is the fallback, so a
     * new code needs its message appended at the matching position.
     */
    private static final String[] defaultMsgs = { 
        "Unspecified error",
        "Required field was null",
        "Possible loss of events",
        "Events flow has been restarted",
        "Unexpected end of snapshot notification"
    };

    private int errorCode;

    /**
     * Constructor that sets an error code.
     * @param errorCode code of the error for this exception (it can assume
     * one of the defined constant values).
     */
    public PushUpdateException(int errorCode) {
        super(getMsg(errorCode, null));
        this.errorCode = errorCode;
    }

    /**
     * Constructor that sets an error code and appends an additional
     * information to the default error message.
     * @param errorCode code of the error for this exception (it can assume
     * one of the defined constant values).
     * @param extraMsg a string with additional information; it is appended
     * to the default message, separated by ":".
     */
    public PushUpdateException(int errorCode, String extraMsg) {
        super(getMsg(errorCode, extraMsg));
        this.errorCode = errorCode;
    }

    /**
     * Returns the code of the error for this exception.
     */
    public int getErrorCode() {
        return errorCode;
    }

    private static String getMsg(int errorCode, String extraMsg) {
        String msg = defaultMsgs[0];
        // Codes outside 1..4 fall back to "Unspecified error" but are still stored unchanged. For
        // example, code 9 with extraMsg "x" gives "Unspecified error: x".
        if (errorCode > 0 && errorCode < defaultMsgs.length)
            msg = defaultMsgs[errorCode];

        if (extraMsg != null)
            msg += ": " + extraMsg;

        return msg;
    }
}
