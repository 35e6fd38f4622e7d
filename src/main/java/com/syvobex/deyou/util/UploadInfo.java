/*
 * Builds a signed, scrambled conversion-report URL from device and click fields. Callers fill the
 * input fields through setters and then call genInfo. genInfo joins the set fields into a query
 * string and signs it with MD5 over signKey plus the re-encoded query. It then XORs the signed
 * text with encryptKey, Base64-encodes the result, and adds appId, the encoded info, convType and
 * customerId to the fixed host and path. Each genInfo call overwrites queryString, property,
 * signature, baseData, finalInfo and finalUrl, which are then read through getters; genInfo
 * ignores any values given to their setters.
 */
package com.syvobex.deyou.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UploadInfo {

    /**
     * Fixed prefix of finalUrl; genInfo appends the four request parameters after PATH.
     */
    private static final String HOST = "http://trail.e.mi.com";
    private static final String PATH = "/global/test";

    /**
     * 手机串号
     */
    private String imei;

    /**
     * 安卓oaid
     */
    private String oaid;

    /**
     * 点击时间
     */
    private long convTime;

    /**
     * 客户端ip
     */
    private String clientIp;

    /**
     * 客户端UA
     */
    private String ua;

    /**
     * 投放计划id
     */
    private long adId;

    /**
     * appId
     */
    private long appId;

    /**
     * customerId
     */
    private int customerId;

    /**
     * 转化类型
     */
    private String convType;

    /**
     * signKey
     */
    private String signKey;

    /**
     * encryptKey
     */
    private String encryptKey;

    /**
     * baseData = queryString + "&sign=" + signature
     */
    private String baseData;

    /**
     * signature = MD5(property)
     */
    private String signature;

    /**
     * property = signKey + "&" + URLEncode(queryString)
     */
    private String property;

    /**
     * 参数以 "&" 连接
     */
    private String queryString;

    /**
     * 最终info = encrypt(baseData, encryptKey)
     */
    private String finalInfo;

    /**
     * requestUrl = Host + Path + "?appId=" + appId + "&info=" + info + "&conv_type=" + conv_type + "&customer_id=" + customerId
     */
    private String finalUrl;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public long getConvTime() {
        return convTime;
    }

    public void setConvTime(long convTime) {
        this.convTime = convTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getConvType() {
        return convType;
    }

    public void setConvType(String convType) {
        this.convType = convType;
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public String getFinalInfo() {
        return finalInfo;
    }

    public void setFinalInfo(String finalInfo) {
        this.finalInfo = finalInfo;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getBaseData() {
        return baseData;
    }

    public void setBaseData(String baseData) {
        this.baseData = baseData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Fields are added in a fixed order (imei, oaid, conv_time, client_ip, ua, ad_id), and the
     * signature depends on that order. Blank strings and non-positive numbers are skipped, so with
     * only imei "a" and adId 5 set, queryString is "imei=a&ad_id=5". An empty list gives an empty
     * queryString.
     */
    public UploadInfo genInfo() throws UnsupportedEncodingException {
        List<String> collectArray = new ArrayList<>();
        if (StringUtils.isNotBlank(imei)) {
            collectArray.add("imei=" + URLEncoder.encode(imei, "UTF-8"));
        }
        if (StringUtils.isNotBlank(oaid)) {
            collectArray.add("oaid=" + URLEncoder.encode(oaid, "UTF-8"));
        }
        if (convTime > 0) {
            collectArray.add("conv_time=" + URLEncoder.encode(String.valueOf(convTime), "UTF-8"));
        }
        if (StringUtils.isNotBlank(clientIp)) {
            collectArray.add("client_ip=" + URLEncoder.encode(clientIp, "UTF-8"));
        }
        if (StringUtils.isNotBlank(ua)) {
            collectArray.add("ua=" + URLEncoder.encode(ua, "UTF-8"));
        }
        if (adId > 0) {
            collectArray.add("ad_id=" + URLEncoder.encode(String.valueOf(adId), "UTF-8"));
        }
        // An exception in this block leaves the later fields with their earlier values, and
        // execution still goes on to build baseData.
        try {
            queryString = String.join("&", collectArray);
            // The already-encoded query is URL-encoded again for signing, so "imei=a&ad_id=5" is
            // signed as signKey + "&imei%3Da%26ad_id%3D5". A null signKey is concatenated as the
            // text "null".
            property = signKey + "&" + URLEncoder.encode(queryString, "UTF-8");
            signature = getMd5Digest(property);
        } catch (Exception e) {
            // do nothing
        }
        // The sign parameter is appended to the query as sent, not to the doubly encoded text, and
        // this whole string is what gets encrypted.
        baseData = queryString + "&sign=" + signature;
        // If encryptKey is empty or null, encrypt returns null, and encoding finalInfo below then
        // throws NullPointerException. A null convType fails the same way.
        finalInfo = encrypt(baseData, encryptKey);
        // info is Base64 text, so its '+', '/' and '=' characters are percent-encoded here.
        finalUrl = HOST + PATH
                + "?appId=" + URLEncoder.encode(String.valueOf(appId), "UTF-8")
                + "&info=" + URLEncoder.encode(finalInfo, "UTF-8")
                + "&conv_type=" + URLEncoder.encode(convType, "UTF-8")
                + "&customer_id=" + URLEncoder.encode(String.valueOf(customerId), "UTF-8");
        return this;
    }

    /**
     * XORs each char of data with the key char at the same index modulo the key length and keeps
     * only the low 8 bits. For example, 'A' (0x41) with key 'B' (0x42) gives 0x03. The bytes are
     * Base64-encoded without line breaks, so one byte is produced per char. Empty input returns
     * null, and so does any exception, including a null argument.
     */
    public static String encrypt(String data, String secret) {
        String result = null;
        try {
            if (!data.isEmpty() && !secret.isEmpty()) {
                char[] chars = data.toCharArray();
                char[] secrets = secret.toCharArray();
                byte[] dd = new byte[chars.length];
                for (int i = 0; i < chars.length; i++) {
                    // The key index wraps around: with a 3-char key, data index 4 uses key index
                    // 1.
                    int c1 = (chars[i] ^ secrets[i % secrets.length]) & 0xff;
                    dd[i] = (byte) c1;
                }
                result = new String(Base64.encode(dd, Base64.NO_WRAP));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Hashes the UTF-8 bytes and formats the digest as 32 lowercase hex digits. The zero padding
     * in %032x restores leading zero nibbles that BigInteger drops. Any exception, such as a null
     * input, gives an empty string.
     */
    public static String getMd5Digest(String input) {
        String md5 = "";
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes("UTF-8"));
            md5 = String.format("%1$032x", new BigInteger(1, messageDigest.digest()));
        } catch (Exception e) {
        }
        return md5;
    }
}
