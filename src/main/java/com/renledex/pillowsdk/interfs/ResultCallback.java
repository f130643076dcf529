/*
 * Base callback that receives a Method value together with its result data.
 */
package com.renledex.pillowsdk.interfs;

public interface ResultCallback {

    void onResult(Method method, Object data);
}
