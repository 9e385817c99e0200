package com.landeza.window;

/**
 * One entry of the float ball menu: its name and the page it opens.
 */
public class FloatItem {
	private String name;
	private String jumpUrl;

	public FloatItem(String name, String jumpUrl) {
		this.name = name;
		this.jumpUrl = jumpUrl;
	}

	public String getName() {
		return name;
	}
}
