package org.privevio.lib.http;

import retrofit2.Call;

/**
 * Each presenter sends through its own RetrofitModel.
 */
public class RequestPresenter<T> {

    private ReceiveListener receiveListener;
    private SendListener sendListener;

    public RequestPresenter(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
        sendListener = new RetrofitModel<>();
    }

    /**
     * loadingType is not read here; it is only handed back to the listener.
     */
    public void sendParams(Call<T> call, int loadingType){
        sendListener.sendParams(call,receiveListener,loadingType);
    }
}
