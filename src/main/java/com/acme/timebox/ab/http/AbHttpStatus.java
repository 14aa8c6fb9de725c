/*
 * Status codes for request outcomes: 200 and 500 follow HTTP, while 600, 601, 602 and 900 are
 * app-defined codes for connection failure, timeouts and unhandled responses.
 */
package com.acme.timebox.ab.http;

public class AbHttpStatus {

    /** 服务器500响应码. */
    public static final int SERVER_FAILURE_CODE = 500;
    /** 连接失败. */
    public static final int CONNECT_FAILURE_CODE = 600;
    /** 连接超时. */
    public static final int CONNECT_TIMEOUT_CODE = 601;
    /** 响应超时. */
    public static final int RESPONSE_TIMEOUT_CODE = 602;
    /** 未经处理的响应码. */
    public static final int UNTREATED_CODE = 900;
    /** 服务器正常成功响应码. */
    public static final int SUCCESS_CODE = 200;
}
