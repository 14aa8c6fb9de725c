/*
 * Deletes a path depth first, so every directory is emptied before its own delete; the result of
 * each delete is not checked.
 */
package com.acme.timebox.utils;

import java.io.File;

public class FileUtil {

	/** 删除文件夹及其中全部内容 */
	public static void delFolder(String folderPath) {
		delete(new File(folderPath));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles() gives null for a plain file or an unreadable folder, so the recursion stops
		// there.
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
