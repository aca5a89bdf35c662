/*
 * Shows a WebView, created in code, as the whole content of a dialog without a title.
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.webkit.WebView;

/**
 * A dialog that shows one web page.
 */
public class WebViewDialog extends Dialog {
    private WebView webView;

    public WebViewDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(context);
        setContentView(webView);
    }

    public WebViewDialog loadUrl(String url) {
        webView.loadUrl(url);
        // Returns the dialog so calls can be chained, such as a following show().
        return this;
    }
}
