/*
 * Builds and drives the account registration screen shown inside a LoginDialog. initView inflates
 * the layout, makes this object the click, text and editor listener for its controls, and loads
 * any saved user list. A tap on the confirm button copies the typed name and password into fields
 * and calls register, which validates them, checks a per-week counter in the shared preferences
 * and posts a signed request whose reply arrives in registCallback or registFail. The
 * quick-register button posts a separate signed request, and fastRegistCallback fills both text
 * fields from its reply. The loading dialog, week and registTime are set before a request and read
 * again by its callback, so register must run before registCallback.
 */
package com.obteria.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obteria.sdk.Wan3456;
import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.impl.FastRegistCallback;
import com.obteria.sdk.impl.RegistCallback;
import com.obteria.sdk.present.RegistListener;
import com.obteria.sdk.tools.AESHelper;
import com.obteria.sdk.tools.ApkInfo;
import com.obteria.sdk.tools.DesTool;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.HttpUtils_2;
import com.obteria.sdk.tools.LogUtils;
import com.obteria.sdk.tools.LoginCheckVild;
import com.obteria.sdk.tools.ScreenUtils;
import com.obteria.sdk.tools.ToastTool;
import com.obteria.sdk.tools.Tool;
import com.obteria.sdk.view.LoginDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the handler for every widget and as the RegistListener that the request
 * callbacks report back to.
 */
public class RegisterView implements View.OnClickListener ,RegistListener,TextWatcher,TextView.OnEditorActionListener {

	/**
	 * Copied from the text fields only when confirm is tapped; registCallback later hands them to
	 * the login dialog and uses the name for the screenshot file.
	 */
	protected String user_name;
	protected String user_pwd;
	
	/**
	 * Loading dialog created just before each request and cancelled in the callbacks; it stays
	 * null until the first request.
	 */
	protected Dialog dialog;
	
	private List<HashMap<String, String>> list;//本地json数据
	/**
	 * Count of successful registrations stored under the key in week; it is read in register and
	 * incremented in registCallback.
	 */
	protected int registTime; //注册一周次数
	/**
	 * Preference key in the form year_weekOfYear, built in register and reused by registCallback
	 * to write the new count.
	 */
	protected String week;	//注册时间所属week次数
	
	protected Context mContext;
	protected LoginDialog mLoginDialog;
	/**
	 * Opened on the "yssdk_info" file; it holds the user list, the weekly counters, the channel id
	 * and the device identifiers read below.
	 */
	protected SharedPreferences sharedPreferences;
	
	private String fe_name;
	private String fe_pass;
	/**
	 * Starts true, so the agreement counts as accepted until doAgreet flips it.
	 */
	protected boolean has_read=true;	//用户协议
	
	private EditText edit_re_name;	//注册账号
	private EditText edit_re_pwd;	//注册密码
	private ImageButton name_clear;	//清除按钮
	private ImageButton pass_clear;
	private Button regist_btn;
	private Button regist_fast_btn; //一键注册
	protected ImageButton read_btn;	//勾选注册协议
	private Button goback;
	private TextView to_service_txt;

	public RegisterView(Context context,LoginDialog loginDialog) {
		mContext=context;
		mLoginDialog=loginDialog;
		sharedPreferences = context.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
	}
	
	public View initView() {
		View registView = LayoutInflater.from(mContext).inflate(Helper.getLayoutId(mContext, "wan3456_view_regist"),
				null, false);
		// xml组件关联
		ImageView imageView_logo = (ImageView) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_logoview"));
		TextView textView_logo = (TextView) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_logotext"));
		
		to_service_txt = (TextView) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_agreement_btn"));
		
		// Wan3456.isHide swaps the image logo for the text logo and relabels the agreement link.
		if(Wan3456.isHide){
			imageView_logo.setVisibility(View.GONE);
			to_service_txt.setText("游戏服务协议");
			textView_logo.setVisibility(View.VISIBLE);
		}else{
			imageView_logo.setVisibility(View.VISIBLE);
			textView_logo.setVisibility(View.GONE);
		}
		
		edit_re_name = (EditText) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_account"));
		edit_re_name.setOnEditorActionListener(this);
		edit_re_pwd = (EditText) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_pass"));
		
		regist_btn = (Button) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_confirm"));
		
		read_btn = (ImageButton) registView
				.findViewById(Helper.getResId(mContext, "wan3456_regist_agreement_check"));
		
		regist_fast_btn = (Button) registView.findViewById(Helper
				.getResId(mContext, "wan3456_regist_fast"));
		
		name_clear = (ImageButton) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_account_clear"));
		pass_clear = (ImageButton) registView.findViewById(Helper.getResId(mContext, "wan3456_regist_pass_clear"));
		
		goback = (Button) registView.findViewById(Helper.getResId(mContext, "wan3456_goback_login"));
		
		//初始化控件
		read_btn.setOnClickListener(this);
		name_clear.setOnClickListener(this);
		pass_clear.setOnClickListener(this);
		regist_btn.setOnClickListener(this);
		to_service_txt.setOnClickListener(this);
		regist_fast_btn.setOnClickListener(this);
		to_service_txt.setClickable(true);
		goback.setOnClickListener(this);
		// Both fields share one watcher, so onTextChanged has to recheck both fields on any edit.
		edit_re_name.addTextChangedListener(this);
		edit_re_pwd.addTextChangedListener(this);
		
		// With no saved "userlist" the default is null and list stays null.
		String stringlist = sharedPreferences.getString("userlist",null);
		if (stringlist!=null) {
			list=Tool.String2UserList(stringlist);
		}
		
		return registView;
		
	}

	@Override
	public void onClick(View v) {
		// Ids are looked up by resource name on every click and compared branch by branch; a view
		// matching none of them is ignored.
		if(v.getId()==Helper.getResId(mContext, "wan3456_regist_agreement_check")){
			doAgreet(v);
		}else if(v.getId()==Helper.getResId(mContext, "wan3456_regist_account_clear")){
			edit_re_name.setText("");
		}else if(v.getId()==Helper.getResId(mContext, "wan3456_regist_pass_clear")){
			edit_re_pwd.setText("");
		}else if(v.getId()==Helper.getResId(mContext, "wan3456_regist_confirm")){
			// The field contents are captured at tap time, so text filled in by quick register is
			// what gets submitted.
			user_name=edit_re_name.getText().toString();
			user_pwd=edit_re_pwd.getText().toString();
			register();
		}else if(v.getId()==Helper.getResId(mContext, "wan3456_regist_agreement_btn")){
			Helper.createServiceDialog(mContext,sharedPreferences);
		}else if(v.getId()==Helper.getResId(mContext, "wan3456_regist_fast")){
			try {
				// The dialog is shown before posting so that fastRegistCallback can cancel it.
				dialog=Helper.loadingDialog(mContext, "正在获取数据...");
				MyJSONObject js=new MyJSONObject();
				js.put("channel_ad_id", sharedPreferences.getInt("channel_ad_id",
						Tool.getConfigId(mContext, "channelAdId")));
				// The signature covers the serialized body, so any field added to js has to be put
				// before this call.
				String sign=DesTool.getSign(mContext, js.toString(), sharedPreferences);
				HttpUtils_2.getInstance().doPost(-1, "https://api.gamesdk.example/v3/user/quickreg?sign="+sign, js, new FastRegistCallback(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(v.getId()==Helper.getResId(mContext, "wan3456_goback_login")){
			// Both fields are cleared before returning, so the next visit to this view starts
			// empty.
			edit_re_name.setText("");
			edit_re_pwd.setText("");
			mLoginDialog.initLoginView();
		}
		
	}
	/**
	 * 点击用户同意游戏协议，打钩
	 * @param v
	 */
	private void doAgreet(View v) {
		// Toggles the flag and swaps the checkbox icon so that the icon always matches has_read.
		if (!has_read) {
			has_read = true;
			read_btn.setImageResource(Helper.getResDraw(mContext, "wan3456_re_checked"));

		} else {
			has_read = false;
			read_btn.setImageResource(Helper.getResDraw(mContext, "wan3456_re_check"));

		}
		
	}
	
	/**
	 * 注册
	 */
	protected void register() {
		//校验
		if(!LoginCheckVild.checkValid(user_name, 12)){
			// Each check returns early, so only the first failing rule is shown: name first, then
			// password, then agreement; the numeric argument picks the rule set inside checkValid.
			ToastTool.showToast(mContext, "用户名格式错误,正确格式:3-18位字母数字或下划线！", 2000);
			return;
		}
		if(!LoginCheckVild.checkValid(user_pwd, 13)){
			ToastTool.showToast(mContext, "密码格式错误,正确格式：6-20位字母数字！", 2000);
			return;
		}
		if(!has_read){
			ToastTool.showToast(mContext, "是否同意游戏协议？", 2000);
			return;
		}
		
		//获取注册时间所属week，用于控制一星期注册数量

		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		// WEEK_OF_YEAR follows the default locale's week rules; for example, week 7 gives the key
		// "<year>_7", which starts a fresh counter each week.
		week  = ca.get(Calendar.YEAR) + "_" + ca.get(Calendar.WEEK_OF_YEAR)+"";
		
		// A missing key reads as 0; with a count of 9 the request is sent and success stores 10,
		// after which every later attempt that week only shows the limit toast.
		registTime=sharedPreferences.getInt(week, 0);
		if (registTime>=10) {
			ToastTool.showToast(mContext, "注册达到上限", 2500);
		}else{
		
		try {
			dialog=Helper.loadingDialog(mContext, "正在注册...");
			MyJSONObject js=new MyJSONObject();
			js.put("channel_ad_id", sharedPreferences.getInt("channel_ad_id",
					Tool.getConfigId(mContext, "channelAdId")));
			// Stored values take priority, but Java still evaluates the ApkInfo default arguments
			// on every call, whether or not a value is stored.
			js.put("random_id", sharedPreferences.getString("random_id", ApkInfo.getRandomId(mContext, sharedPreferences)));
			js.put("imei", sharedPreferences.getString("imei", ApkInfo.getImei(mContext)));
			js.put("mac", sharedPreferences.getString("mac", ApkInfo.getMac(mContext)));
			js.put("username", user_name);
			// Only the encrypted password goes into the body; a failure in encrypt falls into the
			// generic catch below.
			js.put("password",  AESHelper.encrypt(user_pwd,mContext, sharedPreferences));
			js.put("sdk_version", "3.6.0");
			String sign=DesTool.getSign(mContext, js.toString(), sharedPreferences);
			// RegistCallback is given this object, so the server reply comes back through
			// registCallback or registFail.
			HttpUtils_2.getInstance().doPost(-1, "https://api.gamesdk.example/v3/user/register?sign="+sign, js, new RegistCallback(this));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		}
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		if(edit_re_name.getText().length()>0){
			name_clear.setVisibility(View.VISIBLE);
		}
		if(edit_re_name.getText().length()==0){
			name_clear.setVisibility(View.INVISIBLE);
		}
		if(edit_re_pwd.getText().length()>0){
			pass_clear.setVisibility(View.VISIBLE);
		}
		if(edit_re_pwd.getText().length()==0){
			pass_clear.setVisibility(View.INVISIBLE);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void fastRegistCallback(String reponse) {
		// An errno of 1 means success: the returned username and the decrypted password are
		// written into the fields, which also shows the clear buttons through onTextChanged, and
		// the user still has to tap confirm to register.
		dialog.cancel();
		if(reponse!=null){
			LogUtils.i(35, "一键注册back>>>>>>>>>>" + reponse);
			try {
				JSONObject jobj = new JSONObject(reponse);
				// getInt and getString throw JSONException when a key is absent, which leads to
				// the first server-error toast.
				int login_state = jobj.getInt("errno");
				String msg = jobj.getString("msg");
				if (login_state == 1) {

					JSONObject jo = jobj.getJSONObject("data");
					fe_name = jo.getString("username");
					fe_pass = AESHelper.decrypt(jo.getString("password"),mContext, sharedPreferences);
					edit_re_name.setText(fe_name);
					edit_re_pwd.setText(fe_pass);
				
				} else {
					ToastTool.showToast(mContext, msg, 2000);
				}
			} catch (JSONException e) {
				ToastTool.showToast(mContext, "服务器数据错误1！", 2000);
				e.printStackTrace();
			}catch (Exception e) {
				ToastTool.showToast(mContext, "服务器数据错误2！", 2000);
				e.printStackTrace();
			}
		}else{
			ToastTool.showToast(mContext, "网络异常,请稍后再试！", 2000);
		}
		
	}

	@Override
	public void registCallback(String reponse) {
		dialog.cancel();
		// A null or empty reply is treated as a network failure.
		if(TextUtils.isEmpty(reponse)){
			ToastTool.showToast(mContext, "网络异常,请稍后再试！", 2500);
		}else{
			LogUtils.i(35,"注册并登录------"+reponse);
			try {
				JSONObject jobj=new JSONObject(reponse);
				String msg=jobj.getString("msg");
				if (jobj.getInt("errno")!=1) {
					ToastTool.showToast(mContext, msg, 2500);
				}else{
					//每星期只能注册十次
					//创建一个SharedPreferences.Editor接口对象，lPreferences.edit()获取编辑对象
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The prefix increment updates the field and stores the new count, and commit
					// writes it synchronously, so the count rises only after the server confirms.
					editor.putInt(week, ++registTime);  
					editor.commit();
					
					//截屏   保存图片至相册
					Bitmap bitmap=ScreenUtils.screenShot(mLoginDialog);
					// The screenshot of the login dialog is saved under the account name, for
					// example "abc123.png".
					Tool.savePic(mContext, bitmap, user_name+".png");
					ToastTool.showToast(mContext, "注册账号已保存在相册", 2000);
					
					JSONObject dataObject=jobj.getJSONObject("data");
					
					// 获取防沉迷状态  1:弹出防沉迷  2:非防沉迷
					int fcmStatus = dataObject.optInt("identify_ask", 1);
					
					mLoginDialog.setData(dataObject);
					mLoginDialog.user_name=user_name;
					mLoginDialog.user_pwd=user_pwd;
					
					// identify_ask defaults to 1 when absent; 1 saves the data and passes
					// identify_status to checkToBind (a missing key throws and is caught below); 2
					// sets ignore to true; any other value sets it to false; both of those open
					// the cer view.
					if(fcmStatus == 1) {
						mLoginDialog.savaData();
						// 校验身份，是否执行绑定界面
						mLoginDialog.checkToBind(dataObject.getInt("identify_status"));
					} else if (fcmStatus == 2) {
						//非防沉迷
						mLoginDialog.setIgnore(true);
						mLoginDialog.initCerView();
					} else {
						mLoginDialog.setIgnore(false);
						// 执行绑定界面
						mLoginDialog.initCerView();
					}
					
				}
				
				
			} catch (JSONException e) {
				ToastTool.showToast(mContext, "服务器数据错误1！", 2000);
				e.printStackTrace();
			}
		}
	}
	

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Enter key events are consumed; IME actions arrive with a null event and return
		// false, so default handling continues.
		if (event != null) {  
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {  
                //监听到回车事件  
                return true;  
            }  
        }  
        return false; 
	}


	@Override
	public void registFail() {
		// Unlike the success callbacks, this one checks for null and for a showing dialog, so it
		// is safe to call before any dialog exists.
		if(dialog!=null&&dialog.isShowing())
		dialog.cancel();
		ToastTool.showToast(mContext, "网络连接异常", 2000);
	}

	

}
