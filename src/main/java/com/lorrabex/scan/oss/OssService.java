package com.lorrabex.scan.oss;

import android.net.Uri;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.blankj.utilcode.util.Utils;
import com.lorrabex.scan.listen.OSSUploadCallback;

import java.io.File;

/**
 * Uploads files to Aliyun OSS. An object is named by its full URL, https://bucket.endpoint-host/key.
 * Settings (system properties): {@value #ENDPOINT_PROPERTY} overrides the endpoint taken from the URL
 * (e.g. http://127.0.0.1:8091 for the stand-in), {@value #KEY_ID_PROPERTY} and {@value #KEY_SECRET_PROPERTY}
 * are the access key the requests are signed with.
 */
public class OssService {

    public static final String ENDPOINT_PROPERTY = "oss.endpoint";
    public static final String KEY_ID_PROPERTY = "oss.accessKeyId";
    public static final String KEY_SECRET_PROPERTY = "oss.accessKeySecret";

    private static final OssService INSTANCE = new OssService();

    private OSSClient client;
    private String clientKey;

    public static OssService getInstance() {
        return INSTANCE;
    }

    /**
     * Puts the local file at ossPath and returns when that is done, reporting to the callback on the
     * caller's thread: onStart, onProgress while sending, then onSuccess or onFailure.
     */
    public void syncPutObject(String ossPath, String localFilePath, OSSUploadCallback callback) {
        callback.onStart();
        Uri uri = Uri.parse(ossPath);
        String host = uri.getHost();
        String key = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        int dot = host == null ? -1 : host.indexOf('.');
        if (dot <= 0 || key.isEmpty()) {
            callback.onFailure("不是对象存储地址: " + ossPath);
            return;
        }
        if (localFilePath == null || !new File(localFilePath).isFile()) {
            callback.onFailure("文件不存在: " + localFilePath);
            return;
        }
        String bucket = host.substring(0, dot);
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, uri.getScheme() + "://" + host.substring(dot + 1));

        PutObjectRequest request = new PutObjectRequest(bucket, key, localFilePath);
        request.setProgressCallback((r, currentSize, totalSize) ->
                callback.onProgress(currentSize, totalSize, totalSize > 0 ? (int) (currentSize * 100 / totalSize) : 0));
        try {
            client(endpoint).putObject(request);
        } catch (ClientException e) {
            callback.onFailure(e.getMessage());
            return;
        } catch (ServiceException e) {
            callback.onFailure(e.getErrorCode() + ": " + e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    /** One client per endpoint and key, made again when a setting changes. */
    private synchronized OSSClient client(String endpoint) {
        String keyId = System.getProperty(KEY_ID_PROPERTY, "");
        String keySecret = System.getProperty(KEY_SECRET_PROPERTY, "");
        String key = endpoint + "\n" + keyId + "\n" + keySecret;
        if (client == null || !key.equals(clientKey)) {
            ClientConfiguration conf = new ClientConfiguration();
            conf.setMaxErrorRetry(0);
            conf.setHttpDnsEnable(false);
            client = new OSSClient(Utils.getApp(), endpoint,
                    new OSSPlainTextAKSKCredentialProvider(keyId, keySecret), conf);
            clientKey = key;
        }
        return client;
    }
}
