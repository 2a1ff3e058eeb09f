/*
 * Fixed province-to-city lookup for profile fields, built once in a static block. The
 * LinkedHashMap keeps insertion order, so provinces come back in the order they were put and each
 * city list keeps its array order.
 */
package com.melvalor.msg.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 省份和城市列表（个人资料的 prov / city）
 */
public class CityUtility
{
	private static final Map<String, String[]> CITYS = new LinkedHashMap<String, String[]>();
	
	static
	{
		CITYS.put("北京", new String[]{"北京"});
		CITYS.put("上海", new String[]{"上海"});
		CITYS.put("天津", new String[]{"天津"});
		CITYS.put("重庆", new String[]{"重庆"});
		CITYS.put("广东", new String[]{"广州", "深圳", "珠海", "汕头", "佛山", "东莞", "中山"});
		CITYS.put("江苏", new String[]{"南京", "苏州", "无锡", "常州", "南通", "扬州", "徐州"});
		CITYS.put("浙江", new String[]{"杭州", "宁波", "温州", "绍兴", "嘉兴", "金华", "台州"});
		CITYS.put("山东", new String[]{"济南", "青岛", "烟台", "潍坊", "淄博", "威海"});
		CITYS.put("四川", new String[]{"成都", "绵阳", "德阳", "宜宾", "南充", "乐山"});
		CITYS.put("湖北", new String[]{"武汉", "宜昌", "襄阳", "荆州", "黄石", "十堰"});
		CITYS.put("福建", new String[]{"福州", "厦门", "泉州", "漳州", "莆田"});
		CITYS.put("河南", new String[]{"郑州", "洛阳", "开封", "新乡", "南阳"});
	}
	
	public static List<String> getProvs(Context context)
	{
		// Returns a fresh copy, so callers may sort or edit it without touching the table.
		return new ArrayList<String>(CITYS.keySet());
	}
	
	/** 未知省份返回空列表 */
	public static List<String> getCitys(Context context, String prov)
	{
		String[] citys = CITYS.get(prov);
		// Arrays.asList is fixed-size and writes through to the stored array, so it is copied into
		// a new list. For example, 北京 gives [北京], and an unknown or null province gives an empty
		// list.
		return citys == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(citys));
	}
}
