/*
 * Caches the latest Payment and PaymentStatus in static fields. PaymentStatus is read straight
 * from JSON by Gson. parsePayment builds a Payment by hand from the top-level keys, plus an
 * "items" value read through optString and parsed again as a JSON array.
 */
package app.wallet.cache;

import com.google.gson.Gson;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.Payment;
import kh.com.sabay.wallet.models.PaymentItem;
import kh.com.sabay.wallet.models.PaymentStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCache
{

    public static Payment payment;
    public static PaymentStatus paymentStatus;



    public static Payment getPayment() {
        return payment;
    }

    public static PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }


    public static void parsePaymentStatus(String json)
    {
        paymentStatus = new Gson().fromJson(json,PaymentStatus.class);
    }


    public static void parsePayment(JSONObject json)
    {

        payment= new Payment();


        // A missing status or merchant_id becomes -6 or -5 rather than 0.
        payment.setStatus(json.optInt("status",-6));
        payment.setTrx_id(json.optString("trx_id",""));
        payment.setMerchant_id(json.optInt("merchant_id",-5));
        payment.setMerchant_name(json.optString("merchant_name",""));
        payment.setAmount(Float.valueOf(json.optString("amount","0")));



        String items=json.optString("items");


        // A missing items key gives an empty string, so setItems is never called for this payment.
        if(items.length()>0)
        {
            ArrayList<PaymentItem> paymentItems = new ArrayList<>();

            // If the items text is not a valid array, the stack trace is printed, and the items
            // parsed before the failure, possibly none, are still set.
            try
            {
                JSONArray iArray = new JSONArray(items);
                for (int i = 0; i < iArray.length(); i++)
                {
                    JSONObject data = iArray.optJSONObject(i);

                    String name = data.optString("name");
                    String unit = data.optString("unit");
                    int qty = data.optInt("qty");
                    int price = data.optInt("price");

                    paymentItems.add(new PaymentItem(name, unit, qty, price));


                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            payment.setItems(paymentItems);
        }


    }







}
