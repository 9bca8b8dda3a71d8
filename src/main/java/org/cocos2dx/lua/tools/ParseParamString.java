/*
 * The ';'-separated key=value parser that scripts' parameter strings go through.
 */
package org.cocos2dx.lua.tools;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseParamString {

    /**
     * param-value 格式转换成Hashtable类型
     * @param str 传入数据
     * @param splitStr 分割符
     * @return 解析得到的键值表
     */
    public static Hashtable<String, String> parse(String str, String splitStr) {
        if (splitStr == null) {
            splitStr = ";";
        }
        // String.split treats splitStr as a regular expression and drops trailing empty pieces.
        // Input made only of separators, such as ";;", therefore gives length 0, and null is
        // returned.
        String[] source = str.split(splitStr);
        if (source == null || source.length == 0) {
            return null;
        }
        Hashtable<String, String> table = new Hashtable<String, String>();
        // Key characters cannot include '=', so the key ends at the first '=' and the value keeps
        // any later ones: "sign=a=b" gives key sign and value "a=b". Pieces that don't match are
        // skipped, and a repeated key keeps its last value.
        Pattern pattern = Pattern.compile("^([a-z|A-Z|0-9|_]{1,25})=(.*)$");
        for (int i = 0; i < source.length; i++) {
            Matcher m = pattern.matcher(source[i]);
            if (m.find()) {
                String key = m.group(1);
                String value = m.group(2);
                table.put(key, value);
            }
        }
        return table;
    }
}
