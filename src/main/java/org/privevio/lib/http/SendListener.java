package org.privevio.lib.http;

import retrofit2.Call;

public interface SendListener<T> {

    /**
     * Implementations report the call's outcome to listener, together with loadingType.
     */
    void sendParams(Call<T> call, ReceiveListener listener,int loadingType);
}
