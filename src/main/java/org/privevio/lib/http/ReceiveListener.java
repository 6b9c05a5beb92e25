package org.privevio.lib.http;

import retrofit2.Response;

/**
 * Callbacks for one request; percent is the value passed to sendParams, returned unchanged.
 */
public interface ReceiveListener<T> {

    /**
     * Receives every HTTP response, including error status codes.
     */
    void onSuccess(Response<T> response, int percent);

    void onFailure(String msg, int percent);
}
