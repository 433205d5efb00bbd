/*
 * Parses one page of log JSON into LogHistory objects held in a static list, and records the page
 * number from "paging". Each call replaces the list, so it holds only the latest page. The "text"
 * field of each row is itself a JSON string, parsed a second time to read its "key".
 */
package app.wallet.cache;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.LogHistory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogHistoryCache
{

    public static int page;
    public static ArrayList<LogHistory> logHistories;


    public static void clearLogHistories()
    {
        if(logHistories != null)
            logHistories.clear();
    }




    public static void parseLogHistories(JSONObject json)
    {


        logHistories= new ArrayList<>();


        boolean is_next_page;
        JSONObject paging = json.optJSONObject("paging");
        is_next_page = paging.optBoolean("is_next_page");
        // A missing page gives 0 and a missing is_next_page gives false.
        page = paging.optInt("page");


        JSONArray results= json.optJSONArray("list");


        if(results.length()>0)
        {
            for (int i = 0; i < results.length(); i++)
            {

                JSONObject data = (JSONObject) results.opt(i);


                JSONObject text = null;
                // A row whose "text" is not valid JSON has its stack trace printed and is skipped,
                // while the rest of the page still loads.
                try
                {
                    // A missing text gives an empty string, which JSONObject rejects with
                    // JSONException, so such rows are skipped as well.
                    text = new JSONObject(data.optString(("text")));
                    String key = text.optString("key");
                    String service = data.optString("service","0");
                    String login_name = data.optString("login_name","0");
                    String timestamp = data.optString("timestamp","0");
                    String ip = data.optString("ip","0");


                    LogHistory logHistory = new LogHistory();
                    logHistory.setKey(key);
                    logHistory.setService(service);
                    logHistory.setLogin_name(login_name);
                    logHistory.setTimestamp(timestamp);
                    logHistory.setIp(ip);
                    logHistory.setDummy(false);

                    logHistory.set_is_next_page(is_next_page);

                    // Adds the entry only if no equal entry, by LogHistory.equals, is already in
                    // this page's list.
                    if(!logHistories.contains(logHistory))
                        logHistories.add(logHistory);




                } catch (JSONException e)
                {
                    e.printStackTrace();
                }


            }


        }

        if(logHistories.size()>0)
        {

            if(!is_next_page)
                logHistories.get(logHistories.size()-1).set_is_next_page(false);

        }


    }



    public static int getPage() {
        return page;
    }

    public static ArrayList<LogHistory> getLogHistories() {
        return logHistories;
    }






}
