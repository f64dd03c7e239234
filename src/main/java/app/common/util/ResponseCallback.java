package app.common.util;

/**
 * Outcome of one HTTP request, as read by CommonUtil.readResponse.
 */
public interface ResponseCallback {
    /**
     * Gets the HTTP status and status message of a response outside 2xx.
     */
    void onError(int errorCode, String errorMessage);

    /**
     * Gets the whole 2xx body as one UTF-8 string.
     */
    void onSuccess(String response);
}
