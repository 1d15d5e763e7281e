package com.velbevik.view.web;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Spanned;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlHelper {

    /**
     * Reluctant match, so each heading pair is found on its own: "<h2>a</h2><h2>b</h2>" yields "a"
     * and then "b", not one match across both. Without DOTALL, a heading whose text spans a line
     * break is not matched.
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile("<h2>(.+?)</h2>");


    /**
     * Settings only affect content loaded afterwards, so call this before loading. Pinch zoom
     * stays on while the on-screen zoom buttons are hidden.
     */
    public static void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The third-party cookie setting is applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * A null cle gives an empty body. The DAO creation and the map setting check run only when
     * includeOnlineContent is true, and the DAO step also needs a non-null receiver.
     */
    public static String buildPageHtml(Context context, String cle, String fileName, BaseMtripActivity receiver, boolean includeOnlineContent) {
        String replace = TextUtils2.emptyIfNull(cle).
                replace("www.guide.example", "www.guide.example");

        if (includeOnlineContent && receiver != null) {
            // make sure the DAO is created
            SuggestionDao.getInstance(receiver.getApplicationContext());
        }

        replace = replace.
                replace("[SUPPORT_EMAIL]", AppSettings.getFeedbackEmail()).
                replace("img alt=\"\" src=", "img src=");

        String guideRoot = "file://" + StoragePaths.getInstance(context).getGraphicsDir();

        String html = replace.
                replaceAll("url\\('graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)'", "url(" + guideRoot + "/$1.$2");

        html = html.
                replaceAll("url\\(/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)", "url(" + guideRoot + "/$1.$2");

        html = html.
                replaceAll("\"/graphics/(.+?)\\.(png|jpg|gif|jpeg|PNG|JPG|GIF|JPEG)\"", "\"" + guideRoot + "/$1.$2\"");

        String viewableVersion = CommonUtils.getVersionName(context);

        // With a file name, "3.2" and "x.jpg" give "v3.2 <br/> <span ...> Guide picture: Creative
        // commons - x.jpg </span>". Without one, the placeholder becomes just "v3.2".
        if(!TextUtils2.isBlank(fileName)) {
            html = html.replace("#VERSION#", String.format("v%s <br/> <span style='font-size:8px'> Guide picture: Creative commons - %s </span>", viewableVersion,fileName)  );
        }
        else {
            html = html.replace("#VERSION#", "v" + viewableVersion);
        }


        // The CSS is built up step by step. .iphone, .journal, .pay and .online are always hidden
        // and .android is shown. .genius is hidden only when online content is requested and the
        // map setting showBuildings is off. If MapManager throws, the error is logged and .genius
        // stays visible.
        String strAndroid = " .iphone { display:none;} .android {display:block;}";
        String strJournal = strAndroid + " .journal {display:none;} ";
        if (includeOnlineContent) {
            try {
                MapManager mapManager = MapManager.obtain(context);
                if (!mapManager.showBuildings) {
                    strJournal += " .genius {display:none;} ";
                }
            }
            catch (Exception e) {
                ExceptionReporter.logException(e,false);
            }
        }

        String strPayPal = strJournal + " .pay {display:none;} ";
        String strOnline = strPayPal + " .online {display:none;} ";

        String start = "<head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"/> <link href=\"file:///android_asset/css/new_global.css\" rel=\"stylesheet\" type=\"text/css\" /> <link href=\"file:///android_asset/css/custom.css\" rel=\"stylesheet\" type=\"text/css\" /> <style > .android {} .full { width:100%;}  "+

                " @font-face { font-family: 'mtrip'; src: url('file:///android_asset/fonts/mtrip.ttf'); }"+
                "   @font-face { font-family: 'Muli-Bold'; src: url('file:///android_asset/fonts/Muli-Bold.ttf'); } "+
                " @font-face { font-family: 'Muli'; src: url('file:///android_asset/fonts/Muli-Regular.ttf'); } "+

                strOnline +

                "  </style> </head>";

        String end = "<body >  " + html + "</body>  ";
        // Right-to-left layouts, chosen by the isRtl boolean resource, get dir="rtl" on the body.
        boolean rtl = context.getResources().getBoolean(R.bool.isRtl);
        if(rtl) {
            end = "<body dir=\"rtl\"   >  " + html + "</body>  ";
        }

        String inner = start + end;

        // Only the comment markers are stripped, not what they enclose, so "<!-- a -->" becomes "
        // a " and that text is rendered.
        return inner.replaceAll("-->", "").replaceAll("<!--", "");
    }

    @NonNull
    public static String bold(String text) {
        return "<b>" + text + "</b>";
    }

    @NonNull
    public static String underline(String text) {
        return "<u>" + text + "</u>";
    }
    @NonNull
    public static String colored(String text, String hexColor) {
        // A null or empty colour returns the text unchanged, with no font tag.
        if( hexColor != null && hexColor.length() > 0) {
            return "<font color='" + hexColor + "'>" + text + "</font>";
        }
        return text;
    }

    @NonNull
    public static String strong(String text) {
        return "<strong>" + text + "</strong>";
    }

    @NonNull
    public static String link(String url, String text) {
        // The result starts with a space and carries a fixed inline style: small grey underlined
        // Arial.
        return " <a href=\"" + url + "\" style=\"font-family:Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;color: #999;text-decoration: underline;\">" + text + "</a>";
    }


    @NonNull
    public static String anchor(String url) {
        // The URL is used as both the href and the visible text, inserted as is.
        return String.format("<a href='%s' >%s</a>", url, url);
    }


    /**
     * Returns null for blank input, and also when any step throws, in which case the exception is
     * logged. Paragraphs are flattened only when addFontTag is true.
     */
    @Nullable
    public static Spanned toSpanned(String html, boolean addFontTag, Resources resources) {

        Spanned text = null;
        try {
            if (TextUtils2.isBlank(html))
                return null;

            if (addFontTag)
                html = normalizeParagraphs(html);

            // Each heading's text is uppercased with a plain replace over the whole string, so the
            // same text is uppercased wherever else it appears too.
            Matcher m = HEADING_PATTERN.matcher(html);
            while (m.find()) {
                String contentPart = m.group(1);
                html = html.replace(contentPart, contentPart.toUpperCase());
            }

            // Nesting three small tags shrinks the heading text.
            html = html.replaceAll("<h2>", "<h2> <small><small><small>");
            html = html.replaceAll("</h2>", "</small></small></small></font></h2>");

            // List items become a line break plus a bullet, table rows become line breaks, and
            // cells are led by an em space, so lists and tables read as plain lines.
            html = html.replaceAll("<li>", "<br/>&#8226; ");
            html = html.replaceAll("</li>", "");

            html = html.replaceAll("</tr>", "");
            html = html.replaceAll("<tr>", "<br>");
            html = html.replaceAll("<td>", "&emsp;");
            html = html.replaceAll("</td>", " ");

            html = fixImageSources(html).trim();

            text = CommonUtils.fromHtmlWithTabs(html, true, resources);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        return text;
    }


    /**
     * Drops an empty alt attribute only in the exact form img alt="" src=, and turns "color:#"
     * into "color:\#", so "color:#fff" becomes "color:\#fff".
     */
    public static String fixImageSources(String html) {
        String replace = html.replace("img alt=\"\" src=", "img src=");
        return replace.replace("color:#", "color:\\#");
    }


    /**
     * Turns paragraphs into breaks inside one outer paragraph. "<p>A</p><p>B</p>" loses its final
     * "</p>" to become "<p>A</p><p>B". Removing "<p>" gives "A</p>B", then "A<br><br>B", and the
     * result is "<p>A<br><br>B</p>". Dropping the last closing tag first keeps a double break off
     * the end.
     */
    public static String normalizeParagraphs(@NonNull String html) {
        html = html.replace("<p><br></p>", "<br>");
        html = html.replace("<p></p>", "");
        if (html.endsWith("</p>"))
            html = html.substring(0, html.length() - 4); //remove last end
        html = html.replace("<p>", "");
        html = html.replace("</p>", "<br><br>");
        return "<p>" + html + "</p>"; //add a tag at the beginning and at the end
    }

    @NonNull
    public static String toHtmlWithBreaks(String text) {
        // CRLF and LF each become one <br/>, a lone CR is left alone, and null yields "".
        return TextUtils2.emptyIfNull(text).replaceAll("(\r\n|\n)", "<br/>");
    }

    public static void releaseWebView(WebView webView) {
        // Null is ignored. After destroy the WebView must not be used again.
        if (webView == null) return;
        webView.destroy();
    }

    public static void destroyWebView(WebView webView) {
        if (webView == null) return;
        webView.destroy();
    }

    @NonNull
    public static WebView createWebView(Activity activity) {
        WebView webView;
        webView = new WebView(activity);
        return webView;
    }

    public static void warmUpWebView(final Context context) {
        try {
            // A throwaway WebView is created and destroyed at once. Any failure is logged and
            // never reaches the caller.
            new WebView(context).destroy(); //warm-up
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }

    }
}
