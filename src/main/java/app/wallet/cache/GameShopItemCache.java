/*
 * Builds a static list of GameShopItem from the "items" array of a JSON object. Gson deserialises
 * each element, and every element is stamped with the caller's code. Each load replaces the whole
 * list, so the getter returns only the latest response.
 */
package app.wallet.cache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.gameshop.GameShopItem;

public class GameShopItemCache
{
    public static ArrayList<GameShopItem> gameShopItems;



    public static ArrayList<GameShopItem> getGameShopItems() {
        return gameShopItems;
    }


    public static void loadGameShopItems(String json,String code)
    {


        gameShopItems= new ArrayList<GameShopItem>();


        JsonArray jArray = new JsonParser()
                .parse(json)
                .getAsJsonObject()
                .get("items")
                .getAsJsonArray();


        for(int i=0;i<jArray.size();i++)
        {

            GameShopItem gameShopItem = new Gson()
                    .fromJson(jArray.get(i), GameShopItem.class);

            // Overwrites any code Gson read, so every item of one load carries the same value.
            gameShopItem.setCode(code);

            gameShopItems.add(gameShopItem);

        }

    }


}
