// Stand-in for Google Pay's PaymentDataRequest: the stand-in's sheet does not read the request.
package com.google.android.gms.wallet;

public class PaymentDataRequest {

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest();
    }
}
