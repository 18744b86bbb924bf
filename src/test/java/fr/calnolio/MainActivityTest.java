/*
 * Robolectric tests for MainActivity, a screen built around a WebView. Before each test, `launch`
 * starts the activity through the package's launcher intent and saves the WebView, its shadow and
 * its WebViewClient in fields. Each test then calls the client callbacks, the pull-to-refresh
 * listener, key events or the download listener directly, with no network involved. It checks view
 * visibility, loaded URLs, headers and the intents the activity started.
 */
package fr.calnolio;

import static fr.calnolio.MainActivity.WEBVIEW_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.calnolio");
        // Fails early if the launcher entry resolves to a class other than MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the full create, start and resume sequence, so the first page load has
        // already been requested when the tests begin.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        // The client is the one the activity installed, so calling its callbacks here reaches the
        // app's own handlers.
        client = web.getWebViewClient();
    }

    @Test
    public void startShowsSplashAndLoadsSiteWithHeader() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(WEBVIEW_URL, web.getLastLoadedUrl());
        assertEquals("1.0", web.getLastAdditionalHttpHeaders().get("Android-App-Version"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void loadingStateAndOnlyFirstPageRevealsWebView() {
        // The splash is forced visible again before the second finish, so it stays visible only if
        // the reveal happens on the first finished page alone.
        View progress = activity.findViewById(R.id.progressBar), splash = activity.findViewById(R.id.imageLoading);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        swipe.setRefreshing(true);
        client.onPageFinished(webView, WEBVIEW_URL);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        client.onPageStarted(webView, WEBVIEW_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        splash.setVisibility(View.VISIBLE);
        client.onPageFinished(webView, WEBVIEW_URL);
        assertEquals(View.VISIBLE, splash.getVisibility());
    }

    @Test
    public void onlyTheSiteHostStaysInTheWebView() {
        // Only the exact host stays inside the WebView; the www subdomain, other hosts and mailto
        // links are handed off as ACTION_VIEW intents.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://hector.example/page", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String url : new String[] {"https://other.example/", "https://www.hector.example/", "mailto:a@hector.example"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
            assertViewIntent(url);
        }
        // With checkActivities(true), starting an intent that no app handles throws, yet the tel:
        // link must still return true without the exception escaping.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:1", true)));
    }

    @Test
    public void loadErrorShowsLocalErrorPage() {
        // A failed sub-resource request (not main frame) leaves the page alone; only a main-frame
        // failure loads the local error HTML.
        client.onReceivedError(webView, request("https://hector.example/logo.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());
        client.onReceivedError(webView, request(WEBVIEW_URL, true), null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Hector n'arrive pas"));
    }

    @Test
    public void pullReloadsAndAfterAnErrorLoadsTheSiteAgain() {
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // by reflection.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.swipeToRefresh), "mListener");
        pull.onRefresh();
        assertEquals(1, web.getReloadInvocations());
        // The direct load changes the last URL, so the later check proves that the pull after an
        // error loads the site URL again instead of reloading.
        webView.loadUrl("https://hector.example/page");
        client.onReceivedError(webView, request(WEBVIEW_URL, true), null);
        pull.onRefresh();
        assertEquals(WEBVIEW_URL, web.getLastLoadedUrl());
        assertEquals("1.0", web.getLastAdditionalHttpHeaders().get("Android-App-Version"));
        // Once the site has been loaded again, a pull goes back to reload, which raises the count
        // from 1 to 2.
        pull.onRefresh();
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        // Fakes a page history so that back navigates instead of closing.
        web.setCanGoBack(true);
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        String url = "https://hector.example/file.pdf";
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        assertViewIntent(url);
        // The second identical download, with no app able to handle it, must not throw.
        shadowOf(activity.getApplication()).checkActivities(true);
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
    }

    private WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy returns the mainFrame flag for isForMainFrame and the parsed Uri for every
        // other method, so only that method and getUrl give meaningful answers.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    private void assertViewIntent(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    private void pressBack() {
        // Sends a full press, key down then key up, as a real back button does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
