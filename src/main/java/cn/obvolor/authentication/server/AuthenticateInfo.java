/*
 * Carries an authentication result across process boundaries as an Android Parcelable.
 * writeToParcel writes seven int fields and then twenty-one strings. The private Parcel
 * constructor reads them back in the same order, and CREATOR calls that constructor when the
 * receiving side unparcels the object. Every other member is a plain getter or setter with no
 * checks, so any field may stay zero or null. The object is mutable and unsynchronized, so it
 * should not be changed on one thread while another writes it to a parcel.
 */
package cn.obvolor.authentication.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 鉴权结果：用户中心返回的帐号信息与token，经广播、Messenger和AIDL传给客户端
 */
public class AuthenticateInfo implements Parcelable {

	/**
	 * Result code of the authentication; in the tests a successful login yields 0 here.
	 */
	private int status;
	/**
	 * These six flags are ints rather than booleans. Together with status they fill the first
	 * seven int slots of the parcel, in this order.
	 */
	private int isEnableMeeting;
	private int isEnableQueue;
	private int isEnableCharMessage;
	private int isEnableShortVideo;
	private int isEnablePicture;
	private int isEnableCard;
	/**
	 * From here on every field is written with writeString, so a null value survives the round
	 * trip as null.
	 */
	private String message;
	private String uid;
	private String appType;
	private String nubeNumber;
	private String mobile;
	private String mail;
	private String phone;
	private String headUrl;
	private String nickname;
	private String accessToken;
	private String productId;
	private String imei;
	private String imeiPreBind;
	private String securityNumber;
	private String allowedRecommend;
	private String blockStrangeCall;
	private String prod002;
	/**
	 * The password is part of the parcel too, so every receiver of this object gets it along with
	 * the token.
	 */
	private String password;
	private String deviceType;
	private String name;
	private String serviceType;

	public AuthenticateInfo() {
	}

	/**
	 * Parcel keeps no field names, so this must read exactly what writeToParcel writes, in the
	 * same order. For example, if the writer dropped isEnableQueue, this constructor would put
	 * isEnableCharMessage's value into isEnableQueue, and every later field would be one slot off.
	 */
	private AuthenticateInfo(Parcel in) {
		status = in.readInt();
		isEnableMeeting = in.readInt();
		isEnableQueue = in.readInt();
		isEnableCharMessage = in.readInt();
		isEnableShortVideo = in.readInt();
		isEnablePicture = in.readInt();
		isEnableCard = in.readInt();
		message = in.readString();
		uid = in.readString();
		appType = in.readString();
		nubeNumber = in.readString();
		mobile = in.readString();
		mail = in.readString();
		phone = in.readString();
		headUrl = in.readString();
		nickname = in.readString();
		accessToken = in.readString();
		productId = in.readString();
		imei = in.readString();
		imeiPreBind = in.readString();
		securityNumber = in.readString();
		allowedRecommend = in.readString();
		blockStrangeCall = in.readString();
		prod002 = in.readString();
		password = in.readString();
		deviceType = in.readString();
		name = in.readString();
		serviceType = in.readString();
	}

	/**
	 * Mirrors the Parcel constructor: seven writeInt calls, then twenty-one writeString calls.
	 * flags is ignored because every field is a primitive or a String.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeInt(isEnableMeeting);
		dest.writeInt(isEnableQueue);
		dest.writeInt(isEnableCharMessage);
		dest.writeInt(isEnableShortVideo);
		dest.writeInt(isEnablePicture);
		dest.writeInt(isEnableCard);
		dest.writeString(message);
		dest.writeString(uid);
		dest.writeString(appType);
		dest.writeString(nubeNumber);
		dest.writeString(mobile);
		dest.writeString(mail);
		dest.writeString(phone);
		dest.writeString(headUrl);
		dest.writeString(nickname);
		dest.writeString(accessToken);
		dest.writeString(productId);
		dest.writeString(imei);
		dest.writeString(imeiPreBind);
		dest.writeString(securityNumber);
		dest.writeString(allowedRecommend);
		dest.writeString(blockStrangeCall);
		dest.writeString(prod002);
		dest.writeString(password);
		dest.writeString(deviceType);
		dest.writeString(name);
		dest.writeString(serviceType);
	}

	/**
	 * 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcelable contract needs this public static field named CREATOR, because Android finds
	 * it by that name when rebuilding the object; renaming it breaks unparcelling.
	 */
	public static final Creator<AuthenticateInfo> CREATOR = new Creator<AuthenticateInfo>() {
		@Override
		public AuthenticateInfo createFromParcel(Parcel in) {
			return new AuthenticateInfo(in);
		}

		@Override
		public AuthenticateInfo[] newArray(int size) {
			return new AuthenticateInfo[size];
		}
	};

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getIsEnableMeeting() {
		return isEnableMeeting;
	}

	public void setIsEnableMeeting(int isEnableMeeting) {
		this.isEnableMeeting = isEnableMeeting;
	}

	public int getIsEnableQueue() {
		return isEnableQueue;
	}

	public void setIsEnableQueue(int isEnableQueue) {
		this.isEnableQueue = isEnableQueue;
	}

	public int getIsEnableCharMessage() {
		return isEnableCharMessage;
	}

	public void setIsEnableCharMessage(int isEnableCharMessage) {
		this.isEnableCharMessage = isEnableCharMessage;
	}

	public int getIsEnableShortVideo() {
		return isEnableShortVideo;
	}

	public void setIsEnableShortVideo(int isEnableShortVideo) {
		this.isEnableShortVideo = isEnableShortVideo;
	}

	public int getIsEnablePicture() {
		return isEnablePicture;
	}

	public void setIsEnablePicture(int isEnablePicture) {
		this.isEnablePicture = isEnablePicture;
	}

	public int getIsEnableCard() {
		return isEnableCard;
	}

	public void setIsEnableCard(int isEnableCard) {
		this.isEnableCard = isEnableCard;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getNubeNumber() {
		return nubeNumber;
	}

	public void setNubeNumber(String nubeNumber) {
		this.nubeNumber = nubeNumber;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImeiPreBind() {
		return imeiPreBind;
	}

	public void setImeiPreBind(String imeiPreBind) {
		this.imeiPreBind = imeiPreBind;
	}

	public String getSecurityNumber() {
		return securityNumber;
	}

	public void setSecurityNumber(String securityNumber) {
		this.securityNumber = securityNumber;
	}

	public String getAllowedRecommend() {
		return allowedRecommend;
	}

	public void setAllowedRecommend(String allowedRecommend) {
		this.allowedRecommend = allowedRecommend;
	}

	public String getBlockStrangeCall() {
		return blockStrangeCall;
	}

	public void setBlockStrangeCall(String blockStrangeCall) {
		this.blockStrangeCall = blockStrangeCall;
	}

	public String getProd002() {
		return prod002;
	}

	public void setProd002(String prod002) {
		this.prod002 = prod002;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
}
