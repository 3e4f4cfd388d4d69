// Stand-in for the Facebook SDK's callback (not served): the outcome of a login.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    /**
     * The person cancelled.
     */
    void onCancel();

    void onError(FacebookException error);
}
