/*
 * Builds the result one char at a time with pinyin4j in a tone-free format, then changes the case
 * of the whole string once at the end.
 */
package com.acme.timebox.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;

/**
 * 汉字转拼音
 */
public class PinyinUtil {

	/**
	 * 全拼, 不带声调, 各字拼音直接相连(如"张三" → "zhangsan"); 非汉字原样保留, 多音字取第一个读音.
	 * 
	 * @param upperCase true 结果转为大写, false 转为小写
	 */
	public static String getFullPinyin(String src, boolean upperCase) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so a character read lü comes out as lv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		try {
			for (char c : src.toCharArray()) {
				String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
				// The array is null for chars with no reading, such as Latin letters or digits.
				if (pinyins != null && pinyins.length > 0) {
					sb.append(pinyins[0]);
				} else {
					sb.append(c);
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// 上面的格式组合是合法的, 不会发生
			throw new IllegalStateException(e);
		}
		// Locale.US keeps case mapping independent of the device language; a Turkish locale, for
		// one, would turn i into a dotted capital.
		return upperCase ? sb.toString().toUpperCase(Locale.US) : sb.toString().toLowerCase(Locale.US);
	}
}
