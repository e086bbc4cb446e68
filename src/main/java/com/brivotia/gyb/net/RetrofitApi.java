/*
 * Declares one Retrofit GET endpoint whose path takes num and page, returning the raw body.
 */
package com.brivotia.gyb.net;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface RetrofitApi {


    @GET("data/福利/{num}/{page}")
    Call<ResponseBody> getGirlPic(@Path("num") int num, @Path("page") int page);
}
