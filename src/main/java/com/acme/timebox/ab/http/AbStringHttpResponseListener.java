package com.acme.timebox.ab.http;

public abstract class AbStringHttpResponseListener extends AbHttpResponseListener {
    /**
     * sendSuccessMessage.
     *
     * @param statusCode int
     * @param responseBody Object
     */
    public void sendSuccessMessage(int statusCode, Object responseBody) {
        // 消息类型0为成功
        sendMessage(obtainMessage(0, new Object[] {statusCode, responseBody}));
    }

    /**
     * onSuccess.
     *
     * @param statusCode int
     * @param content Object
     */
    public abstract void onSuccess(int statusCode, Object content);

    public abstract void onDataHandle(int statusCode, String content);
}
