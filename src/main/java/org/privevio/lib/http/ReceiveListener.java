package org.privevio.lib.http;

import retrofit2.Response;

/**
 * Callbacks for one request; loadingType is the value passed to sendParams (LoadingUtils: NOLOAD,
 * SUBMITLOAD for the loading dialog, PAGELOAD for the loading view), returned unchanged.
 */
public interface ReceiveListener<T> {

    /**
     * Receives every HTTP response, including error status codes.
     */
    void onSuccess(Response<T> response, int loadingType);

    void onFailure(String msg, int loadingType);
}
