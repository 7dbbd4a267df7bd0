/*
 * Holds static lookup maps shared across the app. Only FileUpdaterPK gets an entry here, in the
 * static block, and the other five maps start empty.
 */
package com.alnolor.web;

import java.util.HashMap;
import java.util.Map;

public class FileUpdaterUtils {
	public  static Map<String, Class> FileUpdaterClass = new HashMap<String, Class>();//文件类型标识，对应表文件路径

	public static Map<String, String> FileUpdaterMessage = new HashMap<String, String>();//文件类型标识，对应表路径更新说明信息标识

	public static Map<Class, String> FileUpdaterPK = new HashMap<Class, String>();//表存储map中的key
	
	public static Map<String, Class> FileUpdaterTB2CLASS = new HashMap<String, Class>();//表名，对应bean的类路径
	
	public static Map<String, String> FileUpdaterTB2FILE = new HashMap<String, String>();//表名，对应文件目录下的文件路径
	
	public static Map<String, String> FileUpdaterTB2NAME = new HashMap<String, String>();//表名，对应文件名
	
	

		static{
			
			// The key "dzmc" is the name of SurfaceHistroy's field of that name.
			FileUpdaterPK.put(SurfaceHistroy.class, "dzmc");
			
		}
}
