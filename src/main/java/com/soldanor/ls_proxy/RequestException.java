package com.soldanor.ls_proxy;

public class RequestException extends Exception {
    public static final int REENTRANCE = 1;
    public static final int EXTENSION_NOT_ALLOWED = 2;
    public static final int FIELD_NOT_FOUND = 3;
    public static final int LISTENER_NOT_FOUND = 4;
    public static final int SCHEMA_ERROR = 5;
    public static final int ITEM_NOT_FOUND = 6;
    public static final int REQUIRED_FIELD_MISSING = 7;

    /**
     * Array positions must match the code constants, 1 through 7. Index 0 is the fallback text, so
     * a new code needs its message at the matching index.
     */
    private static final String[] defaultMsgs = { 
        "Unspecified error", 
        "Reentrant request not allowed", 
        "Subscription schema extension not allowed for the Item", 
        "Field not currently subscribed", 
        "Listener not currenty used",
        "Subscription schema not currently subscribed",                
        "Item not currently subscribed to the supplied listener",
        "Required Field not currently subscribed"        
    };

    private int errorCode;

    /**
     * Constructor that sets an error code.
     * @param errorCode code of the error for this exception (it can assume
     * one of the defined constant values).
     */
    public RequestException(int errorCode) {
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
    public RequestException(int errorCode, String extraMsg) {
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
        // An out-of-range code, such as 0, a negative value or 8, yields "Unspecified error",
        // while getErrorCode still returns the value passed in.
        if (errorCode > 0 && errorCode < defaultMsgs.length)
            msg = defaultMsgs[errorCode];

        // A null extraMsg leaves the default text alone; an empty string still appends ": ".
        if (extraMsg != null)
            msg += ": " + extraMsg;

        return msg;
    }
}
