package com.landeza.login;

import android.content.Context;
import android.content.Intent;

import com.landeza.sdk.callback.LoginCallback;

import java.util.HashMap;

public interface LoginMethod {

	/**
	 * 登录方法
	 * @param param 参数集合，感觉实现类而定
	 * @param context 上下文环境
	 * @param loginCallback 登录回调函数
	 */
	public void login(HashMap<String, Object> param, Context context, LoginCallback loginCallback);
	
	/**
	 * 回调
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * 资源销毁
	 */
	public void onStop();
	
	/**
	 * 资源销毁
	 */
	public void onDestroy();
	
	
	/**
	 * 退出登录
	 */
	public void logOut();

}
