/*
 * Parses a province and city XML stream into a map from each province to its cities, and looks up
 * ids by names or names by ids on that map. Both lookups reparse the stream on each call, scan the
 * map in HashMap order, stop at the first matching province, and search cities only inside it. The
 * stream is read but not closed here.
 */
package com.dw.btime.util.provinces;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProvinceUtils {
    public final static String TAG = "ProvinceUtils";

    /**
     * 解析xml文件
     */
    public static HashMap<Province, ArrayList<City>> getProvinceByParseXML(InputStream fileStream) {
        // Builds the map in one forward pass over pull-parser events; returns null if the parser
        // cannot be set up, and on any later exception returns the provinces completed so far.
        HashMap<Province, ArrayList<City>> map = null;
        ArrayList<City> citys = null;
        Province pro = null;
        City city = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            String name;
            parser.setInput(fileStream, "utf-8");
            //获取事件的Type
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //获取解析器当前指向的元素的名称
                name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The map and the shared city buffer are created on the start-of-document
                    // event, which the parser reports before any tag.
                    map = new HashMap<Province, ArrayList<City>>();
                    citys = new ArrayList<City>();
                    break;
                case XmlPullParser.START_TAG:
                    //判断当前事件是否为标签元素事件
                    if ("province".equals(name)) {
                        pro = new Province();
                        // A missing or non-numeric id attribute, here or for a city, makes
                        // parseInt throw and ends the parse through the catch below.
                        pro.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
                        pro.setName(parser.getAttributeValue(null, "name"));
                    } else if ("city".equals(name)) {
                        city = new City();
                        city.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
                        city.setName(parser.getAttributeValue(null, "name"));
                        // Cities are appended regardless of nesting, so any city seen since the
                        // last province end tag is attached to the next province that closes.
                        citys.add(city);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    //判断当前事件是否为标签元素结束事件
                    if ("province".equals(name)) {
                        // A copy is stored because the same buffer is cleared and reused for the
                        // next province.
                        map.put(pro, (ArrayList<City>) citys.clone());
                        citys.clear();
                        pro = null;
                    }
                    break;
                default:
                    break;
                }
                //进入下一个元素并触发相应事件
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns {provinceId, cityId} with -1 for any part not found, or null when both names are
     * empty, the stream is null or parsing yields no map. Names must match exactly, and a city is
     * looked up only under a matching province, so a city name alone gives {-1, -1}.
     */
    public static int[] getProvinceIdByString(InputStream fileStream, String province, String city) {
        if (!TextUtils.isEmpty(province) || !TextUtils.isEmpty(city)) {
            if (null != fileStream) {
                HashMap<Province, ArrayList<City>> hashMap = ProvinceUtils.getProvinceByParseXML(fileStream);
                if (null != hashMap) {
                    boolean isMatch = false;
                    int[] result = {-1, -1};
                    Set<Map.Entry<Province, ArrayList<City>>> entrys = hashMap.entrySet();
                    Iterator<Map.Entry<Province, ArrayList<City>>> iter = entrys.iterator();
                    while (iter.hasNext() && !isMatch) {
                        Map.Entry<Province, ArrayList<City>> entry = iter.next();
                        Province pro = entry.getKey();
                        if (null != pro && !TextUtils.isEmpty(pro.getName()) && pro.getName().equals(province)) {
                            result[0] = pro.getId();
                            ArrayList<City> citys = entry.getValue();
                            if (null != citys) {
                                for (int i = 0; i < citys.size(); i++) {
                                    City ct = citys.get(i);
                                    if (null != ct && !TextUtils.isEmpty(ct.getName()) && ct.getName().equals(city)) {
                                        result[1] = ct.getId();
                                        isMatch = true;
                                        break;
                                    }
                                }
                            }
                            // The scan ends at the first province with this name even if none of
                            // its cities matched.
                            isMatch = true;
                        }
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns {provinceName, cityName} with null for any part not found, or null when both ids are
     * negative, the stream is null or parsing yields no map; e.g. a known province id with an
     * unknown city id gives {name, null}.
     */
    public static String[] getProvinceStringById(InputStream fileStream, int proId, int cityId) {
        if (proId >= 0 || cityId >= 0) {
            if (null != fileStream) {
                HashMap<Province, ArrayList<City>> hashMap = ProvinceUtils.getProvinceByParseXML(fileStream);
                if (null != hashMap) {
                    boolean isMatch = false;
                    String[] result = {null, null};
                    Set<Map.Entry<Province, ArrayList<City>>> entrys = hashMap.entrySet();
                    Iterator<Map.Entry<Province, ArrayList<City>>> iter = entrys.iterator();
                    while (iter.hasNext() && !isMatch) {
                        Map.Entry<Province, ArrayList<City>> entry = iter.next();
                        Province pro = entry.getKey();
                        // Cities are searched only within the province whose id equals proId, so a
                        // city id alone finds nothing.
                        if (null != pro && pro.getId() == proId) {
                            result[0] = pro.getName();
                            ArrayList<City> citys = entry.getValue();
                            if (null != citys) {
                                for (int i = 0; i < citys.size(); i++) {
                                    City ct = citys.get(i);
                                    if (null != ct && ct.getId() == cityId) {
                                        result[1] = ct.getName();
                                        isMatch = true;
                                        break;
                                    }
                                }
                            }
                            isMatch = true;
                        }
                    }
                    return result;
                }
            }
        }
        return null;
    }
}
