package com.lorrabex.scan.base;

/**
 * The server's reply to every AlpcerApi call: code 0 is success, any other code comes with msg.
 */
public class BaseAlpcerResponse<T> {

    public int code;
    public T data;
    private String msg;

    public String getMsg() {
        return msg;
    }
}
