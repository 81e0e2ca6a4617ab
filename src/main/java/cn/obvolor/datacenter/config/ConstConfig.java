package cn.obvolor.datacenter.config;

/**
 * 用户中心地址，由AuthenticationService设置；默认为空，不内置地址
 */
public class ConstConfig {

	// 主用户中心地址
	public static String personalUserCenterWebDomain = "";

	// 从用户中心地址，主地址不可达时使用
	public static String slavePersonalUserCenterWebDomain = "";
}
