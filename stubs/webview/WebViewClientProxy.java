// Stand-in for the WebView Flutter plugin's WebViewClient (not served): the client Dart knows, with the
// API its callbacks go through.
package webview;

/**
 * Extends nothing here, unlike the plugin's client, which is an android.webkit.WebViewClient
 * subclass.
 */
public final class WebViewClientProxy {

    public final WebViewClientApi api;

    public WebViewClientProxy(WebViewClientApi api) {
        this.api = api;
    }
}
