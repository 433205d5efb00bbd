package app.wallet.cache;

import b.f.c.e_2;
import b.f.c.g_2;
import b.f.c.n;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.gameshop.GameShopItem;

public class GameShopItemCache
{
    public static ArrayList<GameShopItem> gameShopItems;



    public static ArrayList<GameShopItem> getGameShopItems() {
        return gameShopItems;
    }


    /**
     * Rebuilds the list from the items array of json, replacing any earlier list, and tags every
     * item with the given code.
     */
    public static void loadGameShopItems(String json,String code)
    {


        gameShopItems= new ArrayList<GameShopItem>();


        g_2 jArray = new n()
                .a(json)
                .b()
                .a("items")
                .a();


        for(int i=0;i<jArray.size();i++)
        {

            GameShopItem gameShopItem = new e_2()
                    .a(jArray.get(i), GameShopItem.class);

            gameShopItem.setCode(code);

            gameShopItems.add(gameShopItem);

        }

    }


}
