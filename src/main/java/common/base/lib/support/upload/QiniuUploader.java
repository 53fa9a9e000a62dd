/*
 * Uploads a local file under a key and builds the address it can later be fetched from. Callers
 * build a key with buildKey, call upload, and on completion turn the key into a URL with toUrl.
 * Both the upload host and the download domain give way to the app.server property when it is set.
 */
package common.base.lib.support.upload;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.UrlSafeBase64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import common.base.lib.support.http.ApiClient;

/**
 * 七牛上传：自签上传凭证，上传本地文件，给出文件地址。
 * 系统属性 app.server 设置后，上传与下载都指向该服务器。
 */
public class QiniuUploader {

    private static final String UP_HOST = "https://upload.qiniup.com";
    private static final String DOMAIN = "https://img.app.example";
    private static final String BUCKET = "momo";
    private static final String ACCESS_KEY = "momo-access-key";
    private static final String SECRET_KEY = "momo-secret-key";

    private static QiniuUploader instance;

    public static synchronized QiniuUploader getInstance() {
        // Created on first use. The method is synchronized so that two threads always get the same
        // instance.
        if (instance == null) instance = new QiniuUploader();
        return instance;
    }

    public void upload(String localPath, String key, UpCompletionHandler handler) {
        ServiceAddress host = new ServiceAddress(ApiClient.server(UP_HOST));
        // The same host serves as both addresses of the zone. A new manager is built for each
        // upload, so a changed app.server takes effect on the next call.
        UploadManager manager = new UploadManager(new Configuration.Builder().zone(new Zone(host, host)).build());
        manager.put(localPath, key, token(key), handler, null);
    }

    /** 每次上传一个新 key，放在用户目录下 **/
    public String buildKey(String userId) {
        return "avatar/" + userId + "/" + System.currentTimeMillis() + ".jpg";
    }

    public String toUrl(String key) {
        return ApiClient.server(DOMAIN) + "/" + key;
    }

    /** 上传凭证：accessKey:sign:policy **/
    private String token(String key) {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        // The policy limits the token to BUCKET:key and to a deadline one hour from now, counted
        // in seconds.
        String policy = UrlSafeBase64.encodeToString("{\"scope\":\"" + BUCKET + ":" + key + "\",\"deadline\":" + deadline + "}");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA1"));
            // The signature is an HMAC-SHA1 of the base64 policy text, itself base64 encoded.
            return ACCESS_KEY + ":" + UrlSafeBase64.encodeToString(mac.doFinal(policy.getBytes("UTF-8"))) + ":" + policy;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
