package billing.lib;

import java.io.IOException;

/**
 * Thrown when fetching or reading the service fails.
 * Carries the error code, a permanence flag and a flag telling whether the developer should be notified.
 */
public final class FetchException extends IOException
{
    // Whether the error is permanent
    private boolean permanent;

    // An error code. See FetchException#getReason
    private int code;

    // Shows if the developer should be notified.
    // Defaults to true when not given.
    private boolean notify;

    /**
     * Constructs an exception with the given parameters.
     *
     * @param permanent if the exception is permanent
     * @param code      the error code
     * @param message   the error message
     */
    public FetchException(boolean permanent, int code, String message)
    {
        // notify defaults to true.
        this(permanent, code, message, true); // default notify to true
    }

    /**
     * Constructs an exception with the given parameters.
     *
     * @param permanent if the exception is permanent
     * @param code      the error code
     * @param message   the error message
     * @param notify    whether to notify the developer
     */
    public FetchException(boolean permanent, int code, String message, boolean notify)
    {
        super(message);
        this.permanent = permanent;
        this.code = code;
        this.notify = notify;
    }

    public boolean isPermanent()
    {
        return permanent;
    }

    public boolean isNotify()
    {
        return notify;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Maps the internal error code to a human-readable reason string.
     *
     * @return the human-readable error reason
     */
    public String getReason()
    {
        // PaymentFetcher throws code 1 on HTTP 403 and code 2 on HTTP 404. Codes -74, -9 and 21
        // return the message given at construction. Any unlisted code returns "unknown reason".
        switch (code)
        {
            case 1:
                return "server-side signature check failed";
            case 2:
                return "server-side lookup for service failed";
            case -3:
                return "service id does not match the requested serviceid";
            case -4:
                return "parsed service from xml is not valid";
            case -5:
                return "parsed xml is not valid fortumo xml";
            case -6:
                return "the xml has an unsupported version";
            case -7:
                return "mcc/mnc detection failed";
            case 3:
                return "service inactive";
            case -2:
                return "no data connection";
            case 4:
                return "XML not available from the server";
            case 5:
                return "country not supported";
            case 6:
                return "mcc not found";
            case 7:
                return "mnc not found";
            case 8:
                return "server error";
            case 11:
                return "request was missing some parameters";
            case 72:
                return "no message data for mnc";
            case 71:
                return "no message data";
            case 31:
                return "country is archived";
            case 32:
                return "countries are archived";
            case 51:
                return "countries not supported";
            case -74:
                return getMessage();
            case -9:
                return getMessage();
            case 21:
                return getMessage();
            default:
                return "unknown reason";
        }
    }
}
