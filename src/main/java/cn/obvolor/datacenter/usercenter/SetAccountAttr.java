/*
 * Posts a new name and head URL for an access token to the user center, starting a fresh thread on
 * each call. The result goes to the subclass through onSuccess or onFail on that worker thread,
 * while the caller gets 0 at once. A cancelled flag, guarded by the object's monitor, suppresses
 * any callback that has not yet started.
 */
package cn.obvolor.datacenter.usercenter;

import cn.obvolor.datacenter.usercenter.data.BasicInfo;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 设置帐号昵称与头像，在独立线程中请求，结果通过onSuccess/onFail回调；cancel之后不再回调
 */
public abstract class SetAccountAttr {

	static final String SET_ACCOUNT_ATTR_PATH = "BaikuUserCenterV2/setAccountAttr";

	private boolean cancelled;

	protected abstract void onSuccess(BasicInfo responseContent);

	protected abstract void onFail(int status, String errorMsg);

	public int setAccountAttr(String token, String name, String headUrl) {
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("accessToken", token);
		form.put("name", name);
		form.put("headUrl", headUrl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				BasicInfo info = null;
				String error = null;
				try {
					JSONObject reply = UserCenterRequest.post(SET_ACCOUNT_ATTR_PATH, form);
					info = new BasicInfo();
					info.setStatus(reply.getInt("status"));
					info.setMessage(reply.optString("message"));
				} catch (Exception e) {
					error = e.toString();
				}
				// The check and the callback hold the same lock as cancel, so no callback begins
				// once cancel has returned. cancelled is never reset, so this instance stays
				// silent for all later calls too.
				synchronized (SetAccountAttr.this) {
					if (cancelled) {
						return;
					}
					if (info != null) {
						onSuccess(info);
					} else {
						// Any failure, whether network or JSON, becomes status -1 with the
						// exception's text.
						onFail(-1, error);
					}
				}
			}
		}, "SetAccountAttr").start();
		return 0;
	}

	public synchronized void cancel() {
		cancelled = true;
	}
}
