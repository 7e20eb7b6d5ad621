/*
 * Shows the web page given by the "url" extra inside the app. The toolbar is titled as the privacy
 * policy or terms of use when the url matches a link from the stored registration response. Links
 * tapped in the page load in the same WebView. The accept text is hidden when the page is opened
 * from the side menu. Otherwise it asks for confirmation, and on accept stores privacyFlag "true",
 * which SplashActivity reads to route straight to MainActivity on later launches, then opens
 * MainActivity and finishes.
 */
package com.melbevia.venuezone.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.network.models.responses.RegisterResponse;
import com.melbevia.venuezone.utils.PreferencesManager;
import com.google.gson.Gson;

public class WebviewActivity extends AppCompatActivity {

    @InjectView(R.id.webView)
    WebView webView;
    @InjectView(R.id.textviewAccept)
    TextView textviewAccept;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.textviewToolbarTitle)
    TextView textviewToolbarTitle;

    private String url = "";
    /**
     * False by default, which keeps the accept text visible unless the caller passes true.
     */
    private boolean fromSideMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ButterKnife.inject(this);

        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }

        if (getIntent().hasExtra("fromSideMenu")) {
            fromSideMenu = getIntent().getBooleanExtra("fromSideMenu", false);
        }

        if (fromSideMenu)
            textviewAccept.setVisibility(View.GONE);


        // Relies on SplashActivity having stored the registration response. With nothing stored
        // the default is null and Gson returns null, so the url comparisons below need that saved
        // value.
        String registerResponseJson = PreferencesManager.retrieveFromSharedPreferences("REGISTER_RESPONSE_KEY", null);
        RegisterResponse registerResponse = new Gson().fromJson(registerResponseJson, RegisterResponse.class);

        // Matching ignores case; a url that matches neither link keeps the title from the layout.
        if (url.equalsIgnoreCase(registerResponse.privacyPolicyUrl)) {
            textviewToolbarTitle.setText(getString(R.string.policy));
        } else if (url.equalsIgnoreCase(registerResponse.termsOfUseUrl)) {
            textviewToolbarTitle.setText(getString(R.string.terms_of_use));
        }

        webView.loadUrl(url);

        // Prevent opening link in other browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app handled the link itself; the loadUrl
                // call is what actually opens it here.
                webView.loadUrl(url);
                return true;
            }
        });

        textviewAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is cancelable, so dismissing it or pressing Cancel leaves the page
                // open and stores nothing.
                new MaterialDialog.Builder(WebviewActivity.this)
                        .title(getString(R.string.app_name))
                        .content(getString(R.string.accept_terms_and_policies))
                        .positiveText(getString(R.string.accept))
                        .negativeText(getString(R.string.cancel))
                        .positiveColor(getResources().getColor(R.color.colorAccent))
                        .negativeColor(getResources().getColor(R.color.colorPrimary))
                        .cancelable(true)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(final MaterialDialog dialog) {
                                // Terms accepted: remember it and display the home page.
                                PreferencesManager.saveToSharedPreferences("privacyFlag", "true");

                                // Unlike SplashActivity's route, no NEW_TASK or CLEAR_TOP flags
                                // are added, and finishing removes this terms page from the back
                                // stack.
                                Intent home = new Intent(WebviewActivity.this, MainActivity.class);
                                startActivity(home);
                                finish();
                            }

                            @Override
                            public void onNegative(final MaterialDialog dialog) {
                            }
                        }).build().show();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is consumed, returning true with no action taken; every other item
        // goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
