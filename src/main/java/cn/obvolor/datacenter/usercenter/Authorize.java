/*
 * Sends an authentication form to the user center through UserCenterRequest and maps the JSON
 * reply onto a new Users object by reflection over Users' public fields. The call blocks until the
 * reply is parsed, and any network, JSON or reflection error propagates to the caller.
 */
package cn.obvolor.datacenter.usercenter;

import cn.obvolor.datacenter.enterprisecenter.data.Users;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户中心鉴权：帐号密码或IMEI登录，同步返回用户信息
 */
public abstract class Authorize {

	static final String AUTH_PATH = "BaikuUserCenterV2/auth";

	/**
	 * 阻塞调用，在工作线程中执行；请求失败时抛出异常
	 */
	public Users authorizeSync(String account, String password, String imei, String productId,
			String deviceType, String appKey, String appType) throws Exception {
		// LinkedHashMap keeps the fields in insertion order. UserCenterRequest later leaves out
		// any entry whose value is null.
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("account", account);
		form.put("password", password);
		form.put("imei", imei);
		form.put("productId", productId);
		form.put("deviceType", deviceType);
		form.put("appKey", appKey);
		form.put("appType", appType);
		JSONObject reply = UserCenterRequest.post(AUTH_PATH, form);
		Users user = new Users();
		for (Field field : Users.class.getFields()) {
			// A key missing from the reply leaves the field at its default, 0 or null. int fields
			// are read with getInt, all others with getString.
			if (!reply.has(field.getName())) {
				continue;
			}
			if (field.getType() == int.class) {
				field.setInt(user, reply.getInt(field.getName()));
			} else {
				field.set(user, reply.getString(field.getName()));
			}
		}
		return user;
	}
}
