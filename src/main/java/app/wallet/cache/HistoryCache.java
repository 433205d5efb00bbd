/*
 * Turns one page of history JSON into History objects kept in a static list, along with the page
 * number from the "paging" object. parseHistories replaces the list on each call, so the list
 * holds only the latest page, read through getHistories and getPage. Every entry carries the
 * page's is_next_page flag.
 */
package app.wallet.cache;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.History;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryCache
{

    /**
     * Page number from the last parsed "paging" object; optInt gives 0 when the key is absent.
     */
    public static int page;
    public static ArrayList<History> histories;


    /**
     * Empties the current list in place; with no list yet it does nothing.
     */
    public static void clearHistories()
    {

        if(histories != null)
            histories.clear();
    }


    /**
     * Expects both "paging" and "trans_result"; optJSONObject and optJSONArray return null for a
     * missing key, and the next call on that value then throws a NullPointerException.
     */
    public static void parseHistories(JSONObject json,String type)
    {


        histories= new ArrayList<>();


        boolean is_next_page;
        JSONObject paging = json.optJSONObject("paging");
        is_next_page = paging.optBoolean("is_next_page");
        page = paging.optInt("page");


        JSONArray results= json.optJSONArray("trans_result");


        if(results.length()>0)
        {
            for (int i = 0; i < results.length(); i++)
            {

                JSONObject data = (JSONObject) results.opt(i);




                int id = data.optInt("id",0);
                int userId = data.optInt("user_id",0);
                int gold = data.optInt("gold",0);
                int status = data.optInt("status",0);
                int commission_status = data.optInt("commission_status",0);
                int cashier_id = data.optInt("cashier_id",0);
                int reseller_id = data.optInt("reseller_id",0);
                int from_user_id = data.optInt("from_user_id",0);
                String name = data.optString("name","0");
                String service_code = data.optString("service_code","0");
                String date = data.optString("date","0");
                // Amount and both rates arrive as strings parsed with Float.valueOf; a non-numeric
                // value throws NumberFormatException and ends the whole parse.
                float amount = Float.valueOf(data.optString("amount","0.0"));
                float commission_rate = Float.valueOf(data.optString("commission_rate","0"));
                float payout_rate = Float.valueOf(data.optString("payout_rate","0"));




                History history = new History();
                history.setType(type);
                history.setId(id);
                history.setUser_id(userId);
                history.setGold(gold);
                history.setStatus(status);
                history.setCommission_status(commission_status);
                history.setCashier_id(cashier_id);
                history.setReseller_id(reseller_id);
                history.setFrom_user_id(from_user_id);
                history.setName(name);
                history.setService_code(service_code);
                history.setDate(date);
                history.setAmount(amount);
                history.setCommission_rate(commission_rate);
                history.setPayout_rate(payout_rate);
                history.setDummy(false);

                history.set_is_next_page(is_next_page);

                // Skips an entry equal, by History.equals, to one already in this page's list.
                if(!histories.contains(history))
                    histories.add(history);






            }
        }



        if(histories.size()>0)
        {

       if(!is_next_page)
         histories.get(histories.size()-1).set_is_next_page(false);

        }




    }



    public static int getPage() {
        return page;
    }


    public static ArrayList<History> getHistories() {
        return histories;
    }





}
