/*
 * Shows a notice page in a JavaScript-enabled WebView whose URL is the stored msg_url plus signed
 * query parameters. The sign comes from DesTool over a JSON of channel_ad_id, server_id and token,
 * and the same values are URL-encoded into the query. The back key is ignored, so the quit button
 * closes it. If the checkbox is ticked, the quit button first posts a request asking not to show
 * the stored notice_id again. Cancelling calls the optional DialogCancelCallback.
 */
package com.obteria.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obteria.sdk.activity.BindPhoneActivity;
import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.tools.DesTool;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.HttpUtils_2;
import com.obteria.sdk.tools.LogUtils;
import com.obteria.sdk.tools.ScreenUtils;
import com.obteria.sdk.tools.Tool;

import org.json.JSONException;

public class NoticeDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnCancelListener, CompoundButton.OnCheckedChangeListener {
	
	private Context mContext;
	/**
	 * Optional; onCancel checks it for null before use.
	 */
	private BindPhoneActivity.DialogCancelCallback mDialogCancelCallback;
	private SharedPreferences sharedPreferences;
	/**
	 * Read only when quit is pressed; ticking it does nothing immediately.
	 */
	private CheckBox checkBox;

	public NoticeDialog(Context context) {
		super(context);
		
		this.mContext = context;
		// Landscape: 4/6 of the width and 6/7 of the height, e.g. 1920x1080 gives 1280x925.
		// Portrait: 7/8 of the width and half the height, e.g. 1080x1920 gives 945x960.
		if (ScreenUtils.isLandscape()) {
			getWindow().setLayout(4 * ScreenUtils.getScreenWidth() / 6, 6 * ScreenUtils.getScreenHeight() / 7);
		} else {
			getWindow().setLayout(7 * ScreenUtils.getScreenWidth() / 8, 1 * ScreenUtils.getScreenHeight() / 2);
		}
		initUI(context);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initUI(Context context) {
		
		setContentView(Helper.getLayoutId(context,"wan3456_view_notice"));
		// Registers onCancel so that the quit button's cancel() reaches the callback.
		setOnCancelListener(this);
		
		// Must be set before getSignUrl below, which reads it.
		sharedPreferences = context.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
		
		Button quit_btn = (Button)findViewById(Helper.getResId(context,"wan3456_notice_quit"));
		quit_btn.setOnClickListener(this);
		
		checkBox = (CheckBox)findViewById(Helper.getResId(context,"wan3456_notice_checkbox"));
		checkBox.setOnCheckedChangeListener(this);
		
		WebView webView = (WebView)findViewById(Helper.getResId(context,"wan3456_notice_webview"));
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);// 设置支持javascript脚本
		webView.loadUrl(getSignUrl(context,sharedPreferences.getString("msg_url", "")));
		webView.setWebViewClient(new MyWebClient());
	}
	
	public void setDialogCancelCallback(BindPhoneActivity.DialogCancelCallback dialogCancelCallback) {
		this.mDialogCancelCallback = dialogCancelCallback;
	}
	
	/**
	 * Builds the signed URL; channel_ad_id falls back to the "channelAdId" config value, server_id
	 * to 0 and token to "".
	 */
	private String getSignUrl(Context context,String url) {
		MyJSONObject js = new MyJSONObject();
		try {
			// Values are stored as strings, so the signed JSON text matches the string values sent
			// in the query.
			js.put("channel_ad_id", String.valueOf(sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(context, "channelAdId"))));
			js.put("server_id", String.valueOf(sharedPreferences.getInt("serverId", 0)));
			js.put("token", sharedPreferences.getString("token", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The sign covers js.toString(), so the order and formatting of the JSON text determine
		// the signature.
		String sign = DesTool.getSign(context, js.toString(), sharedPreferences);

		return url + "?sign=" + Tool.doEncode(sign) + "&channel_ad_id="	+ Tool.doEncode(String.valueOf(sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(context, "channelAdId"))))
				+ "&server_id=" + Tool.doEncode(String.valueOf(sharedPreferences.getInt("serverId", 0))) + "&token="
				+ Tool.doEncode(sharedPreferences.getString("token", ""));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Helper.getResId(mContext,"wan3456_notice_quit")) {
			// Only a ticked box sends the request; a JSON failure is logged and the dialog still
			// closes.
			if(checkBox.isChecked()){
				try {
					putNoticeTip(sharedPreferences.getInt("notice_id", 0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// cancel() fires onCancel, which runs the optional callback.
			cancel();
		}
	}

	/**
	 * Empty on purpose to swallow the back key, leaving the quit button as the only way out.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if(null != mDialogCancelCallback){
			mDialogCancelCallback.dialogCancel();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int view_id = buttonView.getId();
		
		if(view_id == Helper.getResId(mContext,"wan3456_notice_checkbox")){
		}
	}
	
	/**
	 * Sends the request without waiting for it. The body holds the token, no_more_msg true and the
	 * notice id, and the sign goes in the query. A failure is ignored.
	 */
	private void putNoticeTip(int noticeId) throws JSONException {
		LogUtils.d("noticeId---------" + noticeId );
		MyJSONObject js = new MyJSONObject();
		js.put("token", sharedPreferences.getString("token", ""));
		js.put("no_more_msg", true);
		js.put("user_sdk_message_id", noticeId);

		String sign = DesTool.getSign(mContext, js.toString(),sharedPreferences);

		HttpUtils_2.getInstance().doPost("https://api.notice.example/v3/usersdkmessage/setnomore?sign=" + sign, js,new HttpUtils_2.HttpSingleListener() {
			@Override
			public void onSuccess(String response) {
				LogUtils.d("记录公告不再提醒--------------");
			}

			@Override
			public void onFailed(int type) {
			}
		});
	}
	
	/**
	 * Keeps every link inside this WebView and refuses pages with certificate errors.
	 */
	class MyWebClient extends WebViewClient {
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
		  // Cancelling stops the load, so a page with a certificate error is not shown.
		  handler.cancel(); 
		}
		
		// 页面加载结束时调用
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		// 页面加载开始时调用
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		// 链接在当前WebView内打开
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading here and returning true keeps navigation inside the dialog instead of
			// opening another app.
			view.loadUrl(url);
			return true;
		}

		// 页面加载发生错误时调用
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
}
