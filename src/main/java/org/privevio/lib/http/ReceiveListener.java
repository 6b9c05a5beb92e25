package org.privevio.lib.http;

import retrofit2.Response;

/**
 * Callbacks for one request; loadingType is the value passed to sendParams (0 none, 1 loading dialog, 2 loading view), returned unchanged.
 */
public interface ReceiveListener<T> {

    /**
     * Receives every HTTP response, including error status codes.
     */
    void onSuccess(Response<T> response, int loadingType);

    void onFailure(String msg, int loadingType);
}
