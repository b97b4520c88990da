/*
 * Holds process-wide configuration as public static fields with built-in defaults. There are no
 * methods, so code reads each field directly. No field is final, so any class can overwrite any of
 * them at runtime, and an assignment anywhere replaces the default for every other user of that
 * field. Settings therefore have to be loaded before the code that depends on them runs. Some
 * numeric settings are kept as strings, such as DSS_Timeout_Of_AB_Lock "60" and
 * DAY_DEL_LOGOUT_USER "3", so the reader must parse them, while others are plain ints. The fields
 * just below the package line have no initializer and start at 0 or null.
 */
package com.brivovik.rcs.gzip.tool;

/**
 * 公共参数类
 */
public class CommonData {
    /**
     * Retry count with no initializer, so it reads 0 until configuration assigns it; its matching
     * timeout on the next field is a String rather than an int, so the two are set and parsed in
     * different ways.
     */
    public static int DSS_Retrys_Of_ExtrnlItf;

    /**
     * The only String in this group and, having no initializer, it is null rather than the empty
     * string most documented String fields start with; calling a method on it before it is
     * assigned throws NullPointerException.
     */
    public static String DSS_Timeout_Of_ExtrnlItf;

    /**
     * Starts at the int default 0 because no initializer is given; any code that branches on it
     * sees 0 until a value is assigned at runtime.
     */
    public static int Demo_Switch_All_Number;

    /**
     * A limit that starts at 0 when unset; a check such as count < MaxContactNum would reject
     * every count until configuration supplies a positive value.
     */
    public static int MaxContactNum;

    /**
     * Port number held as an int with default 0; unlike NMAGNET_PORT (3334), or ClientProxyPort,
     * which is the String "1099", it has no built-in value, so 0 is what readers get until one is
     * assigned.
     */
    public static int PSSListenPortForDSS;

    /**
     * Size limit that is 0 until assigned; this class fixes no unit for it, unlike
     * SysLogBufferSize, whose comment states MB.
     */
    public static int SMSSyncMaxStorage;

    /**
     * Timeout that is 0 until assigned; its unit is not set here, while nearby defaults mix
     * milliseconds (SysLogWritePeriods 60000) and seconds (TASK_SCAN_TIME 120), so check how it is
     * read before changing it.
     */
    public static int SMSSyncTimeOut;

    /**
     * Flag with no initializer, so it is 0 until assigned; it is the last of the unset fields, and
     * every field below carries a default.
     */
    public static int Send_Sms_Way_Flag;

    /**
     * 系统服务商ID
     */
    public static String SERVICE_SPID = "huawei";

    /**
     * 系统日志目录
     */
    public static String SysLogHome = "../../logs";

    /**
     * 系统日志文件单文件大小
     */
    public static int LogFileMaxSize = 5;

    /**
     * 系统日志文件最大数量
     */
    public static int LogFileMaxNum = 10;

    /**
     * 系统日志文件大小
     */
    public static int SysLogFileSize = 5 * 1024 * 1024;

    /**
     * 系统日志文件数量
     */
    public static int SysLogFileNumber = 10;

    /**
     * 系统默认本地日志级别
     */
    public static String SysDefaulLocalLogLevel = "FINE";

    /**
     * 系统缓存日志记录到磁盘的时间间隔，单位是毫秒。
     */
    public static int SysLogWritePeriods = 60000;

    /**
     * 系统缓存日志的大小，单位是MB。
     */
    public static int SysLogBufferSize = 1;

    /**
     * 当前PIMC ID
     */
    public static int SysCurrentPIMCID = 660010;

    /**
     * MSISISDN长度
     */
    public static int SysMsisdnLength = 11;

    /**
     * 系统默认国家码
     */
    public static String SysDefaultCountryCode = "86";

    /**
     * 推送代理URL
     */
    public static String WAPPUSHAGENT_URL = "";

    /**
     * 是否使用国家码的+前缀
     */
    public static boolean SysCountryCodeNeedPlus = true;

    /**
     * DBTimer扫描锁表时间
     */
    public static int MaxDBAccessTime = 100;

    /**
     * 联系人未分组默认组
     */
    public static String Vcard_DefaultGroup_ID = "0000000000";

    /**
     * 网管代理服务器IP地址
     */
    public static String NMAGNET_IP_ADDRESS = "127.0.0.1";

    /**
     * 网管代理服务器端口
     */
    public static int NMAGNET_PORT = 3334;

    /**
     * 应用代理IP地址
     */
    public static String ClientProxyIP = "127.0.0.1";

    /**
     * 应用代理端口
     */
    public static String ClientProxyPort = "1099";

    /**
     * 数据库操作的时间间隔
     */
    public static int DBIntervalTime = 20000;

    /**
     * SendMMLInMessage的时间间隔
     */
    public static int SendMMLIntervalTime = 120000;

    /**
     * 计费模块的计费开关
     */
    public static int PIM_CHARGE_COM_SWITCH = 0;

    /**
     * 定时器的启动ModuleID
     */
    public static String SCHEDULE_START_MODULE_ID = "6001";

    /**
     * SOAP接口API版本号
     */
    public static String SOAPAPIVERSION = "1.00";

    /**
     * 系统最大号码个数
     */
    public static int MAX_ADD_NO = 300;

    /**
     * 定时器扫描任务时间间隔120s
     */
    public static int TASK_SCAN_TIME = 120;

    /**
     * 支持所有UA的错误日志打印
     */
    public static String SysUAUserMsg = "";

    /**
     * pwdErrorMsg error log, which do not report alarm any more after first report.
     */
    public static String SysPwdErrorMsg = "";

    /**
     * alreadyStartMsg error log, which do not report alarm any more after first report.
     */
    public static String SysSyncAlreadyStartMsg = "";

    /**
     * system space not enough error log, which do not report alarm any more after first report.
     */
    public static String SysDeviceFullMsg = "";

    /** 不支持420状态码的UA,即使收到420的状态码,也不会按需同步 */
    public static String UnSupport420StatusCodeUAList = "";

    /** 需要将FAX/HOME/WORK/处理成FAXHOME/WORK/的UA */
    public static String NeedRemoveFaxHomeWorkUserAgent = "";

    /** 需要移除A_ALARM开头值的UA */
    public static String NeedRemoveAAlarmValueUserAgent = "";

    /** 需要将中文;和\处理成半角的UA */
    public static String NeedTransferSemicolonUAList = "";

    /** 需要将中文从前到后"处理成半角的UA */
    public static String NeedTransferBiasUAList = "";

    /** 需要将里面的单个电话处理成单个电话的UA */
    public static String NeedSendSingleTel = "";

    /** 需要将里面的单个电子邮件处理成单个电子邮件的UA */
    public static String NeedSendSingleEmail = "";

    /** 不需要将里面的URL处理成单个URL的UA */
    public static String NotSendSingleUrl = "";

    /** 需要将电话丢入到VOICE类型的UA */
    public static String NeedSendTelVoice = "";

    /** 不支持FAX类型的电话的UA,但是支持VOICE,CELL类型,FAX/ */
    public static String UnSupportTelFaxUAList = "";

    /** 仅仅支持第一个电话是WORK、第二个电话是FAX */
    public static String OnlySupportTelFaxWorkUAList = "";

    /** 不支持服务器时间格式，使用默认时间格式 */
    public static String UnSupportServerDateFormatUAList = "";

    /** AB的锁表的超时时间,在这个超时时间内如果可以锁表成功就表示没有其他的会话正在使用表 */
    public static String DSS_Timeout_Of_AB_Lock = "60";

    /** SYNC主备切换会话保持时间 */
    public static String SYNC_SESSION_TIME_OUT = "";

    /** 密码加密标识，0表示不加密，1表示加密 */
    public static int IS_ENCRYPT_PWD = 0;

    /** 默认日历空间大小 */
    public static int CALENDARQUOTA = 5000;

    /** 默认联系人空间大小 */
    public static int CARDQUOTA = 5000;

    /** 清除注销用户的时间，单位天，默认3天 */
    public static String DAY_DEL_LOGOUT_USER = "3";

    /** 当前系统版本号 */
    public static String SYS_VERSION = "PIMCV100R001D400";

    /** 同步服务标识 */
    public static String SYS_SYNC_SERVICE_ID = "";

    /** 认证方式 1为添加号码时使用验证码方式，2为HTTP BASIC方式同步服务器，3为MRCPV认证方式 */
    public static int SYS_USER_AUTH_MODE = 3;

    /** 1为启动PIMDB客户端认证和密码校验，0为关闭 */
    public static int SYS_PIMDB_AUTH_SWITCH = 0;

    /** 用户认证方式 1为认证手机号码，2认证同步密码，4为不认证 */
    public static int SYS_USER_AUTH_TYPE = 4;

    /** 计费模式，0为同步关系按次计费，1为同步数据量按流量计费 */
    public static int SYS_MAKE_BILL_MODE = 0;

    /** 二级网管开关 */
    public static int SYS_NMAGENT_COM_SWITCH = 0;

    /** WAP同步帮助页面 */
    public static String WAP_SYNCHELP_URL = "";

    /** 平台帮助页面 */
    public static String WAP_HELPPLATFORM_URL = "";

    /** ISOCODE */
    public static String CHARSET_ISO_8859_1 = "ISO-8859-1";

    /** UTF-8 */
    public static String CHARSET_UTF_8 = "UTF-8";

    /** SYNCSMS分隔符 */
    public static String SYNCSMS_SPLIT = "||";

    /** 心跳间隔 */
    public static int HeartbeatInterval = 60;

    /** 最大丢失心跳次数 */
    public static int MaxLostHeartbeat = 3;

    /** 等待回应超时时长 */
    public static int WaitForRspTimeOutValue = 10 * 1000;

    /** DSS白名单路径 */
    public static String DSS_WHITELIST_PATH = "";

    /** DSS插件包路径 */
    public static String DSS_PLUGIN_PATH = "";

    /** 超级验证码错误码 */
    public static String SUPER_VALIDATE_CODE = "0";

    /** 一级网管必须支持的状态码 */
    public static String SYS_MUST_SUPPORT_STATUSCODES = "200#201#212#213#401#403#407#412#500#503#508#510#511#512#513";

    /** 同步对外接口部署方式1为中心化部署 */
    public static int SYS_DEPLOY_MODE = 1;

    /** web端管理平台界面URL */
    public static String CENTER_PIM_WEB_URL = "http://127.0.0.1/portal";

    /** ChinaMobile mobile code pattern for java */
    public static String CMCC_MOBILE_JAVA_PATTERN = "^(((86)|(\\+86)|(0086)|(\\(86\\)))(|\\s)){0,1}((13[4-9]\\d{8})|((15\\d{9})))$";

    /** ChinaMobile mobile code pattern for js */
    public static String CMCC_MOBILE_JS_PATTERN = "/^(((86)|(\\+86)|(0086)|(\\(86\\)))(|\\s)){0,1}((13[4-9]\\d{8})|((15\\d{9})))$/";

    /** 会话ID */
    public static String ConvID = "9990";

    /** 默认冲突策略 */
    public static int DEF_CONFLICT_STRATEGY = 0;

    /** 默认数据保护策略 */
    public static int DEF_DATA_PROTECT_STRATEGY = 3;

    /** 默认密码校验方式 */
    public static int DEF_PWD_USE_MODE = 0;

    /** 默认服务标识 */
    public static String DEF_SERVICE_ID = "01";

    /** 归属域名 */
    public static String HomeDomain = "0000";

    /** ENUM服务是否启用 */
    public static int IS_EnableEnumDNS = 0;

    /** 消息接收方 标识 */
    public static String MsgReceiver = "0000";

    /** 消息发送方标识 */
    public static String MsgSender = "9906";

    /**
     * Kept as the String "0100", like SvcContVer, so the leading zero survives; the same digits
     * written as an int literal would be octal and equal 64.
     */
    public static String BIPVer = "0100";

    /** 加入本机构 */
    public static String HSNDUNS = "1000";

    /** 逻辑上电时间， 月份 */
    public static int LOGIC_MON = 1;

    /** 逻辑上电时间天 */
    public static String LOGIC_DAY = "02:00";

    /** OTA配置文件路径 */
    public static String OTA_MOBILE_CONFIG_PATH = "/export/home/zh/d421web/service/web/ota/";

    /** 服务区号 */
    public static String OrigDomain = "9906";

    /** PIM与BOSS对接计费开关 */
    public static int PIM_BOSS_COM_SWITCH = 0;

    /** 用户每次生日短信提醒的提前，默认值为12小时 */
    public static String user_birthday_warning = "12";

    /** PIM与BOSS对接的连接开关 1代表中心化 */
    public static int PIM_BOSS_CONNECT_SWITCH_CENTER = 0;

    /** BOSS发送到PIMC的命令前缀 */
    public static String PIM_TO_BOSS_RECEIVE_PREFIX = "";

    /** PIMC发送到BOSS的命令前缀 */
    public static String PIM_TO_BOSS_SEND_PREFIX = "$xmldata=";

    /** 伪下行短信重发次数 */
    public static int REPEAT_SEND_TIMES = 3;

    /** 重发间隔时间 */
    public static int RESEND_INTERVAL_TIME = 10;

    /** 用户生日提醒短信计费类型 */
    public static String SMS_BIRTHDAY_WARN_CHARGE = "0";

    /** 用户修改同步号码短信计费类型 */
    public static String SMS_CHANGE_MSISDN_CHARGE = "1";

    /** 伪下行短信扣费的计费码 */
    public static int SMS_FEE_CODE = 10;

    /** 发送到短信中心的短信发送源标头前缀 */
    public static String SMS_MSG_SRC = "";

    /** OTA配置升级短信计费类型 */
    public static String SMS_OTA_CHARGE = "0";

    /** OTA配置升级短信计费 */
    public static int SMS_OTA_CODE = 10;

    /** BOSS域名 */
    public static String BOSS_URL = "http://203.0.113.91:5555/invoke/OrigSN/syncReceive";

    /** 来源ID */
    public static String SMS_SRC_ID = "1140";

    /** 系统挂机用户激活计费类型 */
    public static String SMS_SYSTEM_DOWN_CHARGE = "0";

    /** 向短信中心发短信的处理线程池个工作线程数 */
    public static int SMS_PROCESS_THREAD_COUNT = 150;

    /** 伪下行短信发送的服务ID */
    public static String SMS_SERVICE_ID = "free";

    /** 0为采用明文MSG_SOURCE扣费，1为不扣费采用MSG_SOURCEXM扣费 */
    public static int SMS_TRANSMIT_FEE_CODE = 0;

    /** 用户注销资费购买类型 */
    public static String SMS_UP_RETURN_CHARGE = "0";

    /** 短信服务费用MO短信计费类型 */
    public static String SMS_USER_INFO_NOTIFY_CHARGE = "1";

    /** 服务内容版本号 */
    public static String SvcContVer = "0100";

    /** 测试标志 */
    public static String TestFlag = "0";

    /** 用户生日提醒间隔 */
    public static int user_birthday_interval = 1;

    /** NONSUPPORT_TERMINAL */
    public static String NONSUPPORT_TERMINAL = "";

    /** OTA短信命令关键字分隔符 */
    public static String SMS_OTA_ORDER = "#";

    /** 客户端删除锚点 */
    public static String SYNC_DEL_ANCHOR_CLIENT = "00000000";

    /** recover type */
    public static String RECOVER_TYPE = "1";

    /** 用户注册超时时间 */
    public static int USER_REGISTER_TIMEOUT = 24;

    /**
     * DSS同步VTODO数据时比较的字段lable
     */
    public static String DSS_VTODO_COMPARE_LABEL = "EXDATE,PRIORITY,STATUS,CATEGORIES,AALARM,DUE,CLASS,DTEND,LOCATION,RRULE,SUMMARY,DTSTART,DALARM";

    /**
     * DSS同步VEVENT数据时比较的Label
     */
    public static String DSS_VEVENT_COMPARE_LABEL = "EXDATE,PRIORITY,STATUS,CATEGORIES,AALARM,DUE,CLASS,DTEND,LOCATION,RRULE,SUMMARY,DTSTART,DALARM";

    /** 网管健康检测IP地址 */
    public static String NMGR_IP = "";

    /** 号码段表个数 */
    public static String PARTITIONTABLENUM = "";

    /** 国家前缀 */
    public static String CountryPrefix = "";

    /** 宝石同步地址 */
    public static String CABServer_URL = "";

    /**
     * Starts as an empty string, not null, like CABServer_URL above, so a null check alone will
     * not show that no address has been assigned.
     */
    public static String CABServer_ContactList_URL = "";

    /** 一个用户同步组的最大个数 */
    public static int MaxSyncGroupNum = 100;

    /** 是否开启压缩包 */
    public static boolean IS_GZIP_FLAG = true;

    /** 宝石阶段最大请求数 */
    public static int CAB_Max_Objects_Per_Reqeust = 100;

    /** DSS校验IP标志 */
    public static int DSS_IP_CHECK_FLAG = 0;
}
