/*
 * Looks up layout, view-id and drawable resources by name at run time and builds small UI pieces:
 * a loading dialog, a saved-account dropdown and the service-agreement dialog. getIdentifier
 * returns 0 when a name is not found, and callers compare that result with clicked view ids.
 */
package com.obteria.sdk.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obteria.sdk.view.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Helper {

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getResId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getResDraw(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * ProgressDialog.show displays the dialog at once, with no title; callers keep the returned
	 * dialog so they can cancel it later.
	 */
	public static Dialog loadingDialog(Context context, String mes) {
		return ProgressDialog.show(context, null, mes);
	}

	/**
	 * 已保存账号列表,点击填入账号密码
	 */
	public static PopupWindow getAccountPopupWindow(Activity activity, SharedPreferences sharedPreferences,
			final EditText name, final EditText pass, ImageButton more, final List<HashMap<String, String>> list) {
		// Names are added in list order, so a clicked position maps back to the same map for
		// filling username and userpass.
		List<String> names = new ArrayList<String>();
		for (HashMap<String, String> map : list) {
			names.add(map.get("username"));
		}
		ListView listView = new ListView(activity);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		// The popup is as wide as the name field and takes focus; name.getWidth() is 0 if the
		// field has not been laid out yet.
		final PopupWindow pw = new PopupWindow(listView, name.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pw.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				name.setText(list.get(position).get("username"));
				pass.setText(list.get(position).get("userpass"));
				pw.dismiss();
			}
		});
		return pw;
	}

	/**
	 * 用户服务协议
	 */
	public static void createServiceDialog(Context context, SharedPreferences sharedPreferences) {
		// BaseDialog shows itself in its constructor, so the WebView set afterwards fills a dialog
		// that is already visible.
		Dialog dialog = new BaseDialog(context);
		WebView webView = new WebView(context);
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		// The channel id comes from preferences and falls back to manifest meta-data.
		webView.loadUrl("http://api.gamesdk.example/v3/user/agreement?channel_ad_id="
				+ sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(context, "channelAdId")));
		dialog.setContentView(webView);
	}
}
