/*
 * Shows a trip preview web page in a WebView with JavaScript enabled. The page URL comes from the
 * "travel_preview_url" extra. Links open inside the same view. History and cache are cleared
 * before the first load. The back key and the on-screen back control both close the screen rather
 * than stepping back through page history. The WebView is destroyed in onDestroy.
 */
package com.acme.timebox.mytravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.acme.timebox.R;

/**
 * 旅行预览
 */
public class TravelPreviewActivity extends Activity {
    private WebView mTravelPreviewView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_preview);

        Intent intent = getIntent();
        // Read once at creation. Later intents do not change the page.
        final String travelPreviewUrl = intent.getStringExtra("travel_preview_url");

        mTravelPreviewView = (WebView)findViewById(R.id.travel_preview_web_view);
        mTravelPreviewView.setVisibility(View.VISIBLE);
        mTravelPreviewView.setVerticalScrollBarEnabled(false);
        mTravelPreviewView.setHorizontalScrollBarEnabled(false);
        mTravelPreviewView.getSettings().setJavaScriptEnabled(true);
        // Clearing history and cache before the first load makes the page load fresh and leaves no
        // earlier pages to go back to.
        mTravelPreviewView.clearHistory();
        mTravelPreviewView.clearCache(true);
        mTravelPreviewView.setWebChromeClient(new WebChromeClient());
        mTravelPreviewView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loads each link inside this WebView instead of handing it to another app.
                // Returning true marks the URL as handled here.
                view.loadUrl(url);
                return true;
            }
        });
        mTravelPreviewView.loadUrl(travelPreviewUrl);

        LinearLayout actionBack = (LinearLayout)findViewById(R.id.action_back);
        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the WebView releases its resources when the screen ends.
        if (mTravelPreviewView != null)
            mTravelPreviewView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        // The back key closes the screen even if the page has history. Other keys return false
        // without calling super.onKeyDown, so the Activity's default key handling is skipped for
        // them.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            consumed = true;
        }
        return consumed;
    }
}
