/*
 * Holds the tool's shared constants: HTTP header names and content types, HTTP method names,
 * numeric and string status codes, fixed lengths and plain numbers. Every member is public static
 * final and set from a literal, so the compiler copies each value into the classes that read it.
 * After changing a value, recompile those classes too. GzipTool.send reads the four method names
 * and MAGNUM_1000.
 */
package com.brivovik.rcs.gzip.tool;

public class Constants {

	//编码UTF-8 
	public static final String	ENCODING						= "UTF-8";

	//Http title
	public static final String	USERAGENT						= "User-Agent";
	
	/**
	 * HTTP treats header names case-insensitively, so these lower-case names match a header such
	 * as Content-Type only where the lookup ignores case.
	 */
	public static final String	CONTENT_TYPE					= "content-type";
	
	public static final String CONTENT_ENCODING					= "content-encoding";
	
	/**
	 * This is the value to compare against the content-encoding header, not a header name.
	 */
	public static final String GZIP_HEADER						= "gzip";
	
	public static final String CONTENTTYPE_XML			        = "text/xml";
	
	public static final String CONTENTTYPE_GZIP			        = "application/x-gzip";
	
	public static final String CONTENTTYPE_GZIP_XML			    = "application/x-gxml";
	
	public static final String OPERDATATYPE						= "x-ds-data-type";
	public static final String OPERTYPE							= "x-ds-oper-type";
		
	public static final int RESPURL_LEN                     = 19;
	public static final String DN                     = "dn";
	public static final String SYNC_APN                     = "1";
	public static final String DATATYPES                        = "grp";
	public static final int DEFAULTSYNCNUM                         = 500;
	
	public static final int XML_LEN                         = 23;
	
	
	public static final int DNDATARES_LEN                         = 23;
	
	public static final int STATUS_LEN                       = 17;
	
	//删除
	public static final int DELMODE_SOFT 						= 0;
	
	public static final int M_LEN 						        = 7;
	public static final int N_LEN 						        = 7;
	
	
    /**
     * String.split takes a regex, and a comma has no special meaning there, so
     * "a,b".split(SPLIT_LUID) gives "a" and "b".
     */
    public static final String SPLIT_LUID                       = ",";
        
    public static final String GRP                              = "00";
	
    //出错返回的头消息前13位 解析用
	public static final int FAIL_LEN 							= 13;
	
	//数字
	public static final int MAGNUM_1 							= 1;
	/**
	 * Each MAGNUM_n holds the int n, except MAGNUM_1024 further down, which is a float.
	 */
	public static final int MAGNUM_2 							= 2;
	public static final int MAGNUM_3 							= 3;
	public static final int MAGNUM_4 							= 4;
	public static final int MAGNUM_5 							= 5;
	public static final int MAGNUM_64 							= 64;
	public static final int MAGNUM_256 							= 256;
	public static final int MAGNUM_0 							= 0;
	
	/**
	 * GzipTool.send turns this into the string "1000" for the JVM-wide sun.net.client default
	 * connect and read timeouts, which are in milliseconds. A change here alters those defaults
	 * for every later connection in the process.
	 */
	public static final int MAGNUM_1000 						= 1000;
	public static final int MAGNUM_10000 						= 10000;
	
	//以下服务端错误码 用于解析判断 原样返回
	
	public static final String				OVETTIME					= "901";

	
	//Session第一次用户参数认证失败，用户无权限
	public static final String				AUTH_INVALID_CODE			= "202010007";
	
	//用户无认证凭证
	public static final String				TOKEN_EXPIRED_CODE			= "202010008";
	
	public static final String ADDRESS_SYNC_NOTUSER_HTTPCODE			= "202010003";
	
	/**
	 * Unlike the names above, this header name is mixed case; to HTTP the case makes no
	 * difference.
	 */
	public static final String	CANCEL						        = "X-DS-Abort-Sync";
	
	//云通道错误码
	public static final String			CODE_903                                     = "903";
	
	public static final String OPR_TYPE_UP                   = "100";
	public static final String UP                          = "up";
		
	//xml参数错误
	public static final String	VALIDATE_ERROR_CODE			                         = "202010012";
	
	//参数为空
	public static final String	PARM_EMPTY_CODE			                         = "202010010";
	
	public static final String	MAX_CONTACTSLIST_CODE			                         = "202010013";
	
	//个人静态地址本数量超额
	public static final String	QUOTA_EXCEEDS_CODE			                         = "202010014";
	
	public static final String	RES_NOT_FOUND_DESC_CODE			                         = "202010015";
	
	public static final String	CONTACTLISTNAME_EXIST_CODE			                         = "202010016";
	
	public static final String	USER_LOCKED_CODE			                         = "202010017";

	public static final String	USER_DATA_NOT_CHANGE_CODE			                         = "202010018";
	
	
	//系统报错
	public static final String	SERVER_ERROR_CODE			                         = "202010001";
	
	
	//格式错误
	public static final String	FROMAT_CODE			                         = "202010005";
	
	/**
	 * SUCCESS_CODE and RESOURCE_RUD_CODE share the value "0", so a comparison by value cannot tell
	 * which one was meant.
	 */
	public static final String	SUCCESS_CODE			                         = "0";
	
	public static final String RESOURCE_RUD_CODE			                   = "0";
	
	//一次性最大地址本大小
	public static final int MAXMSGSIZE = 25;
	
	public static final String CODE_510 =	"510";
	
	//http响应码
	public static final String	SERVER_ERROR_HTTPCODE			     = "500";
	
	
	//请求方式
	public static final String	DELETE							= "DELETE";
	/**
	 * GzipTool.send matches its method argument against these four with equalsIgnoreCase and then
	 * sets the constant itself, so "post" goes out as POST.
	 */
	public static final String	GET							    = "GET";
	public static final String	POST							= "POST";
	public static final String	PUT							    = "PUT";
	
	//客户端请求成功
	public static final String	UP_SUCCESS_HTTPCODE				= "200";
	
	
	/**
	 * Same value as CODE_903; the two are interchangeable in comparisons.
	 */
	public static final String CODE                    		     = "903";
	public static final int CODE_LEN                    		  = 13;
	public static final String CODE_TYPE                             = "UTF-8";
	
	public static final String CODE_904                             = "904";
	public static final String CODE_420                             = "420";
	
	/**
	 * These are string forms of status codes: CODE_400 equals FROMAT_HTTPCODE and CODE_500 equals
	 * SERVER_ERROR_HTTPCODE.
	 */
	public static final String CODE_400             		      = "400";
	public static final String CODE_000             		      = "000";
	public static final String CODE_401             		      = "401";
	
	public static final String CODE_900             		      = "900";
	
	public static final String CODE_999             		      = "999";
	public static final String CODE_500             		      = "500";
	public static final String CODE_906             		      = "906";
	
	
	/**
	 * Unlike the String codes, these ints compare directly with the int that
	 * HttpURLConnection.getResponseCode() returns, with no String.valueOf step.
	 */
	public static final int CODE2_400             		      = 400;
	public static final int CODE_404             		      = 404;
	
	
	public static final int GRP_LEN             		      = 11;
	
	
	
	public static final String INFO_FEE = "000000";	
	
	//国内手机号码
	public static final String MOBILE1 = "+86";
	/**
	 * MOBILE1 to MOBILE3 are three spellings of the same country prefix: with a plus sign, bare,
	 * and with a leading 00.
	 */
	public static final String MOBILE2 = "86";
	public static final String MOBILE3 = "0086";
	
	public static final String TRUE = "true";
	
	//是否是最后一包数据
	public static final String ISFINAL = "y";
	/**
	 * ISFINAL and ISSESSIONEND share "y", and the NOT forms share "n", but their lengths differ:
	 * 19 against 29.
	 */
	public static final int ISFINAL_LEN = 19;
	public static final String ISNOTFINAL = "n";
	
	//是否是会话结束
	public static final String ISSESSIONEND = "y";
	
	public static final String ISSESSIONNOTEND = "n";
	public static final int ISSESSIONEND_LEN = 29;
	
	public static final int DATALENGTH = 100;
	public static final int MSGID_LEN = 15;
	public static final int NUM_8= 8;
	public static final int NUM_TWO = 2;
	public static final int NUM_ZERO = 0;
	public static final int NUM_ONE = 1;
	public static final int DEVID = 15;
	
	public static final int RSTMODE_WITH_BOTH_ID = 1;
	
	/**
	 * Kept as a String, so Integer.parseInt(DEFAULTTIME) is needed to get the number 60000.
	 */
	public static final String DEFAULTTIME = "60000";
	
	/**
	 * Both are 409 Conflict, so the HTTP status alone does not separate the two cases;
	 * USER_LOCKED_CODE and CONTACTLISTNAME_EXIST_CODE do.
	 */
	public static final String USER_LOCKED_HTTPCODE = "409";
	public static final String CONTACTLISTNAME_HTTPCODE = "409";
	/**
	 * This is standard 404 Not Found, and the three below are 401 Unauthorized, 403 Forbidden and
	 * 400 Bad Request.
	 */
	public static final String RES_NOT_FOUND_HTTPCODE = "404";
	
	public static final String TOKEN_FAILED_HTTPCODE = "401";
	
	public static final String PARM_VALIDATE_HTTPCODE = "403";
	
	public static final String FROMAT_HTTPCODE = "400";
	
	
	
	public static final String OPR_TYPE_DN                   = "101";
	public static final String ADD_SUCCESS_HTTPCODE                         = "201";
	
	//http请求地址
	public static final String SERVLET_URL                         = "/yjb/sync?sid=";
	/**
	 * SERVLET_URL already ends with "sid=", so only the value is appended: SERVLET_URL + "abc"
	 * gives /yjb/sync?sid=abc.
	 */
	public final static String	SID				= "sid";
	
	/**
	 * Declared float, so int division by it keeps the fraction: 1536 / MAGNUM_1024 is 1.5f, while
	 * 1536 / 1024 is 1.
	 */
	public static final float MAGNUM_1024                          = 1024;
	
	public static final int DATATYPE                          =21;
	
	public static final String CHRY_TYPE_01                          = "01";
	
	public static final String CHRY_TYPE_04                          = "04";
	
	public static final int SYS_USER_AUTH_TYPE_ZERO							= 0;
	public static final int SYS_USER_AUTH_TYPE_ONE							= 1;
	public static final int SYS_USER_AUTH_TYPE_TWO							= 2;
	public static final int SYS_USER_AUTH_TYPE_THREE						= 3;
	public static final int SYS_USER_AUTH_TYPE_FOUR						= 4;
	public static final String OPR_SOURCE   = "007";

}
