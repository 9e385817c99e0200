/* Stand-in for the maker's plug-in config holder (outside code, not part of this project):
 * empty by default (no game url); a run or test sets it with googleBean.setGame_url. */
package com.from.installapk.util;

public class JsonUtil {
	private static JsonUtil sInstance = null;

	public final GoogleBean googleBean = new GoogleBean();

	private JsonUtil() {
	}

	public static synchronized JsonUtil getIntance() {
		if (sInstance == null) {
			sInstance = new JsonUtil();
		}
		return sInstance;
	}

	public static class GoogleBean {
		private String game_url = null;

		public String getGame_url() {
			return game_url;
		}

		public void setGame_url(String gameUrl) {
			game_url = gameUrl;
		}
	}
}
