/*
 * Shows the page whose address arrives in the "URL" intent extra in a WebView with JavaScript,
 * file access and zoom controls turned on, and keeps each link the page follows inside that same
 * view.
 */
package cn.cyvinex.mappy.root;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import cn.cyvinex.mappy.R;

public class MS_Agreement_Activity extends AppCompatActivity {
    private String uri;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_agreement_activity);
        // No default address is supplied, so the caller must put "URL" in the intent.
        uri = getIntent().getStringExtra("URL");
        initView();
    }

    private void initView(){
        webView = findViewById(R.id.Web_view);
        WebSettings webSettings=webView.getSettings();
        //设置webview的属性
        webSettings.setJavaScriptEnabled(true); //支持javascript
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setBuiltInZoomControls(true); //设置支持缩放

        webView.loadUrl(uri);
        //调用后能够在该webview中点击页面里面的链接也能够在当前的webview中跳转页面
        //调用后，只能在该webview中跳转页面
        webView.setWebViewClient(new webViewClient());
    }

    private class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true marks the navigation as handled by this
            // view.
            view.loadUrl(url);
            return true;
        }
    }
}
