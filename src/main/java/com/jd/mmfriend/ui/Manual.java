/*
 * Shows a manual page in a WebView with home, back and forward image buttons. onCreate loads the
 * start page and wires all three buttons to onClick, which reloads the start page or steps back or
 * forward through the WebView's history.
 */
package com.jd.mmfriend.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.jd.mmfriend.R;

public class Manual extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    WebView webView = null;
    ImageView homeButton;
    ImageView backButton;
    ImageView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        webView = findViewById(R.id.webView);
        // Returning false keeps link navigation inside this WebView, so the back and forward
        // buttons also cover pages reached by following links.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                return false; // let the WebView load the URL itself
            }
        });
        webView.loadUrl("http://docs.example/Manual/index.html");

        homeButton = findViewById(R.id.imgHome);
        backButton = findViewById(R.id.imgBack);
        nextButton = findViewById(R.id.imgNext);

        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.imgHome) {
            webView.loadUrl("http://docs.example/Manual/index.html");
        }
        else if(view.getId() == R.id.imgBack) {
            webView.goBack();
        }else {
            webView.goForward();
        }
    }
}
