/*
 * Public-field result of an authentication reply. Authorize fills it by reflection, taking each
 * public field's name as the JSON key, so renaming a field or changing its type changes which key
 * is read and how.
 */
package cn.obvolor.datacenter.enterprisecenter.data;

/**
 * 用户中心鉴权应答，字段名与应答JSON的键名相同
 */
public class Users {

	public int status;
	public String message;
	public String accessToken;
	public String uid;
	public String appType;
	public String nubeNumber;
	public String mobile;
	public String mail;
	public String name;
	public String nickName;
	public String headUrl;
	public String imei;
	public String productId;
	public String serviceType;
	public String deviceType;
	public String allowedRecommend;
	public String blockStrangeCall;
	public String prod002;
	public int isEnableMeeting;
	public int isEnableQueue;
	public int isEnableCharMessage;
	public int isEnableShortVideo;
	public int isEnablePicture;
	public int isEnableCard;
}
