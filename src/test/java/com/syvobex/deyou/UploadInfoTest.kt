/*
 * Fills an UploadInfo with fixed values and checks each stage genInfo builds: the encoded query
 * string, its signature, the encrypted info and the report address.
 */
package com.syvobex.deyou

import android.util.Base64
import com.syvobex.deyou.util.UploadInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class UploadInfoTest {

    @Test
    fun genInfoSignsEncryptsAndBuildsTheReportUrl() {
        val info = UploadInfo().apply {
            // The space here and the characters in ua test URL encoding: "im ei" becomes im+ei and
            // "U/1 (x)" becomes U%2F1+%28x%29.
            imei = "im ei"
            oaid = "oa"
            convTime = 5
            clientIp = " "
            ua = "U/1 (x)"
            appId = 329
            customerId = 7
            convType = "APP_PAY"
            signKey = "sk"
            encryptKey = "ek"
        }.genInfo()

        // A blank client_ip and a zero ad_id are left out.
        assertEquals("imei=im+ei&oaid=oa&conv_time=5&ua=U%2F1+%28x%29", info.queryString)
        assertEquals("77ada60212a79820414b703960759180", info.signature)
        assertFalse(info.finalInfo.contains("\n"))
        // Undoes the encryption: Base64-decode, then XOR each byte with encryptKey "ek", cycling
        // through its two characters.
        val decrypted = Base64.decode(info.finalInfo, Base64.DEFAULT).mapIndexed { i, b -> (b.toInt() xor "ek"[i % 2].code).toChar() }
        // The decrypted text is the query string with the signature appended as its last
        // parameter, sign.
        assertEquals(info.queryString + "&sign=" + info.signature, decrypted.joinToString(""))
        assertEquals("http://trail.e.mi.com/global/test?appId=329&info=" + URLEncoder.encode(info.finalInfo, "UTF-8") +
            "&conv_type=APP_PAY&customer_id=7", info.finalUrl)
    }
}
