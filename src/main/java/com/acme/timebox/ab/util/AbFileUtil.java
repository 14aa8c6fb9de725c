package com.acme.timebox.ab.util;

/**
 * 文件工具类.
 */
public class AbFileUtil {

	/**
	 * 获取文件名(路径最后一个"/"之后的部分).
	 *
	 * @param path 文件路径
	 * @return 文件名
	 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
