package com.landeza.constant;

/*
 * 功能: 定义权限请求常量
 */
public class PermissionConstant {

    /**
     * 请求获取读取手机状态信息权限
     */
    public static final int REQUEST_PERMISSIONS_PHONE_STATE = 21;
}
