/*
 * toPinyin turns each Chinese character into the first letter of its pinyin and keeps ASCII
 * letters and digits. It drops spaces and punctuation, so "张三 A!" gives "zsA".
 */
package com.melmeza.im.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PinyinUtilsTest {

    @Test
    public void chineseGivesInitialsAsciiStaysAndPunctuationGoes() {
        assertEquals("zsA", PinyinUtils.toPinyin("张三 A!"));
        assertEquals("l9", PinyinUtils.toPinyin("李9"));
    }
}
