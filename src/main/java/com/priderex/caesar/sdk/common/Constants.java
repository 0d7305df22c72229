/*
 * Holds the shared string keys, numeric request and message codes, status values and user-facing
 * notice texts, plus one shared map. Every field of an interface is implicitly public, static and
 * final, so an implementing class reaches them by simple name, along with whatever ErrorCode
 * declares. Apart from timeMap, each field is a constant expression, and Java copies such values
 * into the classes that read them. A changed value therefore takes effect only in classes that are
 * recompiled.
 */
package com.priderex.caesar.sdk.common;

import com.priderex.caesar.sdk.impl.EditInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementing this interface also makes every constant of ErrorCode visible by simple name.
 */
public interface Constants extends ErrorCode
{

	/**
	 * This is the only non-constant member. The reference cannot be reassigned, but the map's
	 * contents can change, and one instance is shared by every class that uses this interface.
	 * HashMap itself does no locking.
	 */
	static final Map<String, EditInfo> timeMap = new HashMap<String, EditInfo>();

	/**
	 * The values here are the literal keys as they are sent or stored. Renaming a Java constant
	 * leaves behaviour unchanged, but editing its string changes the key itself.
	 */
	public static final String	USERID						= "userId";																// 用户ID
	public static final String	PARTNER_CODE				= "partnerCode";														// 渠道code
	/**
	 * DEVICEID and DEVICE_ID both hold deviceId, so either one names the same key; changing only
	 * one of them would split it into two keys.
	 */
	public static final String	DEVICEID					= "deviceId";
	public static final String	SHAREDPREFS					= "isDeleteSp";															// 是否为SP删除
	public static final String	UUID						= "uuid";
	public static final String	ACCELERATOR					= "isAccelerator";														// 是否开启加速器工具
	public static final String	HOSTCHEAT					= "hostCheat";															// hosts作弊
	public static final String	LOCATIONCHEAT				= "locationCheat";														// 位置作弊
	public static final String	HIJACK						= "isHijack";															// 是否被劫持
	public static final String	DEVICE_ID					= "deviceId";
	public static final String	KEY_UNKNOW_ERROR			= "unknow error";														// key unknown error
	public static final String	PROXY						= "isProxy";															// 设备是否使用代理
	public static final String	SOHOOK						= "soHook";																// so钩子
	public static final String	DEXHOOK						= "dexHook";															// dex钩子
	public static final String	POLICY_ATTACK				= "attack_policy";														// 是否开启Attack_policy请求策略
	public static final String	POLICY_ENVI					= "environment_policy";													// 是否开启attack_environment请求策略
	public static final String	POLICY_PROXY				= "proxy_policy";														// 是否开启proxy_policy策略
	public static final String	TYPE						= "type";																// 返回的类型
	/**
	 * TYPE_ENVI through TYPE_SHAREDPREFS run from 0 to 10 with no gaps or repeats, so a new
	 * request type needs a value not already used here.
	 */
	public static final int		TYPE_ENVI					= 0;																	// 环境请求类型
	public static final int		TYPE_MONITOR				= 1;																	// openActivity请求类型
	public static final int		TYPE_HIJACK					= 2;																	// 劫持请求类型
	public static final int		TYPE_HOOKDEBUG				= 3;																	// 钩子检测请求类型
	public static final int		TYPE_REPACKAGE				= 4;																	// 重打包请求类型
	public static final int		TYPE_SCREEENSHOT			= 5;																	// 截图请求类型
	public static final int		TYPE_ACCELERATORTOOLS		= 6;																	// 加速器工具请求类型
	public static final int		TYPE_PROXY					= 7;																	// 代理请求类型
	public static final int		TYPE_HOSTS					= 8;																	// hosts权限控制
	public static final int		TYPE_LOCATION				= 9;																	// 地址权限控制
	public static final int		TYPE_SHAREDPREFS			= 10;																	// 清除sharedpref内容
	public static final String	BUNDLEKEY					= "responseStr";														// Messenger服务端传的路径key
	public static final String	KEY_CODE					= "code";																// 返回的key状态
	public static final String	KEY_MESSAGE					= "message";
	public static final String	KEY_LEVEL					= "level";																// level
	public static final String	KEY_ERROR_MESSAGE			= "errorMessage";														// error
	public static final String	REP_SCORE					= "repScore";															// 重打包
	public static final String	OUT_DEVICE_ID				= "outDeviceId";														// 应用的deviceId
	public static final String	NEW_INFO					= "new_info";															// 判断是否是新信息
	public static final String	ATTACKMONITOR				= "attackMonitor";														// attackMonitor回调的数据
	public static final String	APP_LIST					= "appList";															// appList
	public static final String	ENVIROMMENTINFO				= "environmentalInfo";													// enviromentInfo回调数据
	public static final String	NETWORKINFO					= "networkInfo";														// networkInfo回调数据
	public static final String	SYSTEMINFO					= "systemInfo";															// systemInfo回调数据
	public static final String	CURRENTAPPINFO				= "currentAppInfo";														// currentPackage回调数据
	/**
	 * This has the same text as KEY_SENSOR_STATUS, so both read and write one status key.
	 */
	public static final String	STATU						= "status";																// 状态
	public static final String	DEBUG						= "isDebug";															// isdebug
	public static final String	SCREENSHOT					= "screenShot";															// screenShot回调数据
	public static final String	REPACKAGE					= "rePackage";															// rePackage回调数据
	public static final String	APPSTATE					= "appState";															// appState回调数据
	public static final String	CLOUD_PHONE_PACKAGE			= "cloud_phone_package";												// 云手机包名
	/**
	 * Status codes are Strings, not ints, so compare them with equals, for example
	 * "1".equals(status) for success.
	 */
	public static final String	ERROR_STATUS				= "0";																	// 返回的错误状态码
	public static final String	SUCCESS_STATUS				= "1";																	// 返回的正确状态码
	public static final String	TIMESTR						= "timeStr";															// 服务端时间戳
	public static final String	IS_THREATEN					= "isThreatPerception";													// 是否有安全威胁
	public static final String	CHECK						= "check";																// 标志位
	/**
	 * With a constant false, any if (DEBUG_FLAG) block is dead code. Turning debug on means
	 * editing this value and recompiling the classes that test it.
	 */
	public static final boolean	DEBUG_FLAG					= false;																// true: 打开debug模式; false: 关闭Debug模式; 默认为关闭Debug模式
	public static final String	KEY_DATA					= "data";																// key data
	/**
	 * KEY_SENSOR_MSG and KEY_OMKP_ERROR_MESSAGE share the text msg, so they address the same key
	 * in any one response.
	 */
	public static final String	KEY_SENSOR_MSG				= "msg";																// 返回的数据中的msg
	public static final String	KEY_OMKP_ERROR_MESSAGE		= "msg";																// error message
	public static final String	KEY_SENSOR_SCORE			= "Score";																// 返回的数据中的score值
	public static final String	KEY_SENSOR_STATUS			= "status";																// 返回的数据中的status值
	public static final String	APPLICATION_ID				= "applicationId";														// applicationId
	public static final String	KEY_FLAG					= "flag";																// 返回的值
	public static final String	REQUEST_GET					= "get";																// getMethod请求方式
	public static final String	REQUEST_POST				= "post";																// postMethod请求方式
	/**
	 * This count is separate from RETRY: 5 here against 2 there. The unit it is counted in is set
	 * by the code that reads it.
	 */
	public static final int		NETWORKRETRYTIME			= 5;																	// 网络重试时间
	public static final String	SECRET_KEY					= "securityKey";														// 密钥 key
	public static final String	SIGNATURE					= "signature";															// signature key
	public static final String	TIMESTAMP					= "timestamp";															// timestamp key
	public static final String	SESSION_ID					= "sessionId";															// sessionId
	public static final String	ANDROID						= "Android";															// android String
	public static final int		SESSIONID_MAX				= 128;																	// sessionId的最大长度
	/**
	 * 10 * 1000 folds to 10000, so this is still a constant expression and is copied into the
	 * classes that use it like the rest.
	 */
	public static final int		TIMEOUTINTERVAL				= 10 * 1000;															// 请求超时的时间间隔
	public static final int		RETRY						= 2;																	// 重试次数
	/**
	 * Together with the two make-finished codes below, the numeric request and message codes are
	 * 0, 1, 2, 10, 20, 101 and 1000, each used once.
	 */
	public static final int		DOWNLOAD_SUCCESS			= 20;																	// downloadSuccess的请求码
	public static final int		MSG_RUNSTATE				= 101;																	// runstate的请求码
	public static final int		CONN_WHAT					= 10;																	// conn的请求码
	public static final int		MESSAGE_BATTERY_CHANGE		= 0;																	// 电池变更请求码
	public static final int		SENSOR_WHAT					= 1000;																	// sensor的请求码
	/**
	 * Each Chinese notice text has an English twin with the _EN suffix below, so rewording one
	 * means rewording its pair.
	 */
	public static final String	MESSAGE_PROXY				= "网络存在异常，请谨慎使用！";																// 网络存在代理通知
	public static final String	MESSAGE_HIJACK				= "疑似非本应用页面，请谨慎使用！";																// 应用被劫持通知
	public static final String	MESSAGE_REPACKAGE			= "疑似非正版应用，建议从正规渠道下载！";																// 应用被重打包通知
	public static final String	MESSAGE_OTHER				= "应用疑似受到攻击，建议退出！";																// 应用遭遇其他攻击通知
	// 英文通知
	public static final String	MESSAGE_PROXY_EN			= "The network is abnormal. Please use it with caution.";								// 网络存在代理通知
	public static final String	MESSAGE_HIJACK_EN			= "Suspected is not this application page, please use carefully.";						// 应用被劫持通知
	public static final String	MESSAGE_REPACKAGE_EN		= "Suspected non-genuine application, it is recommended to download from regular channels.";// 应用被重打包通知
	public static final String	MESSAGE_OTHER_EN			= "Applications suspected of being under attack are advised to quit.";					// 应用遭遇其他攻击通知
	/**
	 * The suffix is appended to a base name, so a name x becomes x_info.
	 */
	public static final String	EDIT_SUFFIX					= "_info";																			// hosts,location的edit名后缀
	/**
	 * These are three distinct action strings: notify only, notify and quit, and quit without
	 * notice.
	 */
	public static final String	ACTION_NOTICE				= "popupNotice";																		// 行为通知
	public static final String	ACTION_NOTICE_QUIT			= "NoticeAndQuit";																		// 行为通知并退出
	public static final String	ACTION_QUIT					= "notNoticeAndQuit";																	// 行为不通知直接退出
	public static final String	KEY_DOUBLE					= "multi_open";																		// 双开软件
	public static final String	KEY_VERIFY_CODE				= "verify_code";																		// 防假序列码
	public static final String	KEY_INTENT_MAKE				= "obtain_key";																		// IntentService获取的序列
	public static final String	KEY_PWD						= "pwd";																				// 序列字段
	public static final String	KEY_MODEL_TYPE				= "model_type";																		// 序列字段
	public static final String	IGNORE_MAKE					= "ignore_make";																		// 忽略的序列字段
	public static final int		MESSAGE_MAKE_FINISHED		= 1;																					// 不耗流量序列请求码
	public static final int		MESSAGE_FAST_MAKE_FINISHED	= 2;																					// 耗流量序列请求码
	public static final String	SDK_TYPE					= "sdk_type";																			// 不同sdk类型的识别字段
	public static final String	EVENT_TYPE					= "event_type";																		// 事件类型
}
