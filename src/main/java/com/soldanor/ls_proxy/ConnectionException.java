/*
 * An exception carrying a numeric error code from 1 to 6; its message is the default text for that
 * code, with an optional detail appended.
 */
package com.soldanor.ls_proxy;

public class ConnectionException extends Exception
{
    // ------------------------------------------------------------------------------
    // PUBLIC

    public static final int SERVER_TIMEOUT = 1;
    /**
     * Each code is used as an index into defaultMsgs; index 0 is the fallback text.
     */
    public static final int GIVEN_UP = 2;
    public static final int OBSOLETE_REQUEST = 3;
    public static final int ANSWER_TIMEOUT = 4;
    public static final int INCOMPATIBLE_REQUEST = 5;
    public static final int UNEXPECTED_ERROR = 6;

    // instance methods

    public int getErrorCode()
    {
        return errorCode;
    }

    public ConnectionException(final int errorCode)
    {
        // The message must be built by a static helper because the super call has to come first.
        super(getMsg(errorCode, null));
        this.errorCode = errorCode;
    }
    
    public ConnectionException(final int errorCode, final String msg)
    {
        super(getMsg(errorCode, msg));
        this.errorCode = errorCode;
    }
    
    
    // ------------------------------------------------------------------------------
    // PRIVATE

    // instance data

    private int errorCode;
    
    // static constants
    
    private static final String[] defaultMsgs = new String[]
      { "Unspecified error",
        "Server Connection Timeout",
        "Connection given up",
        "Connection request was obsolete",
        "Server answer timeout",
        "Parameters incompatible with current connection",
        "Unexpected error while connecting"
      };
    
    //private methods
    
    private static String getMsg(final int provErrorCode, final String msg)
    {
		// A code of 0, a negative code or one past the table gets "Unspecified error". Code 4 with
		// msg "x" yields "Server answer timeout: x".
		String errorMsg = defaultMsgs[0];
		if (provErrorCode > 0 && provErrorCode < defaultMsgs.length)
		{
			errorMsg = defaultMsgs[provErrorCode];
		}
		if (msg != null)
		{
			errorMsg += (": " + msg);
		}
		return errorMsg;
    }
}
