package app.wallet.cache;

import b.f.c.e_2;
import b.f.c.g_2;
import b.f.c.l;
import b.f.c.n;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.OnlineShop;
import kh.com.sabay.wallet.models.OnlineShopStatus;

public class OnlineShopCache
{
    public static ArrayList<OnlineShop> onlineShops;

    /**
     * Unlike onlineShops, this list accumulates: parseStatusShop appends and only clearStatusShops
     * empties it.
     */
    public static ArrayList<OnlineShop> statusShops;


    public static void clearStatusShops()
    {

        if(statusShops != null)
            statusShops.clear();
    }



    /**
     * Replaces onlineShops with the items array of json.
     */
    public static void parseOnlineShops(String json)
    {


        onlineShops = new ArrayList<OnlineShop>();


        g_2 jArray = new n()
                .a(json)
                .b()
                .a("items")
                .a();


        for(int i=0;i<jArray.size();i++)
        {

            OnlineShop onlineShop = new e_2()
                    .a(jArray.get(i), OnlineShop.class);

            onlineShops.add(onlineShop);



        }


    }

    public static ArrayList<OnlineShop> getStatusShops() {
        return statusShops;
    }



    public static void parseStatusShop(String json)
    {


        // Created lazily so repeated calls keep appending to one list.
        if(statusShops==null)
            statusShops = new ArrayList<OnlineShop>();


        l info=new n().a(json).b()
                .a("info").b();


        OnlineShopStatus onlineShopStatus = new e_2()
                .a(info, OnlineShopStatus.class);


       // Fields the status info lacks are filled with 0 and null; dstqueue takes the same code.
       OnlineShop onlineShop = new OnlineShop(0,
                onlineShopStatus.getCode(),
                onlineShopStatus.getName(),
                onlineShopStatus.getDescription(),
                null,
                onlineShopStatus.getIcon(),
               null
                );

        onlineShop.setDstqueue(onlineShopStatus.getCode());

        statusShops.add(onlineShop);


    }





    public static ArrayList<OnlineShop> getOnlineShops() {
        return onlineShops;
    }


}
