/*
 * Holds the first two numbers of a JSON array as a pair of ints.
 */
package cn.elvetro.manga.md.model.k.b;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;

public class IntPair {
    public int first;
    public int second;
    // 将表示[2,3]转换成对象
    public static IntPair parse(JSONArray array) {
        IntPair pair = null;
        // Arrays with fewer than two entries give null. Extra entries are ignored, so [4,5,6]
        // gives first 4 and second 5.
        if (array != null && array.length() >= 2) {
            pair = new IntPair();
            pair.first = JsonUtil.optInt(array, 0, 0);
            pair.second = JsonUtil.optInt(array, 1, 0);
        }
        return pair;
    }
}
