/*
 * Integer codes for reported player events, from role creation (101) to tutorial completion (105).
 */
package com.landeza.constant;

public class UploadType {

	/**创建角色 */
	public static int CREATEROLE = 101;
	/**进入游戏 */
	public static int ENTERGAME= 102;
	/**升级 */
	public static int LEVELUP= 103;
	/**退出游戏 */
	public static int EXITGAME= 104;
	/**完成新手教程 */
	public static int TUTORIAL= 105;

}
