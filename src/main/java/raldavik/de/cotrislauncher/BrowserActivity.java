/*
 * Web page screen: loads the URL and title from the "url" and "title" intent extras into a
 * WebView, hides the menu container, and makes back close the activity rather than navigate page
 * history.
 */
package raldavik.de.cotrislauncher;

import android.os.Bundle;
import android.webkit.WebView;

import raldavik.de.cotrislauncher.util.StandardActivity;

public class BrowserActivity extends StandardActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.basic_activity_browser);

        this.webView = findViewById(R.id.babBrowser);

        this.webView.loadUrl(getIntent().getStringExtra("url"));
        setTitle(getIntent().getStringExtra("title"));

        hideMenuContainer();

        setBackRunnable(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
