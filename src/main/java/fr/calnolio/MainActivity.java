/*
 * Shows the site at WEBVIEW_URL in a WebView inside a pull-to-refresh layout, as a single-screen
 * Android app. onCreate wires the views, a navigation client and a download listener, then loads
 * the site with a version header. The client keeps links on WEBVIEW_HOST inside the WebView and
 * hands other links, and every download, to external apps through ACTION_VIEW intents. Two flags
 * are shared with the callbacks: firstStart swaps the loading image for the WebView after the
 * first finished page, and noError, cleared by a failed main-frame load, makes the next pull
 * reload the site URL instead of the local error page.
 */
package fr.calnolio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private WebView wView;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progressBar;
    /**
     * Passed only on the two explicit loadUrl calls in onCreate; reload and in-site link
     * navigation do not hand it over.
     */
    private Map<String, String> extraHeaders;
    /**
     * firstStart stays true until the first onPageFinished; noError is false from a main-frame
     * load failure until the next pull-to-refresh.
     */
    private boolean firstStart = true, noError = true;
    static final String WEBVIEW_HOST = "hector.example";
    static final String WEBVIEW_URL = "https://"+WEBVIEW_HOST;
    static final String HEADER_KEY = "Android-App-Version", HEADER_VALUE = "1.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extraHeaders = new HashMap<>();
        extraHeaders.put(HEADER_KEY, HEADER_VALUE);
        setContentView(R.layout.activity_main);
        this.wView = findViewById(R.id.webview);
        this.swipeLayout = findViewById(R.id.swipeToRefresh);
        this.progressBar = findViewById(R.id.progressBar);

        wView.setWebViewClient(new A2ziWebViewClient());
        wView.getSettings().setJavaScriptEnabled(true);
        wView.setDownloadListener(new A2ziDownloadListener());
        // The first request carries HEADER_KEY: HEADER_VALUE, that is Android-App-Version: 1.0.
        wView.loadUrl(WEBVIEW_URL, extraHeaders);
        swipeLayout.setColorSchemeResources(R.color.orange, R.color.blue);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After an error the page shown is the local error message, so reload the site itself
                if(noError){
                    wView.reload();
                }else{
                    wView.loadUrl(WEBVIEW_URL, extraHeaders);
                    noError = true;
                }
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back walks the WebView history first; only when there is nothing to go back to does the
        // key fall through to the activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wView.canGoBack()) {
            wView.goBack();
            ret = true;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    private class A2ziWebViewClient extends WebViewClient {
        // Links outside the site are opened in an external app
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean ret = false;
            String url = request.getUrl().toString();
            if (WEBVIEW_HOST.equals(Uri.parse(url).getHost())) {
                ret = false;
            }
            else {
                // Returning true stops the WebView from loading the URL itself; if no app can open
                // the intent, the exception is swallowed and the tap does nothing.
                ret = true;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
            return ret;
        }

        @Override

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String fail_html_content = "<div style='text-align:center; width:100vw;height:100vh; padding-top:30vh; font-family:sans-serif;'>"
                    +"<h1 style='color:#0a6780'>H.E.C.T.O.R</h1>"
                    +"<img src='/app/res/drawable/splash_image.png' style='width:100%;'>"
                    +"<div style='color: #E27E18; margin-bottom:20px'>" +"Hector n'arrive pas à charger la page !"+"</div>"
                    +"<div style='color: #0B72B5;'>"+"Vérifiez que vous êtes bien connecté à internet et tirez l'écran vers le bas pour actualiser."+"</div>"
                    +"</div>";
            // Failed images or scripts are ignored; only a failed page load replaces the content
            // with the message above.
            if (request.isForMainFrame()) {
                wView.loadDataWithBaseURL("", fail_html_content, "text/html", "UTF-8", "");
                // A plain reload would only show the error HTML again, so this tells the refresh
                // listener to load WEBVIEW_URL instead.
                noError = false;
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            // Stops the pull-to-refresh spinner whether the site or the error page finished
            // loading.
            swipeLayout.setRefreshing(false);
            // The error page also ends up here, so a failed first load still reveals the WebView
            // showing its message.
            if(firstStart) {
                findViewById(R.id.imageLoading).setVisibility(View.GONE);
                wView.setVisibility(View.VISIBLE);
                firstStart = false;
            }
        }
    }
    private class A2ziDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // The file is not saved by this app; its URL goes to whichever app handles
            // ACTION_VIEW, and if none does, nothing happens.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
