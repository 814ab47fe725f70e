/*
 * Full-screen transparent dialog that shows a payment web page for one resource. setData must come
 * before show, because onStart suspends the player and builds the page URL from the UrlProperty
 * and from user attributes read through UserCenterModule. The page reports back through the
 * JavaScript object "WR_Term": callback_pay notifies the PayStatusListener once, resumes playback
 * on success and closes the dialog. Remote-control keys become DOM keydown events injected into
 * the page, and onStop blanks the page.
 */
package com.nornezo.tvplayersdk.player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornezo.crypto.ScreenUtil;
import com.nornezo.module.http.HttpManager;
import com.nornezo.module.log.LogManager;
import com.nornezo.tvplayersdk.module.ADModule;
import com.nornezo.tvplayersdk.module.UserCenterModule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 支付dialog
 */
public class DialogPay extends Dialog{
	private WebView mWebView;
	private IMediaControl mMediaControl;
	/**
	 * Set only by pauseMediaIfPlaying and cleared by resumeMediaIfPaused, so a resume restarts
	 * only playback this dialog paused.
	 */
	private boolean mPausedByPay = false;
	private UrlProperty mUrlProperty;
	/**
	 * Set by the WebViewClient when a load fails and reset at each startPay; it decides whether
	 * Back reaches the page or closes the dialog.
	 */
	private boolean mLoadError = false;
	/**
	 * Cleared after the page's first result, so later callbacks from the page are ignored.
	 */
	private PayStatusListener mPayListener;
	private String mPlayUrl;

	class JsImp{
		/**
		 * JavaScript interface methods run off the UI thread, so the work is posted to the
		 * WebView's thread before touching the listener or the dialog.
		 */
		@JavascriptInterface
        public void callback_pay(final String result){
			LogManager.debug(logTag, "pay result: " + result);
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					if( mPayListener != null && result != null)
					{
						try
						{
							String[] sz = result.split(",");
							// Only the text before the first comma counts, case-insensitively:
							// "true,123" gives PAY_STATUS_OK, while "1" or an empty string give
							// PAY_STATUS_FAILED.
							boolean bOk = Boolean.valueOf(sz[0]);
							mPayListener.onPay(bOk ? PAY_STATUS_OK : PAY_STATUS_FAILED);
							// Cleared before dismiss, so the Back path in dispatchKeyEvent cannot
							// report a second status.
							mPayListener = null;
							if(bOk)
								resumeAd();
							// 关闭
							dismiss();
						}catch (Exception e)
                        {
                            e.printStackTrace();
                        }
					}
				}
			});
        }

		@JavascriptInterface
        public void showMsg(String msg)
        {
            LogManager.debug(logTag, "showMsg: " + msg);
        }
	}

	public DialogPay(Context context, boolean cancelable, OnCancelListener cancelListener) {
		// Every constructor calls initWebView after super, because the window and content view
		// exist only once the Dialog is built.
		super(context, cancelable, cancelListener);
		initWebView(context);
	}

	public DialogPay(Context context, int theme) {
		super(context, theme);
		initWebView(context);
	}

	public DialogPay(Context context) {
		super(context);
		initWebView(context);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int orgKeyCode = event.getKeyCode();
		int action = event.getAction();
		LogManager.debug(logTag, "dispatchKeyEvent, event: " + action + ";code: " + orgKeyCode);
		// After a load error, Back reports failure and then gets the normal Dialog handling, which
		// cancels the dialog because it is cancelable.
		if( mLoadError && action == KeyEvent.ACTION_DOWN && orgKeyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mPayListener != null)
				mPayListener.onPay(PAY_STATUS_FAILED);
			return super.dispatchKeyEvent(event);
		}

		// Only ACTION_DOWN of the listed keys is taken; the arrows become DOM keyCodes 37 to 40
		// and Enter or centre becomes 13. Key-up events and unlisted keys go to the Dialog.
		int keyCode = -1;
		if (action == KeyEvent.ACTION_DOWN){

			switch(orgKeyCode){
				case KeyEvent.KEYCODE_VOLUME_UP: // 音量加
					keyCode = 101;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN: // 音量减
					keyCode = 102;
					break;
				case KeyEvent.KEYCODE_BACK: // 返回
					keyCode = 340;
					break;
				case KeyEvent.KEYCODE_DPAD_UP: // 上方向键
					keyCode = 38;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN: // 下方向键
					keyCode = 40;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT: // 左方向键
					keyCode = 37;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT: // 右方向键
					keyCode = 39;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER: // 中间键
				case KeyEvent.KEYCODE_ENTER: // 回车键
					keyCode = 13;
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					keyCode = 372;
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					keyCode = 373;
					break;
			}

			// For example, DPAD_LEFT gives 37, and the script dispatches a keydown with keyCode 37
			// on document.body. Because Back's down event is consumed here, the Dialog's own Back
			// handling does not close the dialog.
			if( keyCode > -1 )
				mWebView.loadUrl("javascript:" + buildKeyEventScript(keyCode));
			else
				return super.dispatchKeyEvent(event);
		}
		else{
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	private String buildKeyEventScript(int keyCode)
	{
		StringBuilder sb = new StringBuilder();
		// Builds a generic Events object rather than a KeyboardEvent, so keyCode, charCode and
		// which can be assigned. All three get the same value, so page handlers see it whichever
		// property they read.
		sb.append("var event = document.createEvent('Events');");  
		sb.append("event.initEvent('keydown',true,true);");  
		sb.append("event.view = document.defaultView;");  
		sb.append("event.altKey = false;");  
		sb.append("event.ctrlKey = false;");  
		sb.append("event.shiftKey = false;");  
		sb.append("event.metaKey = false;");  
		sb.append("event.keyCode = "+keyCode+";");  
		sb.append("event.charCode = "+keyCode+";");  
		sb.append("event.which = "+keyCode+";");  
		sb.append("document.body.dispatchEvent(event);");
		return sb.toString();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(Context context)
	{
		// Must run before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		mWebView = new WebView(context);
		setContentView(mWebView);
		Rect rect = ScreenUtil.getScreenRect(getContext());
		// Sizes the window to the full screen rect reported by ScreenUtil.
		getWindow().setLayout(rect.width(), rect.height());

		mWebView.setBackgroundColor(0);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		WebSettings setting = mWebView.getSettings();
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setNeedInitialFocus(false);
		setting.setSupportMultipleWindows(true);
		setting.setAppCacheEnabled(true);
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setBuiltInZoomControls(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation loads inside this WebView, so the payment flow never leaves the
                // dialog.
                view.loadUrl(url);
                return true;
            }

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mLoadError = true;
			}
		});
		// The page must call the interface under the name "WR_Term".
		mWebView.addJavascriptInterface(new JsImp(), "WR_Term");
		setCancelable(true);
	}
	
	/**
	 * Stores references only; nothing happens until onStart.
	 */
	public void setData(UrlProperty property, String playUrl, IMediaControl mediaControl, PayStatusListener listener)
	{
		mPlayUrl = playUrl;
		mUrlProperty = property;
		mMediaControl = mediaControl;
		mPayListener = listener;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each show suspends the player and reloads the page with a fresh order key.
		suspendMedia();
		startPay();
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Loading a blank page stops the payment page after the dialog is hidden.
        mWebView.loadUrl("about:blank");
    }

    private void pauseMediaIfPlaying()
	{
		if(mMediaControl != null && mMediaControl.isPlaying() )
		{
			mMediaControl.pause();
			mPausedByPay = true;
		}
	}
	private void resumeMediaIfPaused()
	{
		if(mMediaControl != null && mPausedByPay )
		{
			mMediaControl.start();
			mPausedByPay = false;
		}
	}
	private void suspendMedia()
	{
		if( mMediaControl != null )
			mMediaControl.suspend();
	}
	private void resumeAd()
	{
		if( mMediaControl != null && mPlayUrl != null )
			mMediaControl.resume(ADModule.getInstance().buildPlayUrl(mPlayUrl, false, 0));
	}

	private String buildOrderKey()
	{
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
		String date = format.format(new Date());
		// Manufacturer id, a 14-digit timestamp, then a random 0 to 999 without zero padding, so 7
		// and 532 give keys that differ in length.
		return "YOUR_MANUFACTURER_ID" + date + (int)(Math.random() * 1000);
	}
	
	public String buildPayUrl(String baseUrl, Map<String, String> param)
	{
		// Mutates the caller's map, overwriting any existing tvId, deviceId and manufacturer
		// entries.
		param.put("tvId", UserCenterModule.getInstance().getValue("tvid"));
		param.put("deviceId", UserCenterModule.getInstance().getValue("deviceId"));
		param.put("manufacturer", "YOUR_MANUFACTURER_ID");

		return HttpManager.buildUrl(baseUrl, param);
	}
	
	private void startPay()
	{
		final String uat_path = "http://itf.upm.example/";
		final String url = uat_path+"wpay-interface/pay/pay_type_cs.jsp";

		// Reset here so an error from an earlier show does not change Back handling on this one.
		mLoadError = false;

		Map<String, String> param = new HashMap<>();
		param.put("v", "2");
		param.put("optType", "GodBuy");
		param.put("cmsOrderKey", buildOrderKey());
		param.put("resourceId", mUrlProperty.getResourceId());
		param.put("resourceName", mUrlProperty.getResourceName());
		param.put("siteId", "YOUR_SITE_ID");
		// A price that was never set goes out as "-1"; user values are "" when the service is
		// disconnected and nothing is cached.
		param.put("price", mUrlProperty.getPrice()+"");
		param.put("userKey", UserCenterModule.getInstance().getValue("userKey"));
		param.put("token", UserCenterModule.getInstance().getValue("token"));
		param.put("phone", UserCenterModule.getInstance().getValue("phone"));
		final String fullUrl = buildPayUrl(url, param);

		// 只记录基础地址，完整地址带有用户凭证
		LogManager.debug(logTag, "pay url: " + url);
		mWebView.loadUrl(fullUrl);
	}

	private static final String logTag = DialogPay.class.getSimpleName();
	public interface PayStatusListener{
        void onPay(int status);
    }
	public static final int PAY_STATUS_OK = 0;
	public static final int PAY_STATUS_FAILED = 1;
}
