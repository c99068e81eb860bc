package com.dortefen.certify.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The provinces and their cities for the bank city picker, with each city's id (the province's
 * two-digit code followed by the city's place in it).
 */
public class RegionData {

    private static final String[][] REGIONS = {
            {"北京", "北京"},
            {"天津", "天津"},
            {"上海", "上海"},
            {"重庆", "重庆"},
            {"河北", "石家庄", "唐山", "保定"},
            {"广东", "广州", "深圳", "珠海", "佛山"},
            {"江苏", "南京", "苏州", "无锡"},
            {"浙江", "杭州", "宁波", "温州"},
            {"四川", "成都", "绵阳"},
            {"湖北", "武汉", "宜昌"},
    };

    private final List<String> provinces = new ArrayList<>();
    private final List<List<String>> cities = new ArrayList<>();

    public RegionData() {
        for (String[] region : REGIONS) {
            provinces.add(region[0]);
            List<String> list = new ArrayList<>();
            for (int i = 1; i < region.length; i++) {
                list.add(region[i]);
            }
            cities.add(list);
        }
    }

    public List<String> getProvinces() {
        return provinces;
    }

    public List<List<String>> getCity() {
        return cities;
    }

    /** The city's id, or -1 for an unknown city. */
    public int getCityId(String city) {
        for (int p = 0; p < cities.size(); p++) {
            int c = cities.get(p).indexOf(city);
            if (c >= 0) {
                return (p + 11) * 100 + c + 1;
            }
        }
        return -1;
    }
}
