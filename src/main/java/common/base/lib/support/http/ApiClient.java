/*
 * Sends form POSTs through one shared async HTTP client and parses each reply body as JSON into
 * the type the callback declares. A URL that starts with SERVER is pointed at the app.server
 * property when that property is set. The property is read on every call, so tests can switch
 * servers between requests.
 */
package common.base.lib.support.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * 接口请求：表单 POST，后台线程发送，结果回到调用线程。
 * 系统属性 app.server 设置后，代替 https://api.app.example 作为服务器地址。
 */
public class ApiClient {

    public static final String SERVER = "https://api.app.example";
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /** The server's address: the app.server setting, else the code's own. **/
    public static String server(String fallback) {
        return System.getProperty("app.server", fallback);
    }

    public static <T> void post(String url, final ApiCallback<T> callback, Map<String, String> params) {
        // Only the SERVER part of the URL is replaced; a URL on any other host goes out unchanged.
        client.post(url.replace(SERVER, server(SERVER)), new RequestParams(params), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                T result;
                try {
                    // A body that is not valid JSON for that type goes to onFailure, and onSuccess
                    // is then never called.
                    result = new Gson().fromJson(body, callback.resultType());
                } catch (JsonParseException e) {
                    callback.onFailure(e); return;
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable e) {
                callback.onFailure(new Exception("HTTP " + status, e));
            }
        });
    }
}
