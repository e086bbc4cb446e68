/*
 * Holds one process-wide OkHttp client and Retrofit service, both created on demand. getInstance
 * uses double-checked locking on the volatile field, so at most one HttpCore is published. Callers
 * must run initOkHttp before the first getRetrofitApi, which wraps mOkClient in Retrofit once and
 * then keeps returning the cached proxy. The timeout fields are read only inside initOkHttp.
 */
package com.brivotia.gyb.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpCore {
    private static final String TAG = "HttpCore";

    public static volatile HttpCore instance;
    private OkHttpClient mOkClient;
    private RetrofitApi retrofitApi;

    /**
     * 10 * 1000 = 10000 ms, that is 10 seconds; changes take effect only if made before initOkHttp
     * builds the client.
     */
    public long connectionTimeout = 10 * 1000;
    public long readTimeout = 10 * 1000;
    public long writeTimeout = 10 * 1000;

    public void initOkHttp() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs request and response headers plus full bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .addInterceptor(loggingInterceptor);
        mOkClient = builder.build();
    }

    public RetrofitApi getRetrofitApi(){
        // Later calls skip this block, so a client rebuilt by another initOkHttp is not picked up
        // by the cached service.
        if(retrofitApi ==null){
            Retrofit retrofit = new Retrofit.Builder()
                    .client(mOkClient)
                    .baseUrl("https://api.service.example:8443")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(FastJsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            retrofitApi = retrofit.create(RetrofitApi.class);
            return retrofitApi;
        }
        return retrofitApi;
    }

    public static HttpCore getInstance(){
        if(instance==null){
            synchronized (HttpCore.class){
                if(instance==null){
                    instance = new HttpCore();
                }
            }
        }
        return instance;
    }
}
