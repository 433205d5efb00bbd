/*
 * Holds two static lists of OnlineShop. onlineShops is rebuilt by Gson from the "items" array of
 * each response. statusShops grows by one shop per parseStatusShop call until clearStatusShops
 * empties it; each of its shops is built from an OnlineShopStatus read from the "info" object.
 */
package app.wallet.cache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.OnlineShop;
import kh.com.sabay.wallet.models.OnlineShopStatus;

public class OnlineShopCache
{
    public static ArrayList<OnlineShop> onlineShops;

    public static ArrayList<OnlineShop> statusShops;


    public static void clearStatusShops()
    {

        if(statusShops != null)
            statusShops.clear();
    }



    public static void parseOnlineShops(String json)
    {


        onlineShops = new ArrayList<OnlineShop>();


        JsonArray jArray = new JsonParser()
                .parse(json)
                .getAsJsonObject()
                .get("items")
                .getAsJsonArray();


        for(int i=0;i<jArray.size();i++)
        {

            OnlineShop onlineShop = new Gson()
                    .fromJson(jArray.get(i), OnlineShop.class);

            onlineShops.add(onlineShop);



        }


    }

    public static ArrayList<OnlineShop> getStatusShops() {
        return statusShops;
    }



    public static void parseStatusShop(String json)
    {


        // Unlike parseOnlineShops, this list is created once and kept, so repeated calls append
        // and the same code can appear twice until the list is cleared.
        if(statusShops==null)
            statusShops = new ArrayList<OnlineShop>();


        JsonObject info=new JsonParser().parse(json).getAsJsonObject()
                .get("info").getAsJsonObject();


        OnlineShopStatus onlineShopStatus = new Gson()
                .fromJson(info, OnlineShopStatus.class);


       // Only code, name, description and icon come from the status; the id is 0 and the two
       // remaining fields are null.
       OnlineShop onlineShop = new OnlineShop(0,
                onlineShopStatus.getCode(),
                onlineShopStatus.getName(),
                onlineShopStatus.getDescription(),
                null,
                onlineShopStatus.getIcon(),
               null
                );

        // The shop's code is also stored as its dstqueue.
        onlineShop.setDstqueue(onlineShopStatus.getCode());

        statusShops.add(onlineShop);


    }





    public static ArrayList<OnlineShop> getOnlineShops() {
        return onlineShops;
    }


}
