/*
 * WebView that hosts the user-center pages: it applies web settings, registers the bridge objects
 * for page scripts, keeps same-host navigation inside itself and sends other links to the system.
 * Page start, page finish and a ten-second load timeout are reported to an optional
 * IUserCenterListener. To do this, timeOutTask is posted on start and removed on finish or back.
 * Its own history stack, filled by doUpdateVisitedHistory, drives goBack, which also runs after
 * load errors. Remote-control keys become synthetic keydown events in the page, except that Back
 * goes straight to goBack after an error.
 */
package com.nornezo.usercenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nornezo.module.log.LogManager;
import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.util.Stack;

public class WasuUserCenter extends WebView {

	private static final String TAG = WasuUserCenter.class.getSimpleName();

	/**
	 * True after onReceivedError or a timeout. It is reset on every in-view navigation, page start
	 * and page finish, and read by dispatchKeyEvent to decide where Back goes.
	 */
	private boolean mbLoadError = false;

	/**
	 * URLs visited, most recent on top, with no two equal neighbours. It is created in init before
	 * any page loads because doUpdateVisitedHistory pushes without a null check.
	 */
	private Stack<String> historyStack;

	public WasuUserCenter(Activity context) {
		super(context);
		
		init();
	}

	public WasuUserCenter(Context context, AttributeSet attrs, int defStyleAttr) {
		// The layout constructors throw right after super, so inflation from XML fails and only
		// the Activity constructor yields a usable view.
		super(context, attrs, defStyleAttr);
		throw new IllegalAccessError("目前只支持动态创建");
	}

	public WasuUserCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		throw new IllegalAccessError("目前只支持动态创建");
	}

	private IUserCenterListener mUserCenterListener = null;

	/**
	 * 初始化
	 */
	private void init() {
		
		// UserCenterModule gets the application context and is initialised before the bridges that
		// read it are registered.
		UserCenterModule.getInstance().init(getContext().getApplicationContext());

		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		
		historyStack = new Stack<String>();
		
		// 初始化WebView配置
		initWebView();
		// 注入JS对象
		injectJsObject();
	}

	/**
	 * 设置OnUserCenterListener
	 * @param listener
	 */
	public void setOnUserCenterListener(IUserCenterListener listener) {
		mUserCenterListener = listener;
	}
	
	private void postInfo(int id, String message) {
		// A null listener drops the event; every call shown passes a null message, so only the id
		// carries information.
		if (mUserCenterListener != null) {
			mUserCenterListener.onWasuUserCenterInfo(id, message);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		// 0 is a fully transparent colour, letting the host show through until the page paints.
		setBackgroundColor(0);
		WebSettings settings = getSettings();

		settings.setNeedInitialFocus(false);
		settings.setSupportMultipleWindows(true);
		settings.setAppCacheEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(false);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);

		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Returning true consumes long presses, so the WebView's own long-press handling does not
		// run.
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {

				return true;
			}
		});

		setWebChromeClient(new WebChromeClient());

		setWebViewClient(new WebViewClient() {

			/*
			 * 在当前WebView中加载同一站点的新url. A link to another site, which must not reach the
			 * JS objects, goes to the system instead.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				String host = Uri.parse(url).getHost();
				// A link leaves this view when its host is null, when no page is shown yet, or
				// when its host differs from the current page's host. For example, from a page on
				// host a, a link to host a loads here and a link to host b opens through an
				// ACTION_VIEW intent. Returning true in both branches stops the WebView from
				// loading the URL itself.
				if (host == null || view.getUrl() == null || !host.equals(Uri.parse(view.getUrl()).getHost())) {
					try {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception exception) { }
					return true;
				}

				// Clears the error flag, so after a new navigation the Back key reaches the page
				// again.
				mbLoadError = false;

				loadUrl(url);

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				mbLoadError = false;

				LogManager.debug(TAG, "start load page:" + url);

				// 加载开始
				postInfo(IUserCenterListener.PAGE_START, null);
				// Removing before posting keeps only one pending timeout; a second onPageStarted
				// restarts the ten seconds instead of adding another task.
				removeCallbacks(timeOutTask);
				postDelayed(timeOutTask, WEB_LOAD_TIMEOUT);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				mbLoadError = false;

				LogManager.debug(TAG, "finish load page:" + url);

				// 加载完成
				postInfo(IUserCenterListener.PAGE_FINISH, null);
				// A finish, even one after the timeout fired, clears the error flag above and
				// cancels any pending timeout.
				removeCallbacks(timeOutTask);
			}

			public void onLoadResource(WebView view, final String url) {

				LogManager.debug(TAG, "loading resource:" + url + " at " + System.currentTimeMillis());
			}

			@Override
			public void onReceivedError(WebView view, final int errorCode, String description, final String failingUrl) {

				// The flag makes Back go to goBack while the failed page is shown. The goBack call
				// below is this class's override, so it reports PAGE_FINISH and leaves through the
				// history stack.
				mbLoadError = true;
				
				Toast.makeText(getContext(), "加载失败，请稍后访问" , Toast.LENGTH_SHORT).show();

				LogManager.debug(TAG, "load error:" + failingUrl + "(" + errorCode + ")");
				
				//usercenter 页加载错误直接返回
				goBack();
			}

			public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
				if (!isReload) {
					// Reloads are ignored, and a URL equal to the top is not pushed again; for
					// example, loading B from goBack when the stack is A,B leaves it as A,B.
					if (historyStack.isEmpty() || (!historyStack.isEmpty() && !url.equals(historyStack.peek()))) {
						historyStack.push(url);
					}
				}
			}
		});
	}

	/**
	 * 注入对象
	 */
	private void injectJsObject() {
		// Each bridge is exposed to page scripts under the name given here; only WR_Term gets this
		// view, so that it can post goBack to it.
		this.addJavascriptInterface(new WR(getContext()), "WR");//wasutv
		this.addJavascriptInterface(new WR_Term(getContext(), this), "WR_Term");//term
		this.addJavascriptInterface(new WR_History(getContext()), "WR_History");//history
		this.addJavascriptInterface(new WR_Favorites(getContext()), "WR_Favorites");//favorites
		// tv offers the same openDetail as WR but keeps its own one-second timer, so calls through
		// the two names are not debounced together.
		this.addJavascriptInterface(new tv(getContext()), "tv");//deprecated
		this.addJavascriptInterface(new WR_UserCenter(getContext()), "WR_UserCenter");
	}

	@Override
	public void goBack () {
		
		// Cancels any pending timeout and reports PAGE_FINISH before navigating, so the host sees
		// the current load as ended.
		removeCallbacks(timeOutTask);
		postInfo(IUserCenterListener.PAGE_FINISH, null);
		if (historyStack != null && historyStack.size() > 1) {
			// 每次添加历史记录的时候：
			// 如果为空，代表第一次，直接加进去；
			// 如果不为空，代表有之前的记录；那么判断此条记录是否和堆顶记录同；同：不添加；否则添加。
			// 这样可以避免页面重定向导致的回退多次
			// The top is the page shown now: drop it and load the one before.
			historyStack.pop();
			// For example, with stack A,B,C, C is popped and B is loaded. doUpdateVisitedHistory
			// then sees B equal to the top and does not push it, leaving A,B. With one entry or
			// none, the WebView's own back history is used.
			loadUrl(historyStack.peek());
		} else {
			super.goBack();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		int key_code = event.getKeyCode();
		
		// 打印按键
		LogManager.debug(TAG, "dispatchKeyEvent, event: " + event.getAction() + ";code: " + key_code);
		
		// 加载错误时, 返回键直接回退
		if (mbLoadError) {
			// Only the down event of Back is taken here; the matching up event falls through to
			// super.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				goBack();
				return true;
			}
		}
		
		// Without an error, Back is forwarded to the page as a key too, so leaving a page then
		// depends on the page calling a bridge method such as WR_Term.goBack.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int js_key_code = converseKey2JsKey(key_code);
			if (js_key_code != -1) {
				// Mapped down events are consumed and never reach super, so the WebView's own key
				// handling does not run for them; up events always fall through.
				loadUrl("javascript:" + composeJsKeyStr(js_key_code));
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 将Android 的按键进行转换成与H5相对应的键值
	 */
	private int converseKey2JsKey(int key) {

		// Returns the number the page receives as keyCode, or -1 for an unmapped key, which
		// dispatchKeyEvent then leaves to normal handling. DPAD_CENTER and ENTER both give 13, and
		// next/fast-forward and previous/rewind share one value each.
		switch(key) {
		
		case KeyEvent.KEYCODE_BACK:
			return 340;
			
		case KeyEvent.KEYCODE_DPAD_UP:
			return 38;
			
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 40;
			
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 37;
			
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 39;
			
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 13;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
			return 101;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return 102;
			
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			return 373;
			
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			return 372;
		}
		
		return -1;
	}
	
	/** 生成一段由Js需要的，带指定按键值的js字符串 */
	private String composeJsKeyStr(int key_code) {
		// Builds a keydown event that bubbles and can be cancelled, sets keyCode, charCode and
		// which to the same number, and dispatches it on document.body; for example, 38 yields
		// event.keyCode = 38.
		String string = "var event = document.createEvent('Events');event.initEvent('keydown',true,true);event.view = document.defaultView;"
		+ "event.altKey = false;event.ctrlKey = false;event.shiftKey = false;event.metaKey = false;event.keyCode = " + key_code +";"
		+ "event.charCode = " + key_code +";event.which = " + key_code +";"
		+ "document.body.dispatchEvent(event);";

		return string;
	}
	
	/**
	 * Milliseconds before a started load counts as timed out: 10 * 1000 = 10000.
	 */
	public static final int WEB_LOAD_TIMEOUT = 10 * 1000;
	
	/**
	 * Runs on the view's thread 10 s after the last onPageStarted unless a finish or goBack
	 * removed it; the flag it sets makes Back go straight to goBack.
	 */
	private Runnable timeOutTask = new Runnable() {
		
		@Override
		public void run() {
			
			// 标识超时，和onReceivedError对应
			mbLoadError = true;
			
			// 直接通知主界面错误信息
			postInfo(IUserCenterListener.PAGE_LOAD_TIMEOUT, null);
		}
	};
}
