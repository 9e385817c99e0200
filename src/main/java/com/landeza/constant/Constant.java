/*
 * Shared, non-final string settings: server base addresses, keys for floating-icon flags and jump
 * targets, and per-icon jump urls.
 */
package com.landeza.constant;

public class Constant {
	public static String BaseUrl = "https://sdk.gamestudio.example/";
	public static String BaseUrl_Asia_Pacific = "https://asia.gamestudio.example/";
	private static String BaseUrl_North_America ;
	public static String BaseUrl_CENTER_TEST = "https://center.sdk.gamecenter.example/"; /** 测试中心地址 */
	
	public static String TRACE_REGISTER_FIRSTLOGIN = "first_login";
	public static String FACEBOOK_FANS_URL = "facebook_fans";
	public static String TAPFUNS_WEB_URL = "tapfuns_web";
	public static String FLAG_FLOAT_Usr = "icon_usr";
	public static String FLAG_FLOAT_Fb = "icon_fb";
	public static String FLAG_FLOAT_Que = "icon_que";
	public static String FLAG_FLOAT_MSG = "icon_msg";
	/**
	 * The four jump url fields start empty and are assigned at runtime, since none is final.
	 */
	public static String sFloatJumpUrl_Usr = "";
	public static String sFloatJumpUrl_Fb = "";
	public static String sFloatJumpUrl_Que = "";
	public static String sFloatJumpUrl_MSG = "";
	
	public static String FLOAT_FLAG = "float_flag"; 
	public static String JUMP_URL = "jump_url"; 
	
	public static String ForgetPasswdURL = "http://www.gamestudio.example/?act=forgetpwd";
}
