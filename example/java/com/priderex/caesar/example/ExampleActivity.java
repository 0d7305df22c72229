package com.priderex.caesar.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The example's one screen: a text field whose typing the SDK watches, and a WebView that
 * carries the SDK's token in its user agent.
 */
public class ExampleActivity extends Activity {
    EditText input;
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExampleApplication app = (ExampleApplication) getApplication();
        input = new EditText(this);
        web = new WebView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(web);
        setContentView(layout);
        app.sdk().registerEditText(input, this);
        app.sdk().setWebview(app.didContext(), web);
    }
}
