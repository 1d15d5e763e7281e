package com.velbevik.cdn;

/**
 * Keeps all base URL's.
 */
public final class Urls {
    public final static String webBaseUrl = String.format(ImageUrls.locale, "%s://%s", "https", "www.example");
    public final static String baseUrl = webBaseUrl;
    /**
     * Has no scheme: it evaluates to "api.example/v1/guides".
     */
    public final static String apiBaseUrl = String.format("%s/v1/guides", "api.example");
}
