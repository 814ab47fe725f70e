/*
 * Gathers the SDK's fixed settings in one place: version, build and product codes, the service
 * endpoints for login, payment, content, pay types and ad boot, and boolean and numeric switches.
 * All are static final primitives or Strings, so the compiler inlines them into each class that
 * reads them, and a change takes effect only after those classes are rebuilt.
 */
package com.nornezo.tvplayersdk.config;

/**
 * 配置
 *
 */
public final class AppConfig{
	
	/**
	 * 产品版本 
	 */
	public static final String VERSION = "1.2.0";
	
	/**
	 * 产品构建号 
	 */
	public static final String BUILD_CODE = "030297032";
	
	/**
	 * 产品代码 
	 */
	public static final String PRODUCT_CODE = "240";
	
	/**
	 * 用户登入接口 
	 */
	public static final String USER_MANAGER_URL = "http://portal.example/um";
	/**
	 * 支付接口 
	 */
	public static final String PAY_URL = "http://portal.example/pay";
	
	/**
	 * 内容服务地址服务地址接口
	 */
	public static final String PORTAL_URL = "http://portal.example/p";
	
	/**
	 * 支付类型接口 
	 */
	public static final String PAY_TYPE_URL = "http://portal.example/pay-interface/pay/pay_type_cs.jsp";
	
	/**
	 * 是否开启测试模式
	 */
	public static final boolean DEBUG_MODE = false;
	
	// 广告
	public static final String AD_BOOT_URL = "http://ad.example/boot.shtml";	// 拉取广告的主接口地址
	public static final boolean ENABLE_AD = true;
	public static final boolean ENABLE_LOG = true;
	
	public static final boolean ENABLE_CACHE = true;
	public static final int MAX_RETRY_COUNT = 5;
	
}
