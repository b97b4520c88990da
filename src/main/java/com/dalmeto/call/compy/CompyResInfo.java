package com.dalmeto.call.compy;

import java.io.Serializable;

/**
 * 针对包内的每个资源文件均有一个信息对象
 */
public class CompyResInfo  implements Serializable{

	/** 序列化版本号 */
	private static final long serialVersionUID = 1L;

	/** 资源文件所属区域电话号码 */
	public String areaCode = "";

	/** 资源文件所属电话号码 */
	public String phone = "";

	/** 资源文件所属全部电话号码 */
	public String fullPhone = "";
	
	/** 中文名字 */
	public String name_zh = "";
	
	/** 英文名字 */
	public String name_en = "";
	
	/** 资源类别 */
	public String type = "";
	
	/** 资源小类别 */
	public String subType = "";
	
	/** 资源内容 */
	public String content = "";
	
	/** 本地文件更新时间; 未下载至本地, 初始为0 */
	public long lastUpdateTime;
	
	/** 当前资源版本, 初始为空 */
	public String version = "";
	
}
