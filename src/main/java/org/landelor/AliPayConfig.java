/*
 * Holds the Alipay app ID, partner ID and merchant private keys as mutable static strings, which
 * stay empty until initKeys sets them.
 */
package org.landelor;

/**
 * alipay配置类,记录商家私钥、APPID等信息
 */
public class AliPayConfig {

    /**
     * 支付宝分配给开发者的应用的id
     */
    public static String APPID = "";

    /**
     * 合作者身份ID
     */
    public static String PID = "";

    /**
     * 商家的RSA2私钥
     */
    public static String RSA2_PRIVATE = "";

    /**
     * 商家的RSA私钥
     */
    public static String RSA_PRIVATE = "";

    /**
     * Sets only the RSA2 key; RSA_PRIVATE keeps its current value.
     */
    public static void initKeys(String appId, String partnerId, String key){
        APPID = appId;
        PID = partnerId;
        RSA2_PRIVATE = key;
    }

}
