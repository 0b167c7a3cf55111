/*
 * Builds a short initials key from a string. Each character above 128 that pinyin4j can map adds
 * the first letter of its first reading, lowercase and without tone. Other characters are copied
 * as they are, and all non-word characters are stripped at the end.
 */
package com.melmeza.im.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 转拼音首字母工具类：依赖pinyin4j
 */
public class PinyinUtils {

    public static String toPinyin(String str) {
        String result = "";
        StringBuffer buffer = new StringBuffer();
        char[] chars = str.toCharArray();
        HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
        outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < chars.length; i++) {
            // Characters at 128 or below are kept unchanged, while higher ones with no pinyin
            // reading, where the array is null, are dropped.
            if (chars[i] > 128) {
                try {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(chars[i], outputFormat);
                    if (pinyins != null) {
                        buffer.append(pinyins[0].charAt(0));
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                buffer.append(chars[i]);
            }
        }
        // \W removes everything except letters, digits and underscore, so "张 三!" becomes "z s!"
        // and then "zs".
        result = buffer.toString().replaceAll("\\W", "").trim();
        return result;
    }

}
