package com.lanveria.boyaaad;

/**
 * Urls that the init answer hands the SDK; empty until init sets them.
 */
public class Config {
	// 悬浮窗图标
	public static String serverIconUrl = "";
	// 悬浮窗按压图标
	public static String serverPressIconUrl = "";
	// h5页面地址
	public static String serverH5Url = "";
}
