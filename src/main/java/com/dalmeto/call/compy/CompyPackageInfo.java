package com.dalmeto.call.compy;

import java.io.Serializable;

/**
 * 针对包存在的相关资源出来的类
 *
 */
public class CompyPackageInfo  implements Serializable{
	/** 序列化版本号 */
	private static final long serialVersionUID = 1L;
	
	/** 包ID */
	public String contentId = "";
	
	/** 本地包的最后更新时间, 本地不存在时为0 */
	public long lastUpdateTime;
	
	/** 当前包版本号, 初始化为空 */
	public String currentVersion = "";
	
	/** 业务编号 */
	public String requestCode = "";
}
