package com.zenvelor.core.other;

import java.util.List;

/**
 * 列表的只读视图。
 */
public class ReadOnlyList<T> {
    private final List<T> list;

    public ReadOnlyList(List<T> list) {
        this.list = list;
    }

    public int size() {
        return list.size();
    }

    public T get(int index) {
        return list.get(index);
    }
}
