/*
 * Builds the real-name verification page shown inside the login dialog and submits a name and ID
 * number. The page reads its prompt text and token from the dialog's dataObject, so that object
 * must already hold the login response. Submit posts a signed JSON body on a background thread,
 * and onSuccess or onFailed then runs on the main thread and closes the loading dialog. On success
 * it writes the new identify_status back into dataObject before going on with login, while the
 * ignore button skips the request and goes on with login directly.
 */
package com.obteria.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.tools.DesTool;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.HttpUtils_2;
import com.obteria.sdk.tools.LogUtils;
import com.obteria.sdk.tools.ToastTool;
import com.obteria.sdk.view.LoginDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后实名认证
 * 
 */
public class CertificationView implements View.OnClickListener,
		HttpUtils_2.HttpSingleListener {
	private Context mContext;
	private SharedPreferences sharedPreferences;
	private LoginDialog mLoginDialog;
	private EditText nameEt;
	private EditText numEt;
	private Dialog dialog;

	public CertificationView(Context context, LoginDialog loginDialog) {
		mContext = context;
		mLoginDialog = loginDialog;
		sharedPreferences = mContext.getSharedPreferences("yssdk_info",
				Context.MODE_PRIVATE);
	}

	public View initView() {
		View v = LayoutInflater.from(mContext).inflate(
				Helper.getLayoutId(mContext, "wan3456_view_certification"),
				null, false);
		TextView tipTv = (TextView) v.findViewById(Helper.getResId(mContext,
				"wan3456_certification_tip"));
		nameEt = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_name"));
		numEt = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_num"));
		Button sumbitBtn = (Button) v.findViewById(Helper.getResId(mContext,
				"wan3456_certificat_sumbit"));
		Button ignoreBtn = (Button) v.findViewById(Helper.getResId(mContext,
				"wan3456_certificat_ignore"));

		// optString gives an empty prompt instead of throwing when identify_msg is absent.
		tipTv.setText(mLoginDialog.dataObject.optString("identify_msg"));
		// The skip button is shown only when getIgnore returns true.
		ignoreBtn.setVisibility(mLoginDialog.getIgnore() ? View.VISIBLE
				: View.GONE);
		sumbitBtn.setOnClickListener(this);
		ignoreBtn.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, so the clicked view id is compared with ids that are
		// looked up by name at run time.
		if (v.getId() == Helper.getResId(mContext, "wan3456_certificat_sumbit")) {
			String name = nameEt.getText().toString();
			String num = numEt.getText().toString();
			if (TextUtils.isEmpty(name)) {
				ToastTool.showToast(mContext, "姓名不能为空", 0);
			} else if (TextUtils.isEmpty(num)) {
				ToastTool.showToast(mContext, "身份证号码不能为空", 0);
			} else {
				try {
					// The loading dialog is kept in a field so that the asynchronous callbacks can
					// close it.
					dialog = Helper.loadingDialog(mContext, "正在提交...");
					MyJSONObject js = new MyJSONObject();
					// A missing token throws JSONException, so no request is sent.
					js.put("token", mLoginDialog.dataObject.getString("token"));
					js.put("true_name", name);
					js.put("id_card", num);
					// The signature is computed from the exact JSON text being posted and is sent
					// as a query parameter.
					String str = DesTool.getSign(mContext, js.toString(),
							sharedPreferences);
					HttpUtils_2.getInstance().doPost(-1,
							"https://api.example/v3/user/setidcard?sign=" + str,
							js, this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (v.getId() == Helper.getResId(mContext,
				"wan3456_certificat_ignore")) {
			login();
		}
	}

	/**
	 * Goes on with login: the login dialog saves its data, then receives the current
	 * identify_status to decide the bind step.
	 */
	private void login() {
		try {
			mLoginDialog.savaData();
			mLoginDialog.checkToBind(mLoginDialog.dataObject
					.getInt("identify_status"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailed(int i) {
		dialog.cancel();
		ToastTool.showToast(mContext, "网络连接异常", 2000);
	}

	@Override
	public void onSuccess(String content) {
		dialog.cancel();
		LogUtils.i(35, "实名认证------" + content);
		try {
			JSONObject jobj = new JSONObject(content);
			// An errno of 1 means success; any other value shows the server's msg.
			if (jobj.getInt("errno") != 1) {
				ToastTool.showToast(mContext, jobj.getString("msg"), 2500);
			} else {
				// dataObject is updated first so that login() passes the server's new status
				// instead of the one from the original login.
				mLoginDialog.dataObject.put("identify_status", jobj
						.getJSONObject("data").getInt("identify_status"));
				login();
			}
		} catch (JSONException e) {
			// Responses that cannot be parsed or that lack a field end up here.
			ToastTool.showToast(mContext, "网络异常,请稍后再试！", 2500);
		}
	}
}
