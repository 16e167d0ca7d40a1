/*
 * Shows a web page whose address comes from the "weburl" intent extra, and shows a refresh panel
 * with a back button when no network is available. onCreate binds the views and reads the address,
 * then calls initData, which configures the WebView and loads the page, and finally registers with
 * the default EventBus. onDestroy tears the WebView down and unregisters. A file request from the
 * page is held in mUploadMessage5 from onShowFileChooser until onActivityResult answers it and
 * clears it. The page can close the activity through the "atom" script object, and a "recoder_key"
 * event whose flag is true opens an exit dialog that also closes it.
 */
package com.jason.atom2.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.jason.atom2.R;
import com.jason.atom2.dialog.ExitNullDialog;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.atom2.utils.AndroidBug5497Workaround;
import com.jason.common.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewAcitivity extends BaseActivity {

    private static final String TAG = "WebViewAcitivity";

    private WebView webView;
    private Button refresh;

    /**
     * Null when the intent carries no "weburl" extra; the lifecycle methods below then leave the
     * WebView alone.
     */
    private String url;
    private View refresh_view;
    private ImageView back;

    /**
     * Request code that onActivityResult matches to route the picker result back to
     * mUploadMessage5.
     */
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
    /**
     * Callback for the page's current file request; set in onShowFileChooser and answered, then
     * nulled, in onActivityResult.
     */
    private ValueCallback<Uri[]> mUploadMessage5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_webviewactivity);
        AndroidBug5497Workaround.assistActivity(this);
        // The keyboard starts hidden, and the window resizes when the keyboard opens so that
        // focused web inputs stay in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        webView = findViewById(R.id.webview);
        refresh = findViewById(R.id.refresh);
        refresh_view = findViewById(R.id.refresh_view);
        back = findViewById(R.id.back);
        url = getIntent().getStringExtra("weburl");

        // Must run after the findViewById calls, because initData uses webView, refresh_view and
        // back.
        initData();
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry always reloads the starting url, not the page last shown, and leaves the
                // back button as it was.
                if(isNetworkConnected(WebViewAcitivity.this)) {
                    webView.loadUrl(url);
                    refresh_view.setVisibility(View.GONE);
                } else {
                    refresh_view.setVisibility(View.VISIBLE);
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        // Paired with unregister in onDestroy; without it broadcastAction never receives events.
        EventBus.getDefault().register(this);

    }

    /**
     * Delivered on the main thread, so building the dialog and calling finish happen on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent broadcastAction) {
        String action = broadcastAction.getAction();
        Log.d(TAG, "broadcastAction:sdfasdfa action =" + action);
        // A switch on a null String throws NullPointerException, so a null action is dropped
        // first.
        if (action == null) {
            return;
        }

        switch (action) {

            case "recoder_key":
                // A "recoder_key" event with a false flag is ignored.
                if(!broadcastAction.isaBoolean()) {
                    return;
                }
                // The listener's dissmiss callback finishes this activity.
                new ExitNullDialog(this, new ExitNullDialog.ExitNullDialogLisener() {
                    @Override
                    public void dissmiss() {
                        finish();
                    }
                });


                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Also gated on url, so a WebView that never loaded anything is not resumed or paused.
        if (webView != null && url != null) {
            webView.onResume();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null && url != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is detached from its parent before destroy, then nulled so that later lifecycle
        // checks skip it.
        if (webView != null && url != null) {
            webView.clearHistory();
            webView.clearCache(true);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Runs whether or not the WebView was torn down.
        EventBus.getDefault().unregister(this);
    }

    private void initData() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 开启javascript
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        // In compatibility mode a secure page may load some insecure content, as the platform
        // decides.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Only file choosing is customised; all other browser-chrome behaviour stays at its
        // defaults.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A request that is still pending gets null first, so the page sees it as
                // cancelled before the new one replaces it.
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
                mUploadMessage5 = filePathCallback;

                // createIntent builds a picker intent from the page's accepted types and its
                // multiple-selection flag.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView this callback will not be invoked, so the
                    // callback is not kept.
                    mUploadMessage5 = null;
                    return false;
                }
                // True means the callback will be answered later, from onActivityResult.
                return true;
            }
        });

        // A download is handed to another app as a VIEW of its URL; the other parameters are
        // unused.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "no activity to view download", e);
                }

            }
        });
        // Setting any WebViewClient keeps link navigation inside this WebView instead of an
        // external browser.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // When online, the back button is hidden together with the refresh panel; it appears only
        // in the offline state.
        if(isNetworkConnected(this)){
            webView.loadUrl(url);
            refresh_view.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
        } else {
            refresh_view.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
        }

        // Page scripts call the @JavascriptInterface methods of WebAppInterface through the name
        // "atom".
        webView.addJavascriptInterface(new WebAppInterface(this), "atom");
    }

    /**
     * True only when the service exists, there is an active network, and isAvailable reports that
     * connecting is possible.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (null != ni) {
            return ni.isAvailable();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            // No pending request, so there is nothing to answer.
            if (mUploadMessage5 == null) {
                return;
            }

            // On cancel or failure the page receives null.
            if (resultCode != RESULT_OK) {
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
            }
            if (resultCode == RESULT_OK) {
                Uri[] results = null;
                // Multiple picks arrive as ClipData, which is checked before getData; three picked
                // files yield a three-element array.
                if (intent != null && intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (intent != null && intent.getData() != null) {
                    // A single pick arrives as the intent data; with neither ClipData nor data,
                    // results stays null and the page receives null.
                    results = new Uri[]{intent.getData()};
                }
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(results);
                    mUploadMessage5 = null;
                }
            }
        }
    }

    /** Instantiate the interface and set the context */
    private class WebAppInterface {

        /**
         * The stored context is never read; EnterDevice closes the enclosing activity directly.
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        Context mContext;
        /**
         * Called from the page as atom.EnterDevice(), and closes this activity.
         */
        @JavascriptInterface
        public void EnterDevice() {
            WebViewAcitivity.this.finish();
        }
    }

}
