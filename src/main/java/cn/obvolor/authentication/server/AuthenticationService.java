/*
 * Runs a bound Android service that stores a client's login parameters in private
 * SharedPreferences, authenticates them against a user center and caches the returned account
 * data. Each binder client gets a RealAuthManagerChild that holds that client's own Messenger.
 * authenticate writes the token or the user fields on the binder thread and then posts an AUTH
 * message to a single HandlerThread. That thread compares the stored "userinfo" record with the
 * cached "authinfo" record and either replies with the cache or calls Authorize synchronously.
 * Replies go back as Message objects with MsgWhat codes, while a successful fresh authentication
 * is saved and broadcast under a permission.
 */
package cn.obvolor.authentication.server;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.obvolor.authentication.agent.AuthenticationAgent;
import cn.obvolor.crash.Crash;
import cn.obvolor.datacenter.config.ConstConfig;
import cn.obvolor.datacenter.enterprisecenter.data.Users;
import cn.obvolor.datacenter.usercenter.Authorize;
import cn.obvolor.datacenter.usercenter.SetAccountAttr;
import cn.obvolor.datacenter.usercenter.data.BasicInfo;
import cn.obvolor.log.CustomLog;
import cn.obvolor.log.LogcatFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Binder threads and the worker thread share this one instance; the synchronized preference
 * helpers lock on it, so reads and writes of the "userinfo" and "authinfo" files do not
 * interleave.
 */
public class AuthenticationService extends Service {

	private final String TAG = "AuthenticationService";
	private AuthenticationAgent agent;
	private WorkHandlerThread mWorkHandlerThread;
	private Handler notifyWorkHandler;

	/**
	 * Action of the broadcast sent by sendBroadcastReceiver after a successful authentication,
	 * carrying "result" and "authinfo" extras.
	 */
	private final String AUTH_INFO_CHANGED = "cn.obvolor.authentication.authinfochange";
	// 只有持有此签名级权限的应用能收到token广播
	private final String AUTH_PERMISSION = "cn.obvolor.authentication.permission.AUTH";
	
	// SDCard上配置文件的根目录
	private static final String LogRootDir = "com.channelsoft.netphoneip/jmeetingsdk";
	/**
	 * Main user-center address returned by readUserCenterUrlFromLocal. A non-empty trimmed first
	 * line of the config file replaces it, and the replacement stays for later calls in this
	 * process.
	 */
	private String userUrl = "203.0.113.99/";
	/**
	 * Returned for any non-zero urlType. Nothing in this class assigns it, so it stays empty.
	 */
	private String slaveUserUrl = "";
	
	/**
	 * Return values of the binder methods. The -3 returned directly elsewhere means the call could
	 * not proceed: no worker handler, a null token, nothing to cancel, or a failed preference
	 * write.
	 */
	private class ReturnCode {
		public static final int SUCCESS = 0;
		public static final int FAILED = -1;
	}

	/**
	 * Message.what values sent to client Messengers. Codes 0 and 1 carry an AuthenticateInfo under
	 * "authinfo"; codes 4 and 5 carry "status" and "message" in the data Bundle.
	 */
	private class MsgWhat {
		public static final int AUTH_SUC = 0;
		public static final int AUTH_FAILED = 1;
		public static final int SET_ACCOUNT_ARRT_SUC = 4;
		public static final int SET_ACCOUNT_ARRT_FAILED = 5;
	}

	/**
	 * Binder object returned from onBind; its only job is to build a per-client
	 * RealAuthManagerChild from a config Bundle.
	 */
	private class AuthManagerChild extends AuthManager.Stub {

		public AuthManagerChild() {
			CustomLog.d(TAG, "AuthManagerChild无参构造");
		}

		@Override
		public RealAuthManagerChild getInstance(Bundle config)
				throws RemoteException {
			return new RealAuthManagerChild(config);
		}
	}


	
	/**
	 * Per-client binder that holds the reply Messenger; every asynchronous result for this client,
	 * including the setAccountAttr callbacks, is sent to it.
	 */
	private class RealAuthManagerChild extends RealAuthManager.Stub {

		private Messenger mClientMessenger;

		public RealAuthManagerChild(Bundle config){
			CustomLog.d(TAG, "AuthManagerChild构造");
			// The client must put its Messenger under "messenger". Without it this field is null
			// and no reply can be delivered.
			mClientMessenger = config.getParcelable("messenger");
		}

		/**
		 * 获取缓存中的AuthInfo
		 * 
		 * @return
		 * @throws RemoteException
		 */
		public AuthenticateInfo getAuthenticateInfo() throws RemoteException {
			CustomLog.d(TAG, "AuthManagerChild 同步返回内存中的AuthInfo");
			// Reads straight from the "authinfo" preferences, so it returns the last saved result,
			// or an object with status 0 and null fields if nothing was ever saved.
			return getAuthInfoFromSR();
		}

		/**
		 * 认证服务，异步方式，通过Messenger通知客户端认证结果
		 * 
		 * @param token
		 * @param userCenterUrl
		 * @param imei
		 * @param appKey
		 * @param account
		 * @param password
		 * @param productId
		 * @param appType
		 * @param deviceType
		 * @param appInfo
		 * @return
		 */
		@SuppressLint("NewApi")
		public int authenticate(String token, String userCenterUrl, String imei, String appKey, String account, 
				String password, String productId, String appType, String deviceType, String appInfo) throws RemoteException {
			// Runs on a binder thread. Preferences are committed here before the AUTH message is
			// queued, so the worker reads values written by this call or a later one.
			CustomLog.d(TAG,"AuthManagerChild auth 交给工作线程处理 Threadid ===" + Thread.currentThread().getId()+"appInfo===" + appInfo);
			if (appInfo != null&&!appInfo.equals("")) {
				CustomLog.d(TAG,appInfo);
			} else {
				CustomLog.i(TAG,"版本信息为空");
			}
				// Everything from the auth path marker onward is dropped, e.g.
				// "base/BaikuUserCenterV2/auth" becomes "base/". The result becomes the global
				// user-center domain even when only the token is updated.
				if (userCenterUrl != null&&!userCenterUrl.equals("")) {
					int index = userCenterUrl.indexOf("BaikuUserCenterV2/auth");
					if(index != -1){
						userCenterUrl = userCenterUrl.substring(0, index);
					}
					ConstConfig.personalUserCenterWebDomain = userCenterUrl;
				}
			CustomLog.d(TAG,"用户传入的token===" + (checkIsNull(token) ? token : "***"));
			
			// No account means a token-only refresh: only tmpToken, plus deviceType or imei when
			// given, is overwritten, and the stored account and password stay. Otherwise the whole
			// user record is replaced, including userCenterUrl and the token.
			if (checkIsNull(account)) {
				CustomLog.d(TAG,"AuthManagerChild auth 只更新token");
				if (!checkIsNull(deviceType)) {
					setDeviceType(deviceType);
				}
				if (!checkIsNull(imei)) {
					setImei(imei);
				}
				setToken(token);
			} else {
				CustomLog.d(TAG,"AuthManagerChild auth 更新UserInfo");
				AuthenticationService.this.setUserInfo(token, userCenterUrl, imei, appKey, account, password, productId, appType, deviceType);
			}
			
			// notifyWorkHandler is null before onCreate finishes and after onDestroy, so -3 tells
			// the client that nothing was queued.
			if (notifyWorkHandler == null) {
				CustomLog.d(TAG, "notifyWorkHandler == null");
				return -3;
			}
			CustomLog.d(TAG,"AuthManagerChild auth 交给工作线程处理");
			Message msg = Message.obtain();
			msg.what = WorkHandlerThread.AUTH;
			
			// The Messenger travels in msg.obj within this process; handleAuth casts it back and
			// passes it to auth.
			msg.obj = mClientMessenger;
			notifyWorkHandler.sendMessage(msg);
			return ReturnCode.SUCCESS;
		}
		
		/**
		 * Latest request from setAccountAttr, kept so cancelSetAccountAttr can cancel it. A new
		 * call replaces it without cancelling the old one.
		 */
		private SetAccountAttr mSetAccountAttr;

		@Override
		public void release() throws RemoteException {

		}

		@Override
		public int setAccountAttr(String token, String name, String headUrl) throws RemoteException {

			CustomLog.d(TAG, "setAccountAttr token:" + (checkIsNull(token) ? token : "***") + ",name:" + name +",headUrl:" + headUrl);
			if(token==null){
				return -3;
			}

			try {
				// The anonymous subclass routes the outcome to the client. onSuccess sends code 4
				// with the response's status and message, or FAILED with a fixed message when the
				// response is null. onFail sends code 5 with the given status and text.
				mSetAccountAttr = new SetAccountAttr() {
					protected void onSuccess(BasicInfo responseContent) {
						Message msg = Message.obtain();
						msg.what = MsgWhat.SET_ACCOUNT_ARRT_SUC;
						Bundle mapBundle = new Bundle();
						if(responseContent==null){
							mapBundle.putInt("status", ReturnCode.FAILED);
							mapBundle.putString("message", "返回值异常为null");
							msg.setData(mapBundle);
						}else{
							mapBundle.putInt("status", responseContent.getStatus());
							mapBundle.putString("message", responseContent.getMessage());
							msg.setData(mapBundle);
						}
						try {
							mClientMessenger.send(msg);
						} catch (RemoteException e) {
							CustomLog.d(TAG, "AuthManagerChild setAccountAttr 异常 " + e);
						}
					}
					
					protected void onFail(int status, String errorMsg) {
						Message msg = Message.obtain();
						msg.what = MsgWhat.SET_ACCOUNT_ARRT_FAILED;
						Bundle mapBundle = new Bundle();
						mapBundle.putInt("status", status);
						mapBundle.putString("message", errorMsg);
						msg.setData(mapBundle);
						try {
							mClientMessenger.send(msg);
						} catch (RemoteException e) {
							CustomLog.d(TAG, "AuthManagerChild setAccountAttr 异常 " + e);
						}
					}
				};
				
				
			} catch (Exception e) {
				// If building the request throws, the client gets code 5 with status FAILED and
				// the exception text as the message.
				Message msg = Message.obtain();
				msg.what = MsgWhat.SET_ACCOUNT_ARRT_FAILED;
				Bundle mapBundle = new Bundle();
				mapBundle.putInt("status", ReturnCode.FAILED);
				mapBundle.putString("message", e.toString());
				msg.setData(mapBundle);
				try {
					mClientMessenger.send(msg);
				} catch (Exception e1) {
					CustomLog.d(TAG, "AuthManagerChild setAccountAttr 异常 " + e1);
				}
			}

			// Returns whatever SetAccountAttr.setAccountAttr reports; the client hears the final
			// result through the onSuccess and onFail overrides above.
			return mSetAccountAttr.setAccountAttr(token, name, headUrl);

		}

		@Override
		public int cancelSetAccountAttr() throws RemoteException {

			CustomLog.d(TAG," cancelSetAccountAttr ");

			// Returns -3 when no request is held, including after an earlier cancel, because the
			// field is cleared after cancel().
			if (mSetAccountAttr == null) {
				return -3;
			}

			mSetAccountAttr.cancel();
			mSetAccountAttr = null;

			return ReturnCode.SUCCESS;
		}
		
		/**
		 * @param userCenterUrl
		 * @param imei
		 * @param appKey
		 * @param account
		 * @param password
		 * @param productId
		 * @param appType
		 * @param deviceType
		 */
		@Override
		public int setUserInfo(String userCenterUrl, String imei, String appKey, String account, String password,
				String productId, String appType, String deviceType)
				throws RemoteException {
			// Unlike authenticate, this also loads the slave address saved under "slaveUrl" in the
			// "slaveUser" preferences into ConstConfig, then stores the record with a null token.
			CustomLog.d(TAG,"AuthManagerChild setUserInfo");
			if (userCenterUrl != null&&!userCenterUrl.equals("")) {
				int index = userCenterUrl.indexOf("BaikuUserCenterV2/auth");
				if(index != -1){
					userCenterUrl = userCenterUrl.substring(0, index);
				}
				
				// Covers a marker at index 0, which trims to an empty domain; e.g.
				// "BaikuUserCenterV2/auth" alone becomes "" and the current domain is kept.
				if(!TextUtils.isEmpty(userCenterUrl)){
					ConstConfig.personalUserCenterWebDomain = userCenterUrl;
				}
				
				//读取之前保存的从用户地址
				SharedPreferences slaveUser = AuthenticationService.this.getSharedPreferences("slaveUser", Context.MODE_PRIVATE);

				String slaveUrl = slaveUser.getString("slaveUrl", "");
				CustomLog.d(TAG,"从用户中心地址::" +  slaveUrl);
				ConstConfig.slavePersonalUserCenterWebDomain = slaveUrl;
			}
			
			// Passing null as the token stores no tmpToken. The next auth then sees no client
			// token and decides from the cache alone.
			return AuthenticationService.this.setUserInfo(null,userCenterUrl, imei, appKey, account, password, productId, appType, deviceType);
		}
	}

	/**
	 * 认证Server认证逻辑流程 1.根据缓存的userinfo和authinfo判断是否需要鉴权
	 * 2.需要鉴权，通过userinfo鉴权，如果成功，则保存到SR中，并发广播通知
	 * 3.不需要鉴权，通过Messenger将缓存中的authinfo返回客户端
	 * 
	 * @param mClientMessenger
	 */
	private void auth(Messenger mClientMessenger) {
		// Runs on the worker thread. With no client token, the cache is reused when it has an
		// accessToken and isPwdAccountDif reports no change. With a client token that differs from
		// the cached accessToken and no change, the cache is also reused. Every other case
		// authenticates again, including a client token equal to the cached one.
		CustomLog.d(TAG,"AuthenticationService auth threadid = "
				+ Thread.currentThread().getId());
		try {
			UserInfo mUserInfo = getUserInfoFromSR();
			AuthenticateInfo mAuthInfo = getAuthInfoFromSR();
			boolean needAuth ;
			
			// 判断token时，需要区分PWD登录或IMEI登录
			if (checkIsNull(mUserInfo.getTmpToken())) {
				if (!checkIsNull(mAuthInfo.getAccessToken()) && !isPwdAccountDif(mUserInfo, mAuthInfo)) {
					CustomLog.d(TAG, "用户传入的token为空，但缓存中有token，直接返回缓存中的token");
					needAuth = false;
				} else {
					CustomLog.d(TAG, "用户传入的token为空，且缓存中无token，需要鉴权");
					needAuth = true;
				}
			} else if (!checkIsNull(mUserInfo.getTmpToken()) && 
					!mUserInfo.getTmpToken().equals(mAuthInfo.getAccessToken()) && 
					!isPwdAccountDif(mUserInfo, mAuthInfo)) {
				CustomLog.d(TAG, "用户传入的token不为空，且与缓存token不一致，直接返回缓存token");
				needAuth = false;
			} else {
				CustomLog.d(TAG, "其他情况，鉴权");
				needAuth = true;
			}

			if (needAuth) {
				CustomLog.d(TAG,"token无效，重新鉴权");
				// authByAccountOrImei sends its own failure messages; on success it broadcasts
				// instead of replying through the Messenger.
				synchronized (mUserInfo) {
					authByAccountOrImei(mUserInfo, mAuthInfo, mClientMessenger);
				}
			} else {
				CustomLog.d(TAG,"token有效，通过Messenger通知客户端");
				// The cached AuthenticateInfo goes back as code 0 under "authinfo".
				Message msg = Message.obtain();
				msg.what = MsgWhat.AUTH_SUC;
				Bundle mapBundle = new Bundle();
				mapBundle.putParcelable("authinfo",mAuthInfo);
				msg.setData(mapBundle);
				mClientMessenger.send(msg);
			}
		} catch (Exception e) {
			CustomLog.d(TAG,"认证失败，通过Messenger通知客户端" + e);
			// Any exception in the decision or the reply, such as a failed send, becomes code 1
			// with status FAILED and the exception text. If that send also fails, it is only
			// logged.
			Message msg = Message.obtain();
			msg.what = MsgWhat.AUTH_FAILED;
			try {
				Bundle mapBundle = new Bundle();
				AuthenticateInfo authInfo = new AuthenticateInfo();
				authInfo.setStatus(ReturnCode.FAILED);
				authInfo.setMessage(e.toString());
				mapBundle.putParcelable("authinfo",authInfo);
				msg.setData(mapBundle);
				mClientMessenger.send(msg);
			} catch (Exception e1) {
				CustomLog.d(TAG,"认证失败，通过Messenger通知客户端" + e);
			}
		}

	}
	
	
    /**
     * Authenticates synchronously over the network with the stored account, password and imei, and
     * turns the Users result into an AuthenticateInfo. A null imei is rejected before any request.
     * An exception from authorizeSync, a null user or a non-zero status is reported as code 1.
     * Status 0 saves the result, reloads it from preferences and broadcasts it with result
     * SUCCESS.
     */
    private void authByAccountOrImei(UserInfo mUserInfo, AuthenticateInfo mAuthInfo, Messenger mClientMessenger){
    	CustomLog.d(TAG, " authByAccountOrImei ");
    	try {
    		Authorize authorize = new Authorize() {
    		};	
        	Users user = null;
    		CustomLog.d(TAG,"account = " + mUserInfo.getAccount() +"; password = "  + (checkIsNull(mUserInfo.getPassword()) ? mUserInfo.getPassword() : "***") + "; imei = " + mUserInfo.getImei());
    		// Only null is rejected here; an empty imei string still goes to authorizeSync.
    		if(mUserInfo.getImei() == null) {
    			CustomLog.e(TAG,"帐号信息异常，请重新设置参数！");
    			Message msg = Message.obtain();
    			msg.what = MsgWhat.AUTH_FAILED;
    			Bundle mapBundle = new Bundle();
    			AuthenticateInfo authInfo = new AuthenticateInfo();
    			authInfo.setStatus(ReturnCode.FAILED);
    			authInfo.setMessage("帐号信息异常，请重新设置参数");
    			mapBundle.putParcelable("authinfo",authInfo);
    			msg.setData(mapBundle);
    			mClientMessenger.send(msg);
    		} else {
    			try {
    				user = authorize.authorizeSync(mUserInfo.getAccount(), mUserInfo.getPassword(), mUserInfo.getImei(), mUserInfo.getProductId(), mUserInfo.getDeviceType(), mUserInfo.getAppKey(), mUserInfo.getAppType());				
    			} catch (Exception e) {
    				CustomLog.d(TAG, "authByAccountOrImei 认证失败" + e);
    				Message msg = Message.obtain();
    				msg.what = MsgWhat.AUTH_FAILED;
    				Bundle mapBundle = new Bundle();
    				AuthenticateInfo authInfo = new AuthenticateInfo();
    				authInfo.setStatus(ReturnCode.FAILED);
    				authInfo.setMessage(e.toString());
    				mapBundle.putParcelable("authinfo",authInfo);
    				msg.setData(mapBundle);
    				mClientMessenger.send(msg);
    				return;
    			}
    			AuthenticateInfo authInfo = new AuthenticateInfo();
    			if(user != null) {
    				authInfo.setAccessToken(user.accessToken);
    				authInfo.setAppType(user.appType);
    				authInfo.setHeadUrl(user.headUrl);
    				authInfo.setImei(user.imei);
    				authInfo.setMobile(user.mobile);
    				authInfo.setName(user.name);
    				authInfo.setNickname(user.nickName);
    				authInfo.setNubeNumber(user.nubeNumber);
    				authInfo.setServiceType(user.serviceType);
    				authInfo.setUid(user.uid);
    				authInfo.setAllowedRecommend(user.allowedRecommend);
    				authInfo.setBlockStrangeCall(user.blockStrangeCall);
    				authInfo.setMessage(user.message);
    				authInfo.setProd002(user.prod002);
    				authInfo.setProductId(user.productId);
    				authInfo.setStatus(user.status);
    				authInfo.setMessage(user.message);
    				// The password comes from the request, not the server, so isPwdAccountDif can
    				// later compare the cached password with a newly requested one.
    				authInfo.setPassword(mUserInfo.getPassword());
    				authInfo.setIsEnableCard(user.isEnableCard);
    				authInfo.setIsEnableCharMessage(user.isEnableCharMessage);
    				authInfo.setIsEnableMeeting(user.isEnableMeeting);
    				authInfo.setIsEnablePicture(user.isEnablePicture);
    				authInfo.setIsEnableQueue(user.isEnableQueue);
    				authInfo.setIsEnableShortVideo(user.isEnableShortVideo);
    				authInfo.setDeviceType(user.deviceType);
    				authInfo.setMail(user.mail);
    				
    				// phone, imeiPreBind and securityNumber are never set on authInfo, so saving
    				// writes them as null and clears any earlier values under those keys.
    				if(user.status == 0) {
    					CustomLog.d(TAG,"鉴权成功后，更新mAuthinfo，发广播通知");
    					saveAuthInfoToSR(authInfo);
    					// Reading back from preferences makes the broadcast carry exactly what was
    					// stored.
    					mAuthInfo = getAuthInfoFromSR();
    					sendBroadcastReceiver(ReturnCode.SUCCESS, mAuthInfo);
    				} else {
    					CustomLog.e(TAG,"鉴权失败，请重试！");
    					// A non-zero status sends the fully populated authInfo, so the client sees
    					// the server's own status and message.
    					Message msg = Message.obtain();
    					msg.what = MsgWhat.AUTH_FAILED;
    					Bundle mapBundle = new Bundle();
    					mapBundle.putParcelable("authinfo",authInfo);
    					msg.setData(mapBundle);
    					mClientMessenger.send(msg);
    					CustomLog.e(TAG,"鉴权失败，请重试end！");
    				}
    				
    			} else {
    				CustomLog.e(TAG,"鉴权失败，请重试！");
    				Message msg = Message.obtain();
    				msg.what = MsgWhat.AUTH_FAILED;
    				Bundle mapBundle = new Bundle();
    				authInfo.setStatus(ReturnCode.FAILED);
    				authInfo.setMessage("鉴权之后，返回User为null");
    				mapBundle.putParcelable("authinfo",authInfo);
    				msg.setData(mapBundle);
    				mClientMessenger.send(msg);
    				CustomLog.e(TAG,"鉴权失败，请重试end！");
    			}
    		}
    	} catch (Exception e) {
    		// Failures here, including a send to a dead client, are only logged, and the client
    		// then receives nothing.
    		CustomLog.d(TAG, "authByAccountOrImei 认证失败" + e);
    	}
    	
    }
	
	/**
	 * 比较参数信息是否变化
	 * @param mUserInfo
	 * @param mAuthInfo
	 * @return true代表参数有变化，false代表没有变化
	 */
	private boolean isPwdAccountDif(UserInfo mUserInfo, AuthenticateInfo mAuthInfo) {
		// Three checks run in order, and the first mismatch returns true. Imei counts only when
		// the request has one. Passwords are compared with null treated as "", so null and ""
		// match. An 8-character account is compared with the cached nubeNumber and any other
		// length with the cached mobile; e.g. "12345678" must equal nubeNumber, while an 11-digit
		// account must equal mobile. An empty account skips this last check.
		CustomLog.d(TAG, " isPwdAccountDif ");
		// 判断imei变化
		if (!checkIsNull(mUserInfo.getImei()) && 
				(checkIsNull(mAuthInfo.getImei()) || !mUserInfo.getImei().equals(mAuthInfo.getImei()))) {
			CustomLog.d(TAG, "mAuthInfo Imei为空或者与mUserInfo不同");
			return true;
		}
		
		// 判断密码
		if (!formateStr(mAuthInfo.getPassword()).equals(formateStr(mUserInfo.getPassword()))) {
			CustomLog.d(TAG, "mAuthInfo中密码与mUserInfo不同");
			return true;
		}
		
		// 判断account
		if (!checkIsNull(mUserInfo.getAccount())) {
			if (mUserInfo.getAccount().length() == 8) {
				if (checkIsNull(mAuthInfo.getNubeNumber()) || !mAuthInfo.getNubeNumber().equals(mUserInfo.getAccount())) {
					CustomLog.d(TAG, "mAuthInfo nube为空，或者mAuthInfo中nube与mUserInfo不同");
					return true;
				}
			} else {
				if (checkIsNull(mAuthInfo.getMobile()) || !mAuthInfo.getMobile().equals(mUserInfo.getAccount())) {
					CustomLog.d(TAG, "mAuthInfo mobile为空，或者mAuthInfo中mobile与mUserInfo不同");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True for null and the empty string; a whitespace-only string counts as present.
	 */
	private boolean checkIsNull(String str) {
		if (str == null || str.equals("")) {
			return true;
		}
		return false;
	}

	private String formateStr(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Sent with AUTH_PERMISSION, so only receivers holding that permission get the extras, which
	 * include the access token and the stored password.
	 */
	private void sendBroadcastReceiver(int result, AuthenticateInfo authInfo) {
		Bundle bundle = new Bundle();
		Intent i = new Intent();
		i.setAction(AUTH_INFO_CHANGED);
		bundle.putInt("result", result);
		bundle.putParcelable("authinfo",authInfo);
		i.putExtras(bundle);
		sendBroadcast(i, AUTH_PERMISSION);
	}

	/**
	 * Overwrites every key of the "userinfo" record at once, so a null argument clears the stored
	 * value. Returns SUCCESS, or -3 from saveUserInfoToSR.
	 */
	private int setUserInfo(String token, String userCenterUrl, String imei, String appKey, String account, String password, String productId, String appType, String deviceType) {
			CustomLog.d(TAG, "setUserInfo");
			UserInfo userInfo = new UserInfo();
			userInfo.setUserCenterUrl(userCenterUrl);
			userInfo.setAccount(account);
			userInfo.setImei(imei);
			userInfo.setAppKey(appKey);
			userInfo.setPassword(password);
			userInfo.setProductId(productId);
			userInfo.setAppType(appType);
			userInfo.setTmpToken(token);
		userInfo.setDeviceType(deviceType);
		return saveUserInfoToSR(userInfo);
	}

	/**
	 * Touches only tmpToken and leaves account, password and imei as stored.
	 */
	private synchronized void setToken(String token) {
		CustomLog.d(TAG, "setToken");
		try {
			SharedPreferences user = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putString("tmpToken", token);
			editor.commit();
			CustomLog.d(TAG, "AuthenticationService setToken " + (checkIsNull(token) ? token : "***"));
		} catch (Exception e) {
			CustomLog.e(TAG, "setToken Exception " + e);
		}
	}

	private synchronized void setDeviceType(String deviceType) {
		CustomLog.d(TAG, "setDeviceType");
		try {
			SharedPreferences user = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putString("deviceType", deviceType);
			editor.commit();
			CustomLog.d(TAG, "AuthenticationService setDeviceType " + deviceType);
		} catch (Exception e) {
			CustomLog.e(TAG, "setDeviceType Exception " + e);
		}
	}
	
	private synchronized void setImei(String imei) {
		CustomLog.d(TAG, "setImei");
		try {
			SharedPreferences user = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putString("imei", imei);
			editor.commit();
			CustomLog.d(TAG, "AuthenticationService setImei " + imei);
		} catch (Exception e) {
			CustomLog.e(TAG, "setDeviceType Exception " + e);
		}
	}
	
	@Override
	public void onCreate() {

		// The log directory comes from the "log" preference "auLogDir", with a fixed fallback.
		// Logcat capture and the crash handler both write under its "auth" subfolder.
		SharedPreferences log = getSharedPreferences("log", Context.MODE_PRIVATE);

		String auLogDir = log.getString("auLogDir", "");

		if (TextUtils.isEmpty(auLogDir)) {
			auLogDir = "cn.obvolor.hvs";
		}

		LogcatFileManager.getInstance().setLogDir(auLogDir + "/auth");
		LogcatFileManager.getInstance().start("cn.obvolor.authenticationservice");

		CustomLog.d(TAG, "onCreate");
		Crash crash = new Crash();
		crash.setDir(auLogDir + "/auth");
		crash.init(this, "cn.obvolor.authentication");
		CustomLog.d(TAG,"返回日志路径:" + auLogDir);
		// 实例化工作线程
		mWorkHandlerThread = new WorkHandlerThread(
				"AuthenticationServiceHandlerThreaed");
		// Must follow construction of the thread: initWorkHandlerThread starts it and builds
		// notifyWorkHandler, and until then authenticate returns -3.
		initWorkHandlerThread();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		CustomLog.d(TAG,"AuthenticationService onBind from threadid = "
				+ Thread.currentThread().getId());
		// Each bind creates a new AuthManagerChild; all of them share this service's preferences
		// and worker thread.
		return new AuthManagerChild();
	}

	@Override
	public void onDestroy() {
		CustomLog.d(TAG, "onDestroy");
		// quit ends the looper, so queued AUTH messages are dropped. Clearing notifyWorkHandler
		// makes later authenticate calls return -3.
		if(mWorkHandlerThread != null && mWorkHandlerThread.getLooper() != null){
			mWorkHandlerThread.quit();
		}
		notifyWorkHandler = null;
		try {
			// Any exception from Thread.stop is caught and logged, so the rest of the teardown
			// still runs.
			mWorkHandlerThread.stop();
		} catch (Exception e) {
			CustomLog.d(TAG, e.toString());
			e.printStackTrace();
		}
		mWorkHandlerThread = null;
		LogcatFileManager.getInstance().stop();
		super.onDestroy();
	}

	private void initWorkHandlerThread() {
		CustomLog.d(TAG,"AuthenticationService initWorkHandlerThread");
		if (mWorkHandlerThread != null) {
			// 启动线程
			mWorkHandlerThread.start();
			// HandlerThread.getLooper blocks until the started thread has prepared its looper, so
			// the handler is usable as soon as this returns. The thread itself is the callback.
			notifyWorkHandler = new Handler(
					mWorkHandlerThread.getLooper(),
					mWorkHandlerThread);
		}
	}

	/**
	 * Single worker thread, so AUTH and SET_USER_INFO messages run one at a time in arrival order,
	 * and network authentication stays off the binder threads.
	 */
	private class WorkHandlerThread extends HandlerThread implements
			Handler.Callback {
		public static final int AUTH = 0;
		public static final int SET_USER_INFO = 1;

		public WorkHandlerThread(String name) {
			super(name);
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case AUTH:
				handleAuth(msg);
				break;
			case SET_USER_INFO:
				handleSetUserInfo(msg);
				break;
			default:
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// for a plain Handler.
			return false;
		}

		private void handleSetAttr(Message msg) {
			CustomLog.d(TAG, "WorkHandlerThread handleSetAttr");
			
		}
		
		private void handleAuth(Message msg) {
			CustomLog.d(TAG,"WorkHandlerThread handleAuth");
			Messenger mClientMessenger = (Messenger) msg.obj;
			auth(mClientMessenger);
		}

		private void handleSetUserInfo(Message msg) {
			CustomLog.d(TAG,"WorkHandlerThread handleSetUserInfo");
			// Expects msg.obj to be a UserInfo and writes it through the same setUserInfo path as
			// the binder calls.
			UserInfo userInfo = (UserInfo) msg.obj;
			String userCenterUrl = userInfo.getUserCenterUrl();
			String imei = userInfo.getImei();
			String appKey = userInfo.getAppKey();
			String account = userInfo.getAccount();
			String password = userInfo.getPassword();
			String productId = userInfo.getProductId();
			String appType = userInfo.getAppType();
			String token = userInfo.getTmpToken();
			String deviceType = userInfo.getDeviceType();
			setUserInfo(token, userCenterUrl, imei, appKey, account, password, productId, appType, deviceType);
		}
	}

	/**
	 * Writes every field in one commit; null strings remove their keys, and getAuthInfoFromSR then
	 * reads them back as null.
	 */
	private synchronized void saveAuthInfoToSR(AuthenticateInfo mAuthinfo) {
		CustomLog.d(TAG, "saveAuthInfoToSR ");
		try {
			SharedPreferences authinfo = getSharedPreferences("authinfo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = authinfo.edit();
			// 保存状态码
			editor.putInt("status", mAuthinfo.getStatus());
			// 保存结果描述信息
			editor.putString("message", mAuthinfo.getMessage());
			// 保存用户UID
			editor.putString("uid", mAuthinfo.getUid());
			// 保存客户端类型
			editor.putString("appType", mAuthinfo.getAppType());
			// 保存私有号
			editor.putString("nubeNumber", mAuthinfo.getNubeNumber());
			// 保存手机号码
			editor.putString("mobile", mAuthinfo.getMobile());
			// 保存邮箱地址
			editor.putString("mail", mAuthinfo.getMail());
			// 保存固定电话号码
			editor.putString("phone", mAuthinfo.getPhone());
			// 保存头像url
			editor.putString("headUrl", mAuthinfo.getHeadUrl());
			// 保存用户昵称
			editor.putString("nickname", mAuthinfo.getNickname());
			// 保存AccessToken
			editor.putString("accessToken", mAuthinfo.getAccessToken());
			// 保存产品编码
			editor.putString("productId", mAuthinfo.getProductId());
			// 保存绑定的IMEI码
			editor.putString("imei", mAuthinfo.getImei());
			// 存入预绑定IMEI
			editor.putString("imeiPreBind", mAuthinfo.getImeiPreBind());
			// 密保小号
			editor.putString("securityNumber", mAuthinfo.getSecurityNumber());
			// 是否允许推荐平台抓取信息
			editor.putString("allowedRecommend",
					mAuthinfo.getAllowedRecommend());
			// 是否允许陌生人来电
			editor.putString("blockStrangeCall",
					mAuthinfo.getBlockStrangeCall());
			// 存入prod002
			editor.putString("prod002", mAuthinfo.getProd002());
			// 密码
			editor.putString("password", mAuthinfo.getPassword());
			// 是否允许发起多方通话
			editor.putInt("isEnableMeeting", mAuthinfo.getIsEnableMeeting());
			// 是否允许发起群组通话
			editor.putInt("isEnableQueue", mAuthinfo.getIsEnableQueue());
			// 是否允许发送短消息
			editor.putInt("isEnableCharMessage",
					mAuthinfo.getIsEnableCharMessage());
			// 是否允许发送短视频消息
			editor.putInt("isEnableShortVideo",
					mAuthinfo.getIsEnableShortVideo());
			// 是否允许发送图片
			editor.putInt("isEnablePicture", mAuthinfo.getIsEnablePicture());
			// 是否允许发送名片
			editor.putInt("isEnableCard", mAuthinfo.getIsEnableCard());
			// 设备类型
			editor.putString("deviceType", mAuthinfo.getDeviceType());
			editor.commit();
		} catch (Exception e) {
			CustomLog.d(TAG, "saveAuthInfoToSR Exception ：" + e);
		}
	}

	/**
	 * Missing keys give null strings and 0 ints, so status reads 0 even if nothing was saved; a
	 * null accessToken is what tells auth the cache is empty. An exception returns a blank object.
	 */
	private synchronized AuthenticateInfo getAuthInfoFromSR() {
		CustomLog.d(TAG, "getAuthInfoFromSR ");
		AuthenticateInfo authInfo = new AuthenticateInfo();
		try {
			SharedPreferences authPrefs = getSharedPreferences("authinfo",
					Context.MODE_PRIVATE);
			// 获取状态码
			int status = authPrefs.getInt("status", 0);
			// 获取结果描述信息
			String message = authPrefs.getString("message", null);
			// 获取用户UID
			String uid = authPrefs.getString("uid", null);
			// 获取客户端类型
			String appType = authPrefs.getString("appType", null);
			// 获取私有号
			String nubeNumber = authPrefs.getString("nubeNumber", null);
			// 获取手机号码
			String mobile = authPrefs.getString("mobile", null);
			// 获取邮箱地址
			String mail = authPrefs.getString("mail", null);
			// 获取固定电话号码
			String phone = authPrefs.getString("phone", null);
			// 获取头像url
			String headUrl = authPrefs.getString("headUrl", null);
			// 获取用户昵称
			String nickname = authPrefs.getString("nickname", null);
			// 获取AccessToken
			String accessToken = authPrefs.getString("accessToken", null);
			// 获取产品编码
			String productId = authPrefs.getString("productId", null);
			// 获取绑定的IMEI码
			String imei = authPrefs.getString("imei", null);
			// 获取预绑定IMEI
			String imeiPreBind = authPrefs.getString("imeiPreBind", null);
			// 密保小号
			String securityNumber = authPrefs.getString("securityNumber", null);
			// 是否允许推荐平台抓取信息
			String allowedRecommend = authPrefs.getString("allowedRecommend",
					null);
			// 是否允许陌生人来电
			String blockStrangeCall = authPrefs.getString("blockStrangeCall",
					null);
			// 获取prod002
			String prod002 = authPrefs.getString("prod002", null);
			// 密码
			String password = authPrefs.getString("password", null);
			// 是否允许发起多方通话
			int isEnableMeeting = authPrefs.getInt("isEnableMeeting", 0);
			// 是否允许发起群组通话
			int isEnableQueue = authPrefs.getInt("isEnableQueue", 0);
			// 是否允许发送短消息
			int isEnableCharMessage = authPrefs.getInt("isEnableCharMessage", 0);
			// 是否允许发送短视频消息
			int isEnableShortVideo = authPrefs.getInt("isEnableShortVideo", 0);
			// 是否允许发送图片
			int isEnablePicture = authPrefs.getInt("isEnablePicture", 0);
			// 是否允许发送名片
			int isEnableCard = authPrefs.getInt("isEnableCard", 0);
			// 设备类型
			String deviceType = authPrefs.getString("deviceType", null);

			authInfo.setStatus(status);
			authInfo.setMessage(message);
			authInfo.setUid(uid);
			authInfo.setAppType(appType);
			authInfo.setNubeNumber(nubeNumber);
			authInfo.setMobile(mobile);
			authInfo.setMail(mail);
			authInfo.setPhone(phone);
			authInfo.setHeadUrl(headUrl);
			authInfo.setNickname(nickname);
			authInfo.setAccessToken(accessToken);
			authInfo.setProductId(productId);
			authInfo.setImei(imei);
			authInfo.setImeiPreBind(imeiPreBind);
			authInfo.setSecurityNumber(securityNumber);
			authInfo.setAllowedRecommend(allowedRecommend);
			authInfo.setBlockStrangeCall(blockStrangeCall);
			authInfo.setProd002(prod002);
			authInfo.setPassword(password);
			authInfo.setIsEnableCard(isEnableCard);
			authInfo.setIsEnableCharMessage(isEnableCharMessage);
			authInfo.setIsEnableMeeting(isEnableMeeting);
			authInfo.setIsEnablePicture(isEnablePicture);
			authInfo.setIsEnableQueue(isEnableQueue);
			authInfo.setIsEnableShortVideo(isEnableShortVideo);
			authInfo.setDeviceType(deviceType);
		} catch (Exception e) {
			CustomLog.d(TAG, "getAuthInfoFromSR Exception ：" + e);
		}
		return authInfo;
	}

	/**
	 * Starts at -3 and becomes SUCCESS only once commit has run without throwing.
	 */
	private synchronized int saveUserInfoToSR(UserInfo mUserInfo) {
		CustomLog.d(TAG, "saveUserInfoToSR ");
		int ret = -3;
		try {
			SharedPreferences user = getSharedPreferences("userinfo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putString("userCenterUrl", mUserInfo.getUserCenterUrl());
			editor.putString("imei", mUserInfo.getImei());
			editor.putString("appKey", mUserInfo.getAppKey());
			editor.putString("account", mUserInfo.getAccount());
			editor.putString("password", mUserInfo.getPassword());
			editor.putString("productId", mUserInfo.getProductId());
			editor.putString("appType", mUserInfo.getAppType());
			editor.putString("tmpToken", mUserInfo.getTmpToken());
			editor.putString("deviceType", mUserInfo.getDeviceType());
			editor.commit();
			ret = ReturnCode.SUCCESS;
		} catch (Exception e) {
			CustomLog.d(TAG, "saveUserInfoToSR Exception ：" + e);
		}
		return ret;
	}

	
    /**
     * 从本地SDCard中读取用户中心配置
     * @param urlType 0返回主地址，其他返回从地址
     */
    private  String readUserCenterUrlFromLocal(int urlType){
    	CustomLog.d(TAG, " readUserCenterUrlFromLocal ");
        // Creates the config folder on external storage if it is missing; only the first line of
        // config.txt inside it is used.
        String folderPath =Environment.getExternalStorageDirectory().getPath()+"/"+ LogRootDir + "/config";
        File folder = new File(folderPath);
        if(!folder.exists()){
            folder.mkdirs();
        }
        String path = Environment.getExternalStorageDirectory().getPath()+"/"+ LogRootDir + "/config/config.txt";
        File file = new File(path);
        if(!file.exists()){
            CustomLog.i(TAG, ";"+file.getAbsolutePath()+"]]]不存在!使用默认的地址--->"+userUrl);
            
            if (urlType == 0) {
            	return userUrl;
            } else {
            	return slaveUserUrl;
            }
        }
        
       BufferedReader br = null;
       try{
           br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
           String url = br.readLine();
           // A blank or whitespace-only first line keeps the previous userUrl, and so does a read
           // error.
           if(!TextUtils.isEmpty(url)){
              url = url.trim();
              if(TextUtils.isEmpty(url)){
                  CustomLog.i(TAG, "读取文件[[["+file.getAbsolutePath()+"]]]内容为空!使用默认的config地址--->"+userUrl);
              }else{
                  userUrl = url;
              }
           }else{
               CustomLog.i(TAG, "读取文件[[["+file.getAbsolutePath()+"]]]内容为空!使用默认的config地址--->"+userUrl);
           }
       }catch(Exception e){
           CustomLog.e(TAG, "文件 [[["+file.getAbsolutePath()+"]]] 读取失败!使用默认的config地址--->"+userUrl);
       }finally{
           if(br!=null){
               try {
                   br.close();
                   br = null;
               } catch (IOException e) {
                   CustomLog.e(TAG, "关闭文件流失败!!!");
               }
           }
       }
       
	CustomLog.i(TAG, "userUrl: " + userUrl);
	
       // urlType 0 returns the main address; any other value returns slaveUserUrl.
       if (urlType == 0) {
       	return userUrl;
       } else {
       	return slaveUserUrl;
       }
    }



	private synchronized UserInfo getUserInfoFromSR() {
		CustomLog.d(TAG, "getUserInfoFromSR ");
		UserInfo mUserInfo = new UserInfo();
		try {
			SharedPreferences user = getSharedPreferences("userinfo",
					Context.MODE_PRIVATE);
			String userCenterUrl = user.getString("userCenterUrl", null);
			String imei = user.getString("imei", null);
			String appKey = user.getString("appKey", null);
			String account = user.getString("account", null);
			String password = user.getString("password", null);
			String productId = user.getString("productId", null);
			String appType = user.getString("appType", null);
			String tmpToken = user.getString("tmpToken", null);
			String deviceType = user.getString("deviceType", null);
			// The config file is consulted only when no userCenterUrl was ever stored. Its value
			// is split on "-", so "main-slave" sets the main and slave domains after the same
			// auth-path trimming as authenticate. A value without "-" makes userUrls[1] throw; the
			// inner catch logs it, userCenterUrl keeps the first part and the ConstConfig domains
			// stay unchanged.
			if (userCenterUrl == null) {
				try{
				// 设置用户中心地址
				CustomLog.d(TAG,"发现持久化数据中UserCenterUrl为空，读取config中的配置地址");
				userCenterUrl = readUserCenterUrlFromLocal(0);
				CustomLog.d(TAG,"读取到的结果为：" +  userCenterUrl);
	            String[] userUrls = userCenterUrl.split("-");
	            userCenterUrl = userUrls[0];
				CustomLog.d(TAG,"主用户个人中心地址::" +  userCenterUrl);
				String slaveUserCenterUrl = userUrls[1];
				CustomLog.d(TAG,"从用户个人中心地址::" +  slaveUserCenterUrl);
				if (userCenterUrl != null&&!userCenterUrl.equals("")) {
					int index = userCenterUrl.indexOf("BaikuUserCenterV2/auth");
					if(index != -1){
						userCenterUrl = userCenterUrl.substring(0, index);
					}
					ConstConfig.personalUserCenterWebDomain = userCenterUrl;
					ConstConfig.slavePersonalUserCenterWebDomain = slaveUserCenterUrl;
				}
				} catch (Exception e) {
					CustomLog.d(TAG, "getUserInfoFromSR Exception ：" + e);
				}
			}
			

			// The config value is returned in the UserInfo but not written back to preferences, so
			// the file is read again on every call until a URL is stored.
			mUserInfo.setUserCenterUrl(userCenterUrl);
			mUserInfo.setImei(imei);
			mUserInfo.setAppKey(appKey);
			mUserInfo.setAccount(account);
			mUserInfo.setPassword(password);
			mUserInfo.setAppType(appType);
			mUserInfo.setProductId(productId);
			mUserInfo.setTmpToken(tmpToken);
			mUserInfo.setDeviceType(deviceType);
		} catch (Exception e) {
			CustomLog.d(TAG, "getUserInfoFromSR Exception ：" + e);
		}
		return mUserInfo;
	}
}
