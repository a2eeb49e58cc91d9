/*
 * Shows web content in the middle area of a two-button alert dialog. The constructor inflates a
 * WebView with a spinner, installs a WebViewClient, and hands the view to setMiddleView. Content
 * then comes from setUrl for a page address or from setWebViewData for an HTML string. When a page
 * finishes, the spinner is hidden and the optional pageLoadedListener runs, so callers can react
 * once content is on screen.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import brabenia.wherami.common.R;

/**
 * Alert dialog whose middle area is a WebView with a loading spinner. Every WebViewClient callback
 * logs under the tag brabenia_webview.
 */
public class MyAlertWebViewDialog extends MyAlertDialog {

	private WebView webView;
	/**
	 * Read each time a page finishes, so setting it after loading has started still works as long
	 * as that page has not finished yet; may be null.
	 */
	private Runnable pageLoadedListener;
	
	public void setPageLoadedListener(Runnable pageLoadedListener) {
		this.pageLoadedListener = pageLoadedListener;
	}
	
	public MyAlertWebViewDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.simple_web_view, null);
		webView = (WebView) view.findViewById(R.id.website);
		// Declared final so the anonymous client can reach it. onPageFinished is the only callback
		// that touches it, and nothing makes it visible again.
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.loading);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("brabenia_webview","onReceivedError\n" + errorCode + "\n" + description + "\n" + failingUrl);
				
			}
		    @Override
		    public void onFormResubmission(WebView view,Message dontResend,Message resend) {
		    	Log.e("brabenia_webview","onFormResubmission\n" + (dontResend==null?"null":dontResend.toString()) + "\n" + (resend==null?"null":resend.toString()));
		    	super.onFormResubmission(view, dontResend, resend);
		    }
		    @Override
		    public void doUpdateVisitedHistory(WebView view,String url,boolean isReload) {
		    	Log.e("brabenia_webview","doUpdateVisitedHistory\n" + url  + "\n" + isReload);
		    	super.doUpdateVisitedHistory(view, url, isReload);
		    }
		    @Override
		    public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error) {
		    	Log.e("brabenia_webview","onReceivedSslError\n" + (handler==null?"null":handler.toString()) + "\n" + (error==null?"null":error.toString()));
		    }
		    @Override
		    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
		    	Log.e("brabenia_webview","onReceivedHttpAuthRequest\n" + (handler==null?"null":handler.toString()) + "\n" + host + "\n" + realm);
		    	super.onReceivedHttpAuthRequest(view, handler, host, realm);
		    }
		    @Override
		    public boolean shouldOverrideKeyEvent (WebView view, KeyEvent event) {
		    	Log.e("brabenia_webview","shouldOverrideKeyEvent\n" + (event==null?"null":event.toString()));
		    	return super.shouldOverrideKeyEvent(view, event);
		    }
		    @Override
		    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		    	Log.e("brabenia_webview","onUnhandledKeyEvent\n" + (event==null?"null":event.toString()));
		    	super.onUnhandledKeyEvent(view, event);
		    }
		    @Override
		   	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		   		Log.e("brabenia_webview","onScaleChanged\n" + oldScale + "\n" + newScale);
		   		super.onScaleChanged(view, oldScale, newScale);
		   	}
		    @Override
		    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
		    	Log.e("brabenia_webview","onReceivedLoginRequest\n" + account +  "\n" + args);
		    	super.onReceivedLoginRequest(view, realm, account, args);
		    }
			// Defers to the default decision, under which the WebView loads the URL itself rather
			// than handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("brabenia_webview","shouldOverrideUrlLoading\n" + url );
				return super.shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onPageStarted(final WebView view, String url, Bitmap favicon) {
				Log.e("brabenia_webview","onPageStarted\n" + url +  "\n" + (favicon==null?"null":favicon.toString()));
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("brabenia_webview","onPageFinished\n" + url);
				progress.setVisibility(View.GONE);
				if(pageLoadedListener != null)
					pageLoadedListener.run();
				
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.e("brabenia_webview","onLoadResource\n" + url);
				super.onLoadResource(view, url);
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				Log.e("brabenia_webview","shouldInterceptRequest\n" + url );
				return super.shouldInterceptRequest(view, url);
			}
		});
        setMiddleView(view);
	}
	
	/**
	 * With a null base URL the page loads as about:blank, so relative links in data have nothing
	 * to resolve against. The data is declared as text/html in UTF-8, and no history URL is
	 * recorded.
	 */
	public void setWebViewData(String data) {
		webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}
	
	/**
	 * Replaces whatever the WebView showed before; the spinner is not shown again for this load.
	 */
	public void setUrl(String url) {
		webView.loadUrl(url);
	}
}
