/*
 * Runs one end-to-end sample of UploadInfo. It fills every input field with fixed values, calls
 * genInfo, logs finalInfo, and prints whether finalInfo and finalUrl exactly match precomputed
 * strings.
 */
package com.syvobex.deyou.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class XiaoMiInfo {
    /**
     * Takes no arguments, so it is not a Java entry point and must be called explicitly.
     */
    public static void main() {
        UploadInfo uploadInfo = new UploadInfo();
        // 手机串号
        uploadInfo.setImei("91b9185dba1772851dd02b276a6c969e");
        // 安卓oaid
        uploadInfo.setOaid("5fb96f268628810c");
        // 客户端UA
        uploadInfo.setUa("Dalvik/2.1.0 (Linux; U; Android 11; M2012K11AC Build/RKQ1.200826.002)");
        //客户端ip
        uploadInfo.setClientIp("127.0.0.1");
        //点击时间
        uploadInfo.setConvTime(1504687208890L);
        // 转化类型
        uploadInfo.setConvType("APP_PAY_NEW");
        // appId
        uploadInfo.setAppId(329L);
        //customerId
        uploadInfo.setCustomerId(155401);
        // signKey
        uploadInfo.setSignKey("YOUR_SIGN_KEY");
        // encryptKey
        uploadInfo.setEncryptKey("YOUR_ENCRYPT_KEY");
        // genInfo's checked exception is only printed, so the lines below still run on whatever
        // fields were set.
        try {
            uploadInfo.genInfo();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.e("getFinalInfo", uploadInfo.getFinalInfo());
        // Prints true only on an exact match; changing any field value, a key, the field order or
        // the encoding changes the result.
        System.out.println("CBstPGp/XxVjf3JzLDgSeVZBem1idwoTanwodH9sEn4CT35sMmABFjMqd3MuOEp+B0R+bWF0Vk9rfilgKzUdPj4CITgye19Canp8fn9oQ3BZT3hzNCoHEjQ6FS84Z0J6Vlh4e2doX1EvL3cCKTYFIQpTehNlaF9ZamVvdHAWGiYUDm1mFW07UmkMYQcmPgEnCBJjZGZjXTVxA3h2eWg4eVA3C34VMwcbPmt4ABoRInlPRHhlb3RYWWp+eGN6Y1U7CBEmaDNyXkY+fX4nLWMQLARDfGdgcVtBYi17cnlvFS4FFXAz".equals(uploadInfo.getFinalInfo()));
        // In the expected URL, '/' and '+' from the Base64 info appear as %2F and %2B.
        System.out.println("http://trail.e.mi.com/global/test?appId=329&info=CBstPGp%2FXxVjf3JzLDgSeVZBem1idwoTanwodH9sEn4CT35sMmABFjMqd3MuOEp%2BB0R%2BbWF0Vk9rfilgKzUdPj4CITgye19Canp8fn9oQ3BZT3hzNCoHEjQ6FS84Z0J6Vlh4e2doX1EvL3cCKTYFIQpTehNlaF9ZamVvdHAWGiYUDm1mFW07UmkMYQcmPgEnCBJjZGZjXTVxA3h2eWg4eVA3C34VMwcbPmt4ABoRInlPRHhlb3RYWWp%2BeGN6Y1U7CBEmaDNyXkY%2BfX4nLWMQLARDfGdgcVtBYi17cnlvFS4FFXAz&conv_type=APP_PAY_NEW&customer_id=155401".equals(uploadInfo.getFinalUrl()));
    }
}
