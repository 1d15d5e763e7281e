package com.velbevik.util;

import com.velbevik.tools.TextUtils2;

import java.net.URI;
import java.net.URL;

/**
 * Library to help with basic url manipulations.
 */
public final class UrlUtil {

    /**
     * null, or text that fails URL parsing or URI conversion after prefixing, gives false.
     * Exceptions are swallowed.
     */
    public static boolean isValidUrl(String url) {
        try {
            new URL(withHttpScheme(url)).toURI();
            return true;
        } catch (Exception ignored) {
            return false;
        }

    }

    public static String withHttpScheme(String url) {
        // The "http" prefix test also matches "https" and "httpfoo". Blank or null input is
        // returned unchanged.
        if (!TextUtils2.isBlank(url) && !url.startsWith("http")) {
            return ("http://" + url);
        }
        return url;
    }

    /**
     * Keeps scheme, authority and path, and drops query and fragment. If parsing fails, the
     * fallback is the host with a leading www label stripped.
     */
    public static String normalizeUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getAuthority();
            String path = uri.getPath();

            URI normalizedUri = new URI(scheme, host, path, null, null);
            return normalizedUri.toString();
        } catch (Exception e) {
            return extractHost(url, true);
        }
    }

    public static String extractHost(String url, boolean normalize) {
        if (TextUtils2.isBlank(url)) return "";
        int position = url.indexOf("://");
        if (position != -1) url = url.substring(position + 3);
        position = url.indexOf('/');
        if (position != -1) url = url.substring(0, position);
        if (!normalize) return url;
        // Removes through the first dot after a leading "www", e.g. "www2.example.com" becomes
        // "example.com".
        return url.replaceFirst("^www.*?\\.", "");
    }

    public static String authorityOf(String webLink) {
        try {
            return new URI(webLink).getAuthority();
        } catch (Exception ignored) {
            return extractHost(webLink, false);
        }
    }
}
