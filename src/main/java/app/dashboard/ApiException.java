package app.dashboard;

/** HTTP API error that preserves the server response status and message. */
public final class ApiException extends Exception {
    /** HTTP status returned by the account API. */
    public final int statusCode;

    /**
     * Creates an API exception for a non-successful HTTP response.
     *
     * @param message API error message suitable for diagnostics
     * @param statusCode HTTP response status code
     */
    public ApiException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
