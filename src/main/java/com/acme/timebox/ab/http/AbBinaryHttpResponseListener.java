package com.acme.timebox.ab.http;

public abstract class AbBinaryHttpResponseListener extends AbHttpResponseListener {
    /**
     * sendSuccessMessage.
     *
     * @param statusCode int
     * @param responseBody byte[]
     */
    public void sendSuccessMessage(int statusCode, byte[] responseBody) {
        // 消息类型0为成功
        sendMessage(obtainMessage(0, new Object[] {statusCode, responseBody}));

    }

    /**
     * onSuccess.
     *
     * @param statusCode int
     * @param content byte[]
     */
    public abstract void onSuccess(int statusCode, byte[] content);
}
