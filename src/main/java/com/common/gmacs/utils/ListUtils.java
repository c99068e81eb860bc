package com.common.gmacs.utils;

import com.common.gmacs.parse.Pair;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /** Each pair as the talk id "id:source". */
    public static List<String> getStringList(List<Pair> pairs) {
        List<String> list = new ArrayList<>();
        for (Pair pair : pairs) {
            list.add(pair.userId + ":" + pair.userSource);
        }
        return list;
    }
}
