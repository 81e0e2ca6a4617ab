/*
 * Status code and message of a user center reply; SetAccountAttr fills them from the reply's
 * status and message keys.
 */
package cn.obvolor.datacenter.usercenter.data;

/**
 * 用户中心应答的状态码与描述
 */
public class BasicInfo {

	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
