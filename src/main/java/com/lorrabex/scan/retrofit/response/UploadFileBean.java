package com.lorrabex.scan.retrofit.response;

/**
 * An uploaded file: the URL the server serves it at.
 */
public class UploadFileBean {

    private String url;

    public String getUrl() {
        return url;
    }
}
