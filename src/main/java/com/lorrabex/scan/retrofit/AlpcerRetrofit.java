/*
 * Keeps one Retrofit proxy of AlpcerApi and builds a new one when BaseUrl reports a different
 * address. A caller that kept an older proxy still sends to the old address.
 */
package com.lorrabex.scan.retrofit;

import android.text.TextUtils;

import com.lorrabex.scan.base.AlpcerLoginManager;
import com.lorrabex.scan.base.BaseUrl;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds AlpcerApi for the address in BaseUrl (again when the address changes). Every request carries
 * the signed-in user's token in the {@link AlpcerLoginManager#ALPCER_TOKEN_HEADER} header.
 */
public class AlpcerRetrofit {

    /**
     * sApi and sApiUrl are read and written only inside the synchronized getApi, so two threads
     * can't build two clients for one address.
     */
    private static AlpcerApi sApi;
    private static String sApiUrl;

    public static synchronized AlpcerApi getApi() {
        String url = BaseUrl.getAlpcerUrl();
        // This compares against the address the cached proxy was built with, so switching BaseUrl
        // from one address to another makes the next call build a new client and proxy.
        // getAlpcerUrl must not return null, since equals is called on it.
        if (sApi == null || !url.equals(sApiUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder request = chain.request().newBuilder();
                        AlpcerLoginManager login = AlpcerLoginManager.getInstance();
                        // The token is read on every request rather than when the client is built,
                        // so signing in or out applies without a rebuild. A null manager or an
                        // empty token sends the request without the header.
                        String token = login != null ? login.getToken() : null;
                        if (!TextUtils.isEmpty(token)) {
                            request.header(AlpcerLoginManager.ALPCER_TOKEN_HEADER, token);
                        }
                        return chain.proceed(request.build());
                    })
                    .build();
            sApi = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(AlpcerApi.class);
            sApiUrl = url;
        }
        return sApi;
    }
}
