package vn.talnora.efsdk.network.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import vn.talnora.efsdk.mvc.model.request.VerifyReceiptRequest
import vn.talnora.efsdk.mvc.model.response.VerifyReceiptResponse

interface IAPService {
    /**
     * Sent without a session: the request's token, an HMAC of the purchase time, signs it.
     */
    @POST("iap/verify-receipt")
    @Headers("Content-Type:application/json")
    fun verifyReceipt(@Body body: VerifyReceiptRequest): Call<VerifyReceiptResponse>
}
