/*
 * Runs the phone-and-password and QQ/WeChat sign-in screen. While the field shows asterisks, it
 * keeps the typed password in a private list, and it enables the submit button once the phone and
 * password look valid. Before switching to a different saved account, it asks the user to confirm.
 * A request signed with CommonUtils.md5 goes through requestLogin. A success passes through
 * checkLoginConflict and handleLoginResult, then onUserLoggedIn, saveUserSession and
 * onLoginSuccess. Third-party logins start in thirdPartyLogin and come back through
 * onActivityResult into requestThirdPartyLogin; the last login type, name and open id saved at the
 * end are what startLogin and checkLoginConflict read on the next attempt.
 */
package com.lormevio.accounting.jz;

import okhttp3.ResponseBody;
import okhttp3.FormBody;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoginResponse;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.event.UserEvent;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.utils.ApiUrls;
import com.lormevio.accounting.utils.CommonUtils;
import com.lormevio.accounting.utils.HttpCallback;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.push.utils.PushUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.youyu.yysharelib.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Must be hosted by a LoginActivity, because onCreateView casts getActivity() to it and every step
 * calls back into that activity for toasts, loading, keyboard and scrolling.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

	private Logger logger = new Logger();
	private LoginActivity loginActivity;
	private EditText phoneEdit;
	private EditText pwdEdit;
	private ImageView hidePwdView;
	/**
	 * True while the field shows the asterisk mask and false while it shows the real characters;
	 * the hide_pwd click flips it.
	 */
	private boolean pwdVisible = true;
	private TextView loginButton;
	/**
	 * Real password characters in field order; loginWithMobile reads the password only from here,
	 * because the field itself may hold asterisks.
	 */
	private List<Character> pwdChars = new LinkedList<>();
	/**
	 * One asterisk per entry in pwdChars; the grow and shrink branches in onTextChanged rely on
	 * both having the same length.
	 */
	private StringBuilder pwdMask = new StringBuilder();
	/**
	 * Re-entry guard, set false while onTextChanged writes the mask back into the field, so the
	 * nested onTextChanged fired by setText does not write it again.
	 */
	private boolean updatingPwd = true;
	/**
	 * Token from the last third-party authorization; onUserLoggedIn passes it on as the open id,
	 * which onLoginSuccess stores unless a mobile number replaces it.
	 */
	private String authToken;

	//签名需要的各种key
	private static final String merchantId = "YOUR_MERCHANT_ACCT_ID";
	/**
	 * Appended to the raw password before hashing, so the pwd field carries md5(password +
	 * siteUrl) rather than the password.
	 */
	private static final String siteUrl = "http://www.accounting.example/";
	/**
	 * Appended as key=... to the end of the mobile signature source; it is not added to the form
	 * itself.
	 */
	private static final String signKey = "YOUR_SIGN_KEY";
	private static final String mobileNoKey = "mobileNo";
	private static final String pwdKey = "pwd";
	private static final String merchantAcctIdKey = "merchantacctId";
	private static final String signTypeKey = "signType";
	private static final String signTypeValue = "1";
	private static final String sourceKey = "source";
	private static final String signMsgKey = "signMsg";
	/**
	 * Form field carrying the current user id, sent with both mobile and third-party logins.
	 */
	private static final String cuserIdKey = "cuserid";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the fragment's life; a host other than LoginActivity throws ClassCastException
		// here.
		loginActivity = (LoginActivity) getActivity();
		View root = inflater.inflate(R.layout.fragment_login, container, false);
		initViews(root);
		return root;
	}

	/**
	 * Both fields get the text watcher and a focus listener that scrolls to the button, and clicks
	 * on the fields, the eye icon, submit, forgot password and both third-party buttons all go to
	 * onClick.
	 */
	private void initViews(View root) {
		phoneEdit = (EditText) root.findViewById(R.id.login_phone);
		pwdEdit = (EditText) root.findViewById(R.id.login_pwd);
		bindInputWatcher(phoneEdit);
		bindInputWatcher(pwdEdit);
		hidePwdView = (ImageView) root.findViewById(R.id.hide_pwd);
		hidePwdView.setOnClickListener(this);
		loginButton = (TextView) root.findViewById(R.id.login_submit);
		loginButton.setOnClickListener(this);
		phoneEdit.setOnClickListener(this);
		pwdEdit.setOnClickListener(this);
		bindFocusScroll(phoneEdit, loginButton);
		bindFocusScroll(pwdEdit, loginButton);
		root.findViewById(R.id.forget_pwd).setOnClickListener(this);

		root.findViewById(R.id.login_weixin).setOnClickListener(this);
		root.findViewById(R.id.login_qq).setOnClickListener(this);

		// When thirdPartyHidden is set, the QQ/WeChat row and its hint are removed from layout, so
		// those buttons cannot be clicked.
		if (AppConfig.thirdPartyHidden) {
			root.findViewById(R.id.login_thirdparty).setVisibility(View.GONE);
			root.findViewById(R.id.login_thirdparty_hint).setVisibility(View.GONE);
		}
	}

	/**
	 * One watcher shape for both fields; only the password branch touches pwdChars and pwdMask,
	 * and both branches recompute whether submit is enabled.
	 */
	private void bindInputWatcher(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				//模拟密码输入：真实字符保存在pwdChars中，显示内容以*保存在pwdMask中
				if (editText.equals(pwdEdit)) {

					// The caret sits right after inserted text, so the new characters occupy [pos
					// - count, pos); e.g. with 'ab' stored and 'c' typed at the end, s is '**c',
					// pos 3, count 1, and 'c' goes in at index 2.
					int pos = pwdEdit.getSelectionEnd();
					// Grows only when the field is longer than both buffers, which also skips the
					// nested call from setText(pwdMask), where the lengths are equal.
					if (pwdChars.size() < s.length() && pwdMask.length() < s.length()) {
						for (int i = pos - count; i < pos; i++) {
							pwdChars.add(i, s.charAt(i));
							pwdMask.append("*");
						}
					}
					// Removed characters started at the caret, so [pos, pos + before) is cut from
					// pwdChars and the mask is shortened to the field length.
					if (pwdChars.size() > s.length() && pwdMask.length() > s.length()) {

						// For 'abc' with backspace at the end, s is '**', pos 2, before 1:
						// removing index 2 leaves 'ab' and the mask becomes '**'.
						if (s.length() > 1) {
							pwdChars.subList(pos, pos + before).clear();
							pwdMask.delete(s.length(), pwdMask.length());
						} else {
							//剩余不超过一个字符时：删除光标处字符，掩码从头删除
							pwdChars.subList(pos, pos + before).clear();
							// Deleting before asterisks from the front leaves the mask as long as
							// the field, the same result as the truncation above; e.g. going from
							// 'ab' to 'a' leaves one asterisk.
							pwdMask.delete(0, before);
						}
					}

					// While masking, the field is rewritten to asterisks with the caret at the
					// end, so a typed character is replaced by an asterisk right away.
					if (pwdVisible) {
						if (updatingPwd) {
							updatingPwd = false;

							pwdEdit.setText(pwdMask);
							pwdEdit.setSelection(pwdMask.length());
							updatingPwd = true;
						}
					}
				}
				// Submit is enabled only when the phone passes CommonUtils.isPhoneNumber and the
				// password field is non-empty; the edited field supplies its new text, and the
				// other field is read from its view.
				boolean canLogin = false;
				if (editText.equals(phoneEdit)) {
					canLogin = CommonUtils.isPhoneNumber(s.toString()) && !TextUtils.isEmpty(pwdEdit.getText().toString());
				} else if (editText.equals(pwdEdit)) {
					canLogin = CommonUtils.isPhoneNumber(phoneEdit.getText().toString()) && !TextUtils.isEmpty(s);
				}
				if (canLogin) {
					loginButton.setBackgroundResource(R.drawable.bg_login_after_pwd);
					loginButton.setEnabled(true);
				} else {
					loginButton.setBackgroundResource(R.drawable.bg_login_before_pwd);
					loginButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Gaining focus on the field triggers the same delayed scroll as clicking it.
	 */
	private void bindFocusScroll(EditText editText, final TextView loginButton) {

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					scrollToLoginButton();
				}
			}
		});
	}

	/**
	 * Prefills the phone and moves focus to the password; it does nothing for an empty value or
	 * before onCreateView has created the fields.
	 */
	public void fillPhone(String phone) {
		if (!TextUtils.isEmpty(phone) && phoneEdit != null && pwdEdit != null) {
			phoneEdit.setText(phone);
			pwdEdit.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		// Submit and both third-party buttons all go through startLogin with the type string that
		// later ends up in SP_LAST_LOGIN_TYPE.
		switch (v.getId()) {
			case R.id.forget_pwd:
				loginActivity.showFragment("PARAM_FORGET_PWD_FRAGMENT");
				break;
			case R.id.login_phone:
			case R.id.login_pwd:
				scrollToLoginButton();
				break;
			case R.id.hide_pwd:
				// pwdVisible true means the mask is showing, so this branch reveals the real
				// characters and shows the open-eye icon; the else branch restores the mask.
				if (pwdVisible) {
					pwdVisible = false;
					setPwdVisible(false);
					hidePwdView.setImageResource(R.drawable.ic_eye_open);
				} else {
					pwdVisible = true;
					setPwdVisible(true);
					hidePwdView.setImageResource(R.drawable.ic_eye_close);
				}
				break;
			case R.id.login_submit:
				startLogin("mobile");
				break;
			case R.id.login_weixin:
				startLogin("wechat");
				break;
			case R.id.login_qq:
				startLogin("qq");
				break;
		}
	}

	/**
	 * 软键盘出现时，登录按钮滚动到合适位置
	 */
	private void scrollToLoginButton() {
		// Waits 100 ms after the click or focus change before measuring, then scrolls by a sixth
		// of the screen height, e.g. 320 px on a 1920 px-high display, but only if the button is
		// neither above the keyboard nor in the upper middle.
		Observable.timer(100L, TimeUnit.MILLISECONDS).compose(JZApp.workerThreadChange())
				.subscribe(new Action1<Long>() {
					@Override
					public void call(Long aLong) {

						// 跳到登录按钮
						Display display = loginActivity.getWindowManager().getDefaultDisplay();
						Point point = new Point();
						display.getSize(point);
						int screenHeight = point.y;
						if (!loginActivity.isViewAboveKeyboard(loginButton) && !loginActivity
								.isViewInUpperMiddle(loginButton)) {
							loginActivity.scrollToPosition(0, screenHeight / 6);
						}
					}
				});
	}

	/**
	 * Rebuilds the real password from pwdChars; an empty list gives an empty string, which
	 * loginWithMobile rejects.
	 */
	private String joinPwdChars(List<Character> chars) {
		StringBuilder builder = new StringBuilder();
		for (Character c : chars) {
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Writes either the mask or the real characters into the field with the caret at the end;
	 * setText fires onTextChanged again, but the lengths match the buffers, so neither buffer
	 * changes.
	 */
	private void setPwdVisible(boolean visible) {
		if (visible) {

			pwdEdit.setText(pwdMask.toString());
			pwdEdit.setSelection(pwdMask.length());

		} else {

			String str = joinPwdChars(pwdChars);
			pwdEdit.setText(str);
			pwdEdit.setSelection(str.length());
		}
	}

	/**
	 * Decides, before any request, whether the user must confirm leaving the last saved account.
	 * With nothing saved, or 'qq' again after 'qq', it logs in directly; 'mobile' with a different
	 * typed phone, or any other type than last time, shows the dialog.
	 */
	private void startLogin(final String loginType) {
		boolean loginDirectly = false;
		String lastLoginMethod = CommonUtils.getSpString(loginActivity, "SP_LAST_LOGIN_TYPE");
		String lastLoginName = CommonUtils.getSpString(loginActivity, "SP_LAST_LOGIN_NAME");

		//上一次没有登录，或者和本次登录方式一致，则直接登录
		if (TextUtils.isEmpty(lastLoginMethod)) {
			loginDirectly = true;
		} else {
			if (loginType.equals(lastLoginMethod)) {
				if("mobile".equals(loginType)){
					String loginName = phoneEdit.getText().toString();
					if(loginName.equals(lastLoginName)){
						loginDirectly = true;
					}else{
						loginDirectly = false;
					}
				}else{
					loginDirectly = true;
				}
			}
		}
		if (loginDirectly) {
			thirdPartyLogin(loginType);
		} else {
			String loginTypeName = "手机号";
			// The dialog label masks a saved mobile name with maskPhoneNumber and prefixes QQ and
			// WeChat names with their platform.
			if ("mobile".equals(lastLoginMethod)) {
				loginTypeName = "手机号";
				lastLoginName = CommonUtils.maskPhoneNumber(lastLoginName);
			} else if ("qq".equals(lastLoginMethod)) {
				loginTypeName = "QQ-";
			} else if ("wechat".equals(lastLoginMethod)) {
				loginTypeName = "微信-";
			}
			String msg = String.format("您已用%s登录过，确定用新账户登录？", loginTypeName + lastLoginName);
			// Confirming continues with the same login type; cancelling only dismisses, leaving
			// the fields and saved state unchanged.
			new AlertDialog.Builder(loginActivity).setTitle("温馨提示").setMessage(msg).setPositiveButton
					("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					thirdPartyLogin(loginType);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}

	}

	/**
	 * Time of the last accepted WeChat or QQ start; -1 lets the first click through, and later
	 * clicks within 1000 ms of an accepted one are dropped.
	 */
	long lastWechatClickTime = -1;
	long lastQqClickTime = -1;

	/**
	 * Only qq and wechat are throttled, while mobile goes straight to loginWithMobile; the
	 * third-party branches hand this fragment to ShareHelper, whose authorization result is read
	 * in onActivityResult.
	 */
	private void thirdPartyLogin(final String loginType) {
		if ("mobile".equals(loginType)) {
			loginWithMobile();
		} else if ("qq".equals(loginType)) {
			long now = System.currentTimeMillis();
			if (now - lastQqClickTime > 1000) {
				lastQqClickTime = now;
				// 统计第三方登录点击事件-QQ登录
				MobclickAgent.onEvent(loginActivity, "login_qq", "登陆-QQ");
				ShareHelper.loginByQQ(this);
			}
		} else if ("wechat".equals(loginType)) {
			long now = System.currentTimeMillis();
			if (now - lastWechatClickTime > 1000) {
				lastWechatClickTime = now;
				MobclickAgent.onEvent(loginActivity, "login_weichat", "登陆-微信");
				ShareHelper.loginByWechat(this);
			}
		}
	}

	/**
	 * 手机号登录
	 */
	private void loginWithMobile() {
		// Phone and password are both trimmed, and the password comes from pwdChars because the
		// field may hold only asterisks.
		String phone = phoneEdit.getText().toString().trim();
		String pwd = joinPwdChars(pwdChars).trim();
		// Stops before validation when checkNetwork reports no network.
		if (!loginActivity.checkNetwork()) return;

		if (TextUtils.isEmpty(phone) || !CommonUtils.isPhoneNumber(phone)) {
			loginActivity.showToast(getString(R.string.login_phone_error));
		} else if (TextUtils.isEmpty(pwd)) {
			loginActivity.showToast(getString(R.string.login_pwd_error));
		} else if (pwd.length() <= 5) {
			loginActivity.showToast(getString(R.string.reg_pwd_error));
		} else {
			loginActivity.setKeyboardVisible(false);

			// The signature covers signType, merchant id, phone and hashed password in exactly
			// this order, plus the key; changing any value or the order changes signMsg.
			String pwdMd5 = CommonUtils.md5(pwd + siteUrl, false);
			String sourceStr = signTypeKey + "=" + signTypeValue + "&" + merchantAcctIdKey + "=" + merchantId + "&" +
					mobileNoKey + "=" + phone + "&" + pwdKey + "=" + pwdMd5;

			sourceStr = sourceStr + "&" + "key=" + signKey;
			String signMsg = CommonUtils.md5(sourceStr, true);

			// The form repeats the signed fields and adds signMsg and the current user id, which
			// is not part of the signature.
			FormBody.Builder params = new FormBody.Builder();
			params.add(signTypeKey, signTypeValue);
			params.add(merchantAcctIdKey, merchantId);
			params.add(mobileNoKey, phone);
			params.add(pwdKey, pwdMd5);
			params.add(signMsgKey, signMsg);
			String userId = JZApp.getCurrentUser().getUserId();
			params.add(cuserIdKey, userId);
			requestLogin(params, "mobile", phone);
		}
	}

	/**
	 * Shows loading, picks the URL by type, appends device info and posts. The mobile argument is
	 * the phone for mobile logins and the auth token for third-party ones, and it is carried into
	 * checkLoginConflict.
	 */
	private void requestLogin(FormBody.Builder params, final String loginType, final String mobile
	) {
		loginActivity.showLoading();
		//走登录服务器进行登录
		String url = ApiUrls.THIRD_PARTY_LOGIN_URL;
		//mobileNo登录走另外的服务器
		if ("mobile".equals(loginType)) {
			url = ApiUrls.MOBILE_LOGIN_URL;
		}

		params = addDeviceInfo(params);

		HttpClient.post(loginActivity, url, params, new HttpCallback<LoginResponse>() {

			@Override
			public void onSuccess(final LoginResponse result) {
				// Only code 1 counts as success; any other code shows the server's desc, or the
				// generic error text when desc is empty.
				if (result.getCode() == 1) {
					checkLoginConflict(result, loginType, mobile);
				} else {
					logger.error("login failed!, result->%s", result);
					showError(result.getDesc());
				}
			}

			@Override
			public void onFailure(Exception err) {
				logger.error("login failed!->" + err);
				showError(err.toString());
			}

			@Override
			public LoginResponse parseResponse(ResponseBody responseBody) throws Exception {
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
				LoginResponse loginRes = null;
				// In debug builds the body is read fully as a string so it can be logged, then
				// parsed from that string, since a response body can be read only once.
				if (AppConfig.isDebug) {
					String body = responseBody.string();
					logger.debug("loginRes->" + body);
					loginRes = gson.fromJson(body, LoginResponse.class);
				} else {
					loginRes = gson.fromJson(new InputStreamReader(responseBody.byteStream()), LoginResponse.class);
				}
				return loginRes;
			}

			// Every failure path ends here, so loading is hidden before the toast.
			void showError(String errMsg) {
				loginActivity.hideLoading();
				if (!TextUtils.isEmpty(errMsg)) {
					loginActivity.showToast(errMsg);
				} else {
					loginActivity.showToast(getString(R.string.friendly_error_toast));
				}
			}
		});
	}

	/**
	 * 添加设备信息参数：型号，系统版本，品牌，推送ID，IMEI，分辨率
	 */
	private FormBody.Builder addDeviceInfo(FormBody.Builder params) {

		// Appends to the same builder and returns it; cres is width*height in pixels, e.g.
		// '1080*1920', and cimei is omitted when empty.
		params.add("cmodel", Build.MODEL);
		params.add("cphoneos", "Android_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY);
		params.add("cphonebrand", Build.BRAND);
		String getuiId = PushUtils.getGetuiId(getContext());
		params.add("cgetuiid", getuiId);
		String xmPushId = PushUtils.getXiaomiPushId(getContext());
		params.add("cxmid", xmPushId);
		String imei = CommonUtils.getImei(loginActivity);
		if (!TextUtils.isEmpty(imei)) {
			params.add("cimei", imei);
		}

		// 获取屏幕分辨率
		Display display = loginActivity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		params.add("cres", point.x + "*" + point.y);

		return params;
	}

	/**
	 * Missing results or a missing user id only hides loading and stops. The open id is the mobile
	 * argument, or the user's mobile number when that is empty. A login proceeds directly when the
	 * open id matches the saved one, the type differs from last time, or the type is mobile; only
	 * the same non-mobile type with a new open id asks for confirmation.
	 */
	private void checkLoginConflict(final LoginResponse result, final String loginType, String mobile) {

		LoginResponse.LoginData data = result.getResults();
		if (data == null) {
			logger.error("login ok but null result !");
			loginActivity.hideLoading();
			return;
		}

		if (data.getUser() == null || TextUtils.isEmpty(data.getUser().getUserId())) {
			logger.error("login result null user !");
			loginActivity.hideLoading();
			return;
		}
		String lastLoginOpenId = CommonUtils.getSpString(loginActivity, "SP_LAST_LOGIN_OPEN_ID");
		String lastLoginType = CommonUtils.getSpString(loginActivity, "SP_LAST_LOGIN_TYPE");
		String lastLoginName = CommonUtils.getSpString(loginActivity, "SP_LAST_LOGIN_NAME");
		String loginOpenId = TextUtils.isEmpty(mobile) ? data.getUser().getMobileNo() : mobile;
		boolean loginDirectly = false;

		if (loginOpenId.equals(lastLoginOpenId)) {
			loginDirectly = true;
		} else {
			if (!loginType.equals(lastLoginType)) {
				loginDirectly = true;
			} else {
				//手机登录直接登录，不弹对话框
				if("mobile".equals(loginType))
				{
					loginDirectly = true;
				}
			}
		}
		// Loading stays visible on both paths until handleLoginResult hides it.
		if (loginDirectly) {
			handleLoginResult(result, loginType);
		} else {
			String loginTypeName = "手机号";
			if ("mobile".equals(lastLoginType)) {
				loginTypeName = "手机号";
				lastLoginName = CommonUtils.maskPhoneNumber(lastLoginName);
			} else if ("qq".equals(lastLoginType)) {
				loginTypeName = "QQ-";
			} else if ("wechat".equals(lastLoginType)) {
				loginTypeName = "微信-";
			}
			String msg = String.format("您已用%s登录过，确定用新账户登录？", loginTypeName + lastLoginName);
			new AlertDialog.Builder(loginActivity).setTitle("温馨提示").setMessage(msg).setPositiveButton
					("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleLoginResult(result, loginType);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * 处理登录结果
	 */
	private void handleLoginResult(LoginResponse result, final String loginType) {

		// appId and accessToken are saved before the user is checked, so they are stored even if
		// the login then fails on a missing user.
		LoginResponse.LoginData data = result.getResults();
		if (data == null) {
			logger.error("login ok but null result !");
			return;
		}

		CommonUtils.setSpString(loginActivity.getApplicationContext(), "appId", data.getAppId());
		CommonUtils.setSpString(loginActivity.getApplicationContext(), "accessToken", data.getAccessToken());

		final User user = data.getUser();
		if (user != null && user.getUserId() != null) {

			// When the server user is already the current user, nothing is saved; otherwise
			// saveLoginUser stores it in the background, and a false result means a data conflict.
			if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
				loginActivity.hideLoading();
				onUserLoggedIn(user, loginType);
			} else {
				Subscription sub = DataManager.getInstance().getLoginService().saveLoginUser(loginActivity.getApplicationContext(), data.getUser(), data).compose
						(JZApp.workerThreadChange()).subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean result) {
						loginActivity.hideLoading();
						if (result) {
							onUserLoggedIn(user, loginType);
						} else {
							loginActivity.showToast("登录失败, 数据冲突");
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						loginActivity.hideLoading();
						loginActivity.showToast("保存出错");
					}
				});
				// The subscription is handed to the activity rather than kept in this fragment.
				loginActivity.addSubscription(sub);
			}
		} else {
			loginActivity.hideLoading();
			loginActivity.showToast("登录失败，空用户！");
		}
	}

	/**
	 * 第三方授权后向服务器登录
	 */
	private void requestThirdPartyLogin(String token, String unionId, String type, String realName, String avatar,
	                                    String gender) {
		// authToken is remembered here so onUserLoggedIn can later pass it on as the open id.
		String userId = JZApp.getCurrentUser().getUserId();
		authToken = token;
		FormBody.Builder params = new FormBody.Builder();
		params.add(cuserIdKey, userId);
		params.add("auth_token", token);
		params.add("type", type);
		// The profile fields and the union id are sent only when present.
		if (!TextUtils.isEmpty(realName)) {
			params.add("crealname", realName);
		}
		if (!TextUtils.isEmpty(avatar)) {
			params.add("cicon", avatar);
		}
		if (!TextUtils.isEmpty(gender)) {
			params.add("cgender", gender);
		}

		if (!TextUtils.isEmpty(unionId)) {
			params.add("cunionid", unionId);
		}

		params.add(merchantAcctIdKey, merchantId);
		params.add(signTypeKey, signTypeValue);
		String source = CommonUtils.getSource(loginActivity.getApplicationContext());
		params.add(sourceKey, source);

		String key = "YOUR_THIRD_PARTY_SIGN_KEY";
		// Only signType, merchant id, auth token and the key are signed; the profile fields,
		// source and cuserid are not.
		String signSource = String.format(Locale.CHINA, "signType=1&merchantacctId=%s&auth_token=%s&key=%s",
				"YOUR_MERCHANT_ACCT_ID", token, key);
		String sign = CommonUtils.md5(signSource, true);
		logger.info("sign->%s", sign);
		params.add(signMsgKey, sign);
		// The token doubles as the mobile argument, so checkLoginConflict compares it with the
		// saved open id.
		requestLogin(params, type, token);
	}

	/**
	 * When isForgetLockPwd() is true or the same user logged in again, the lock password is
	 * cleared and the user saved before the session is stored and remindOpenGesture set; otherwise
	 * the session is stored at once.
	 */
	private void onUserLoggedIn(final User user, final String loginType) {
		loginActivity.showToast(getString(R.string.login_success_toast));

		if (loginActivity.isForgetLockPwd() || JZApp.getCurrentUser().getUserId().equals(user
				.getUserId())) {
			JZApp.setCurrentUser(user);
			// State 0 with a null lock password clears it. The session steps wait for updateUser
			// to finish, and an update error only shows a toast without leaving the screen.
			user.getUserExtra().setLockPwdState(0);
			user.getUserExtra().setLockPwd(null);
			Subscription subscription = DataManager.getInstance().getUserService().updateUser(loginActivity.getApplicationContext(),
					user).compose(JZApp.workerThreadChange()).subscribe(new Action1<Void>() {
				@Override
				public void call(Void aVoid) {
					saveUserSession(loginActivity, user, loginType, authToken);
					CommonUtils.setSpBoolean(loginActivity, "remindOpenGesture", true);
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					loginActivity.showToast("更新用户信息失败！");
				}
			});
			loginActivity.addSubscription(subscription);
		} else {
			JZApp.setCurrentUser(user);
			saveUserSession(loginActivity, user, loginType, authToken);
		}

	}

	/**
	 * Reloads the user by id and runs onLoginSuccess for each emitted user before onCompleted
	 * opens MainActivity with the fragment extra and finishes the login screen. If no user is
	 * emitted, the screen still switches without the session steps; an error only shows a toast.
	 */
	public void saveUserSession(Context context, final User user, final String loginType, final String openId) {
		final Context appContext = context.getApplicationContext();
		DataManager.getInstance().getUserService().getUser(appContext, user
				.getUserId()).subscribe(new Subscriber<User>() {
			@Override
			public void onCompleted() {
				Intent intent = new Intent(loginActivity, MainActivity.class);
				intent.putExtra("fragment", "accountFragment_loading");
				startActivity(intent);
				loginActivity.finish();
			}

			@Override
			public void onError(Throwable e) {
				loginActivity.showToast("保存出错");
			}

			@Override
			public void onNext(User u) {
				onLoginSuccess(appContext, u, loginType, openId);
			}
		});

	}

	/**
	 * 登录成功后的会话步骤：当前用户、事件、服务和登录记录，只用参数中的 context
	 */
	public void onLoginSuccess(Context context, User u, String loginType, String openId) {
		final Context appContext = context.getApplicationContext();
		// The current user is set before the events are posted, because UserChangedEvent is built
		// from JZApp.getCurrentUser().
		JZApp.setCurrentUser(u);
		SyncService.onUserChanged(appContext, u);
		//加入登录注册账户的事件
		UserChangedEvent userEvent = new UserChangedEvent(JZApp.getCurrentUser());
		userEvent.setFromLogin(true);
		JZApp.getEBus().post(userEvent);

		// 发布用户登陆成功事件
		JZApp.getEBus().post(new UserEvent(u));

		//恢复并启动服务
		SyncService.start(appContext, true, u.getUserId());
		SignatureService.start(appContext);
		//生成默认的账户数据

		GenerateDefaultUserData.upgradeV12FundAccountData(context);
		//保存用户数据id
		CommonUtils.setSpString(appContext, "userId", u.getUserId());
		//上一次登录的账户
		CommonUtils.setSpString(appContext, "SP_LAST_LOGIN_ID", u.getUserId());
		//上一次登录方式，包含手机/qq/wechat
		CommonUtils.setSpString(appContext, "SP_LAST_LOGIN_TYPE", loginType);
		// startLogin and checkLoginConflict read these saved values next time. For a mobile login
		// with a stored number, both the open id and the name become that number; for a
		// third-party login, the open id stays the auth token and the name is the real name.
		String loginOpenId = openId;
		String openName = u.getRealName();
		if ("mobile".equals(loginType) && !TextUtils.isEmpty(u.getMobileNo())) {
			loginOpenId = u.getMobileNo();
			openName = loginOpenId;
		}
		//上一次登录的用户名
		CommonUtils.setSpString(appContext, "SP_LAST_LOGIN_NAME", openName);
		//上一次登录的第三方唯一id，mobile/qq等登录方式与imuserid不一致
		CommonUtils.setSpString(appContext, "SP_LAST_LOGIN_OPEN_ID", loginOpenId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every activity result is passed to ShareHelper. A successful authorization goes on to
		// requestThirdPartyLogin with its platform name as the login type, which later becomes
		// SP_LAST_LOGIN_TYPE.
		ShareHelper.onActivityResult(requestCode, resultCode, data, new ShareHelper.Callback() {
			@Override
			public void onError(String platform, String err, @Nullable Throwable throwable) {

				loginActivity.showToast(err);
				logger.error(platform + "三方登录失败！->" + err, throwable);
			}

			@Override
			public void onSuccess(String platform, ShareHelper.ShareResult result) {
				loginActivity.showToast("授权成功，登录中...");
				logger.info(platform + "授权成功->" + result);
				requestThirdPartyLogin(result.token, result.unionId, platform, result.realName, result.icon, result.gender);
			}

			@Override
			public void onMessage(String platform, String errMsg) {
				loginActivity.showToast(errMsg);
				logger.error("msg-->", errMsg);
			}
		});
		super.onActivityResult(requestCode, resultCode, data);
	}
}
