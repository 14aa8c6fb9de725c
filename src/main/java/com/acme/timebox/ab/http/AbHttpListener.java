/*
 * Callbacks for one HTTP request; only onFailure must be implemented, and the others do nothing by
 * default.
 */
package com.acme.timebox.ab.http;

import java.util.List;

public abstract class AbHttpListener {
    public void onStart(){}

    public void onSuccess(String content){}

    public void onSuccess(List<?> list){}

    public abstract void onFailure(String err);

    public void onFinish(){}
}
