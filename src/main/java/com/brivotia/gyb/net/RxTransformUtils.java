/*
 * Shared Single transformer: subscription work runs on the IO scheduler and results arrive on the
 * Android main thread.
 */
package com.brivotia.gyb.net;

import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxTransformUtils {
    public static <T> SingleTransformer<T, T> asNet() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
