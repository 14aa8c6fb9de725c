package com.acme.timebox.ab.util;

/**
 * 字符串工具类.
 */
public class AbStrUtil {

	/**
	 * 是否为null或只含空白.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 本地文件路径转为ImageLoader可加载的地址.
	 *
	 * @param path 本地文件绝对路径
	 * @return file:// 地址
	 */
	public static String getImageLoaderLocalUrl(String path) {
		return "file://" + path;
	}
}
