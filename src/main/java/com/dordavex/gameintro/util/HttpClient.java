/*
 * Holds one process-wide pair of loopj clients, one async and one sync, built lazily on the first
 * getInstance call. Both take the JVM's http.proxyHost and http.proxyPort properties when both are
 * set. Async calls pass straight through, while sync calls are run one at a time on the instance
 * lock.
 */
package com.dordavex.gameintro.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

/**
 * 网络类
 */
public class HttpClient {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance. The
     * inner null check stops two threads that both passed the outer check from each building a
     * client.
     */
    private static volatile HttpClient instance;
    private final AsyncHttpClient mAsyncClient;
    private final SyncHttpClient mSyncClient;

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    private HttpClient() {
        mAsyncClient = new AsyncHttpClient();
        mAsyncClient.setLoggingEnabled(false);// true开启日志
        mSyncClient = new SyncHttpClient();
        String proxyHost = System.getProperty("http.proxyHost"), proxyPort = System.getProperty("http.proxyPort");
        if (proxyHost != null && proxyPort != null) {
            // A non-numeric port makes Integer.parseInt throw NumberFormatException, so the
            // constructor fails, and getInstance with it.
            mAsyncClient.setProxy(proxyHost, Integer.parseInt(proxyPort));
            mSyncClient.setProxy(proxyHost, Integer.parseInt(proxyPort));
        }
    }

    public void asyncGet(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        mAsyncClient.get(url, params, responseHandler);
    }

    public void asyncPost(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        mAsyncClient.post(url, params, responseHandler);
    }

    // 同步请求共用一个HttpContext，同时进行的请求会互相取到对方的连接，故逐个执行
    public synchronized void syncGet(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        mSyncClient.get(url, params, responseHandler);
    }

    /**
     * Both sync methods lock the same instance, so a syncPost also waits for any syncGet that is
     * running.
     */
    public synchronized void syncPost(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        mSyncClient.post(url, params, responseHandler);
    }
}
