/*
 * Retrofit client for the sign-in server, built with a fastjson converter and an RxJava call
 * adapter. Each method returns an Observable that sends its request only when subscribed to.
 * getRegistry gives the parsed bean and reports a non-2xx answer as an error. Verify code and
 * sign-in come wrapped in Response, so callers read the status code and can parse a failure body
 * themselves, for example with Failed.
 */
package com.draravex.nonghe.http;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.draravex.nonghe.bean.login.Registry;
import com.draravex.nonghe.bean.login.SigninBean;
import com.draravex.nonghe.bean.login.Ticket;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The sign-in server: device registry, SMS verify code and sign-in.
 */
public class RestApi {
    private static final String BASE_URL = "http://api.example/";

    /**
     * Generated implementation of Service; the public methods pass straight through to it.
     */
    private final Service service;

    /**
     * Every instance builds its own Retrofit around the given OkHttp client.
     */
    private RestApi(OkHttpClient client) {
        service = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(Service.class);
    }

    /**
     * A new RestApi, with a freshly built Retrofit, on every call; nothing is cached.
     */
    public static RestApi getInstance(OkHttpClient client) {
        return new RestApi(client);
    }

    public Observable<Registry> getRegistry(String devId) {
        return service.getRegistry(devId);
    }

    /**
     * The timestamp goes out as a string query value, while the signature is built by the caller.
     */
    public Observable<Response<Ticket>> getVerifycode(String mobile, String devId, String nonce, String timestamp, String signature) {
        return service.getVerifycode(mobile, devId, nonce, timestamp, signature);
    }

    public Observable<Response<SigninBean>> getSignin(String mobile, String code, String ticket) {
        return service.getSignin(mobile, code, ticket);
    }

    interface Service {
        /**
         * The paths have no leading slash, so they resolve under BASE_URL, which ends in one.
         */
        @GET("sso/registry")
        Observable<Registry> getRegistry(@Query("devId") String devId);

        @GET("sso/verifycode")
        Observable<Response<Ticket>> getVerifycode(@Query("mobile") String mobile, @Query("devId") String devId,
                                                   @Query("nonce") String nonce, @Query("timestamp") String timestamp,
                                                   @Query("signature") String signature);

        @FormUrlEncoded
        @POST("sso/signin")
        Observable<Response<SigninBean>> getSignin(@Field("mobile") String mobile, @Field("code") String code,
                                                   @Field("ticket") String ticket);
    }
}
