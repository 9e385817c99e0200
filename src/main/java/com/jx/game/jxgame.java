/*
 * Hosts the Cocos2d-x game activity and bridges it to a third-party account and payment SDK.
 * onCreate sets the static mClient, starts the SDK, and every lifecycle, activity-result and
 * permission callback is then forwarded to that SDK. Login, logout and switch share the sdk_uid
 * and sdk_uname fields, which the payment call later sends with each order. Game-side JSON strings
 * drive setUserInfo and onSdkPay, and results go back through xtools.onCallFunctionToDo events.
 */
package com.jx.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import com.landeza.constant.UploadType;
import com.landeza.login.LoginResult;
import com.landeza.sdk.LandezaSDK;
import com.landeza.sdk.callback.ExitCallback;
import com.landeza.sdk.callback.InitCallback;
import com.landeza.sdk.callback.LoginCallback;
import com.landeza.sdk.callback.LogoutCallback;
import com.landeza.sdk.callback.PayCallback;
import com.landeza.util.PermissionRequest;
import com.xtools.xtools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class jxgame extends Cocos2dxActivity{
	/**
	 * Static reference to the live activity, used by the SDK callbacks and as the activity
	 * argument for SDK calls; it is set at the start of onCreate.
	 */
	public static jxgame mClient = null; 
	private LandezaSDK sdk=null;
	/**
	 * Empty string means no account is logged in; onSdkLogin and onSdkSwitch branch on this.
	 */
	private String sdk_uid = "";
	private String sdk_uname = "";
	private String publickey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp8iqqnqXirYAuietdpuskNfQ1nAtD0GouRHs/XJRklzzso8Pr+urBYbQ+pU912oHGTAsoVaNeKOIzhKe8Zn/uIYHv4CoiekeCnAUgnhpNbo+kmoCS6wgG4FyFe4/MsIYLOEMKGv4Ooq0lQlholQanmXHv7WamFrbV2ITf86QH9tvlFdSsJS2BceyUoDLPxolO95c+L/vzSlkU/nmZ/t1EtC+k36quT2lpJYsEvjOIZ4bP9EjC6Whu1zCxy5tm5PoYidsMpZWUt3I/5MGP4eragSDR1U0cZ0kCE8h1HuvTnRuGmABqd+ZTCeMuVJqcRQTAWoTWEyovyeK8A8E38+pGwIDAQAB";

	@Override  
    protected void onCreate(Bundle savedInstanceState){   
        // Both run before super.onCreate, so they already point at this activity when the base
        // class setup runs.
        xtools.initJni(this);
        mClient = this;

		super.onCreate(savedInstanceState);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	/* Init SDK */
    	onSdkInit();
   }
    
	@Override
	protected void onStart() {
		sdk.sdkOnStart(mClient);
		super.onStart();
	}

	@Override
	protected void onStop() {
		sdk.sdkOnStop(mClient);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		sdk.sdkOnDestroy(mClient);
		super.onDestroy();
	}
    
    @Override
    protected void onResume() {
        super.onResume();
		sdk.sdkOnResume(mClient);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
		sdk.sdkOnPause(mClient);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        sdk.sdkOnWindowFocusChanged(mClient,hasFocus);
        super.onWindowFocusChanged(hasFocus);    	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sdk.handleResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionRequest.getInstance().sdkRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Takes a JSON string of role data and uploads an event type chosen by nType: "0" enter game,
	 * "1" create role, "2" level-up, "3" exit game.
	 */
	public void setUserInfo(String userkey)  
	{
	    try{
        	JSONObject json = new JSONObject(userkey);
        	String serverSel = json.getString("serverSel");
        	/*********注意：为确保一区值为1的正确性，请对serverSel做如下处理***************/
        	if(serverSel.equals("") || serverSel.equals("0")){
        		serverSel = "1";
        	}
        	String sType = json.getString("nType");
        	String roleId = json.getString("userId");
        	String roleName = json.getString("userName");
        	String roleLevel = json.getString("userLv");
        	String serverName = json.getString("serverName");
        	String userEMoney = json.getString("userEMoney");
        	String userVip = json.getString("userVip");
        	int nType = -1;
        	if(sType.equals("0")){//登陆游戏
        		nType = UploadType.ENTERGAME;
        		// Only the enter-game event also reports the role login with the parsed server
        		// number and shows the SDK notice.
        		sdk.role_login_feedback(sdk_uname, Integer.parseInt(serverSel), true);
        		sdk.showNotice(mClient);
        	}
        	else if(sType.equals("1")){//创建角色
        		nType = UploadType.CREATEROLE;
        	}
        	else if(sType.equals("2")){//等级提升
        		// Level-ups are uploaded only at exactly level "8" (as TUTORIAL) or "28" (as
        		// LEVELUP); at level "9", nType stays -1 and nothing is sent.
        		if(roleLevel.equals("8")){
        			nType = UploadType.TUTORIAL;
        		}
        		else if(roleLevel.equals("28")){
        			nType = UploadType.LEVELUP;
        		}
        	}
        	else if(sType.equals("3")){//退出游戏
        		nType = UploadType.EXITGAME;
        	}
        	// Unknown sType values and unlisted levels leave nType at -1, so no upload happens.
        	if(nType > -1){
        		sdk.uploadUserInfo(nType, mClient, roleId, roleName, roleLevel, serverSel, serverName, userEMoney, userVip);
        	}
	    }
	    catch (JSONException e)	    {
	    	e.printStackTrace();	
	    } 
    }
	
	public void onSdkInit() {  
        //异步初始化SDK  
		sdk=LandezaSDK.getInstance(this);
		// Init success does nothing; failure and error only show a toast, posted through
		// runOnUiThread because a Toast must be shown on the UI thread.
		sdk.initSDK(this,true,new InitCallback() {
			@Override
			public void onInitSuccess(int _flag, final String _strMsg) {
			}
			
			@Override
			public void onInitFailed(int _flag, final String _strMsg) {
				mClient.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(mClient,"Init Failed",Toast.LENGTH_SHORT).show();
					}
				});
				}
			
			@Override
			public void onInitError(final String _strError) {
				mClient.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(mClient,"Init Error",Toast.LENGTH_SHORT).show();
					}
				});
				}
			
		}, false,false);
    }
    
    /**
     * Function:登录
     */
    public void onSdkLogin(){
    	// If an account is already stored, this logs out instead, and the logout success callback
    	// calls onSdkLogin again, so the user ends up at a fresh login.
    	if (sdk_uid.equals("")){ 
	    	sdk.login(mClient, new LoginCallback() {
				@Override
				public void onLoginSuccess(final int code,LoginResult loginResult) {
					// A success callback with a nonzero code changes no state and sends no event.
					if (code == 0){
						
						String uid= loginResult.getUid();
						String uname= loginResult.getUname();
						//更新用户信息
						sdk_uid = uid;
						sdk_uname = uname;
						//传给c++
						xtools.onCallFunctionToDo("loginSuccess",uid+"||");
					}
				}
				
				@Override
				public void onLoginFailed(int _flag, String _strMsg) {
					sdk_uid = "";
					sdk_uname = "";
					xtools.onCallFunctionToDo("loginSuccess","||");
					mClient.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(mClient,"Login Failed",Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				@Override
				public void onLoginError(final String _strError) {
					sdk_uid = "";
					sdk_uname = "";
					xtools.onCallFunctionToDo("loginSuccess","||");
					mClient.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(mClient,"Login Error:msg="+_strError,Toast.LENGTH_SHORT).show();
						}
					});
				}
		});
    	}else{
    		onSdkLoginOut();
    	}
    }
    
    /**
     * Function:切换账号
     */
    public void onSdkSwitch(){
    	// With no account this is the same as onSdkLogin; otherwise it logs out, and the logout
    	// success callback then opens the login again.
    	if (sdk_uid.equals("")){ 
    		onSdkLogin();
    	}else{
    		onSdkLoginOut();
    	}
    }
    
    /**
     * Function:登出账号
     */
    public void onSdkLoginOut(){
    	// Fields are cleared before the logout request, so they are empty even if logout then
    	// fails.
    	sdk_uid="";
    	sdk_uname="";
    	sdk.logOut(mClient, new LogoutCallback() {
			@Override
			public void onLogoutSuccess() {
				onSdkLogin();
			}
			@Override
			public void onLogoutFailed() {
				// A failed logout calls this method again, which repeats the logout request.
				onSdkLoginOut();
			}
		});
    } 
    
	/**
	 * Function: 
	 * 防止连点 返回true代表可以点击
	 */
    protected long lastClickTime = 0;
	protected boolean isValidHits()
	{
		boolean bRet;
		// The first call always passes because lastClickTime starts at 0. A call at t=10000 ms
		// passes and stores 10000; a call at 12000 ms gets 2000, is refused and leaves the stored
		// time unchanged; a call at 13001 ms passes.
		long elapsedTime = System.currentTimeMillis() - lastClickTime;
		if(elapsedTime > 3000)
		{
			lastClickTime = System.currentTimeMillis();
			bRet = true;
		}
		else
		{
			bRet = false;
		}
		return bRet;
	}
    
	/** 
	 * Function:支付接口
	 */
	public void onSdkPay(String payInfo) {
		try{
			JSONObject json = new JSONObject(payInfo);
			// This and the "userVip" read discard their values but still throw JSONException if
			// the key is missing, which ends the payment attempt.
			json.getString("url");
			String regionMoney = json.getString("regionMoney");//用户实际支付现金
			String moneyStr = json.getString("goodmoney");//正确的钻石数目 如100
			String goodNameStr = json.getString("goodName");
			String goodId = json.getString("goodId");
			String userId = json.getString("userId");
			String roleName = json.getString("userName");
			int nbili = Integer.parseInt(json.getString("bili"));
			String roleLevel = json.getString("userLv");
			json.getString("userVip");
			String serverName = json.getString("serverName");
			String serverSel = json.getString("serverSel");
			String accountId = json.getString("accountId");
			String order = json.getString("order");
			String nItemType = json.getString("nItemType");
			String sGameIP = json.getString("gameIP");
			// Underscore-joined order context, e.g. "42_1_7_A9_2_100_host".
			String extraStr = userId+"_"+serverSel+"_"+accountId+"_"+order+"_"+nItemType+"_"+moneyStr+"_"+sGameIP;
			int nMoney = Integer.parseInt(moneyStr);
			// The throttle check comes after all fields are parsed, so malformed JSON throws
			// before it and does not use up the 3-second window.
			if(!isValidHits())return;
				// Converts the price string to cents, rounded to the nearest cent: "6.00" becomes
				// 600 and "0.29" becomes 29.
				int nRegionMoney = Math.round(Float.parseFloat(regionMoney)*100);//分
				HashMap<String, Object> map = new HashMap<String, Object>();  
				map.put("uid",sdk_uid);
				map.put("uname",sdk_uname);
				map.put("role_id",userId);
				map.put("role_name",roleName);
				map.put("role_level",roleLevel);
				map.put("server_id",serverSel);
				map.put("server_name",serverName);
				map.put("game_no",order);
				// The amount is sent to the SDK in cents as a string, e.g. "600".
				map.put("pay_money",""+nRegionMoney);
				map.put("order_desc",goodNameStr);
				map.put("order_name",goodNameStr);
				map.put("product_name",goodNameStr);
				map.put("rsa",publickey);
				map.put("productId",goodId);
				map.put("ext",extraStr);	
				// The ratio times the diamond count, e.g. bili 10 and goodmoney 100 give "1000".
				map.put("ext1",""+nbili*nMoney);//计费点并金额
				sdk.pay(map, new PayCallback(){
					
					@Override
					public void onPaySuccess(int _code, String _strMsg) {
						// Reports the purchase in cents with the role level, then sends the game
						// the "paySuccess" event with an empty argument.
						sdk.uploadPurchased(""+nRegionMoney, roleLevel);
						xtools.onCallFunctionToDo("paySuccess", "");
					}
					
					@Override
					public void onPayFailed(final int _code, final String _strMsg) {
						mClient.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mClient,"PayFailed code:"+_code+",msg:"+_strMsg,Toast.LENGTH_LONG).show();
							}
						});
					}
					
					@Override
					public void onPayError(final String _strMsg) {
						mClient.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mClient,"PayError msg:"+_strMsg,Toast.LENGTH_LONG).show(); 
							}
						});
					}
					
				}, mClient);
		}catch (JSONException e){
			e.printStackTrace();	
		}
	}
	
	/** 
	 * Function:退出游戏
	 */	
	public void _onExitGame(){
		// Ends the process directly, without going through the SDK exit flow used by onExitGame.
		finish();  
        System.exit(0); 
        int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	public void onExitGame() {
		sdk.exitGame(mClient, new ExitCallback() {
			@Override
			public void onExit(boolean hasExit) {
				// The process is killed only when the SDK reports the exit went ahead; otherwise
				// the game keeps running.
				if(hasExit){
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
				}
			}
		});
	}
	
	/** 
	 * Function:安装指定路径app
	 */	
	public static boolean installApp(String apk_path) {
		// Returns false without any action when no file exists at the path; otherwise it starts
		// the system package installer on a file URI and returns true.
		File updateApk = new File(apk_path);  
		if (updateApk.exists()) {
			Intent in = new Intent(Intent.ACTION_VIEW);  
	        in.setDataAndType(Uri.fromFile(updateApk), "application/vnd.android.package-archive");  
	        getContext().startActivity(in);
			return true;
		}
		return false;
	}
	
    @Override  
    protected void onLoadNativeLibraries(){  
		//同步加载lua库  
        System.loadLibrary("game");  
    }  
    
    public static String getSDPath() {
		// Always ends with "/"; when external storage is not mounted, it falls back to a fixed
		// path string instead of querying storage.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String path;
		if(sdCardExist){
			System.out.println(Environment.getExternalStorageDirectory().toString());
			path = Environment.getExternalStorageDirectory().toString()+"/";
		}else{
			path = "/mnt/sdcard/";
		}
		return path;
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new LuaGLSurfaceView(this);
		// Requests an RGB565 color buffer with no alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
}
