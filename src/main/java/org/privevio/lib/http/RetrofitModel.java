/*
 * Sends a Retrofit call asynchronously and passes its result to a ReceiveListener, together with
 * the loadingType given by the caller. Retrofit calls onResponse for any HTTP response, error
 * status codes included, so all of those reach onSuccess. Only transport or conversion failures
 * reach onFailure, and the listener gets the throwable's message.
 */
package org.privevio.lib.http;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitModel<T> implements SendListener{

    public static final String WORDLINE_URL = "http://api.service-a.example/";

    public static final String BAOKUN_URL = "http://api.service-b.example/";

    @Override
    public void sendParams(Call call, final ReceiveListener listener,final int loadingType) {
        //异步请求
        call.enqueue(new Callback<T>() {

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // With a null listener the call still runs, and its response is dropped.
                if (listener != null){
                    listener.onSuccess(response,loadingType);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // The stack trace is printed before the listener runs, so it appears even when no
                // listener is set.
                t.printStackTrace();
                if (listener != null){
                    // getMessage() can be null, so listeners must accept a null msg.
                    listener.onFailure(t.getMessage(),loadingType);
                }
            }
        });
    }
}
