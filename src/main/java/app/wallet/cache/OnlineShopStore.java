/*
 * Keeps the state of an online-shop flow in static fields: the item list with its comment and
 * type, the purchase history, and the code, image and card type of one item. Each parse method
 * overwrites only its own fields, so earlier values stay until replaced. getImageData depends on
 * parseItemInfo having run first.
 */
package app.wallet.cache;

import java.util.ArrayList;

import kh.com.sabay.wallet.models.OnlineShopHistory;
import kh.com.sabay.wallet.models.OnlineShopItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineShopStore
{


    public static ArrayList<OnlineShopItem> onlineShopItems;
    public static ArrayList<OnlineShopHistory> onlineShopHistories;
    /**
     * comment, type and cardType start as empty strings, while code and imageFile stay null until
     * parseItemInfo runs.
     */
    public static String comment="";
    public static String code;
    public static String type="";
    public static String imageFile;
    public static String cardType="";


    public static String getCardType() {
        return cardType;
    }






    public static void parseOnlineShopHistories(JSONObject json)
    {

         onlineShopHistories = new ArrayList<OnlineShopHistory>();

        JSONArray jsonArray = json.optJSONArray("items");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.optJSONObject(i);

            String item_id=object.optString("item_id");
            String name=object.optString("name");
            // This local code shadows the static field, so parsing histories never changes
            // getCode.
            String code=object.optString("code");
            String date=object.optString("date");
            String expiry_date=object.optString("expiry_date");
            String image_file=object.optString("image_file");


            OnlineShopHistory onlineShopHistory = new OnlineShopHistory(item_id,name,code,date,expiry_date,image_file);

            onlineShopHistories.add(onlineShopHistory);


        }


    }



    public static String getComment() {
        return comment;
    }


    public static void parseOnlineShopItems(JSONObject json) {

        onlineShopItems= new ArrayList<OnlineShopItem>();



        JSONArray jsonArray = json.optJSONArray("items");



        comment=json.optString( "comment");
        type=json.optString("type");



        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject object = jsonArray.optJSONObject(i);


            OnlineShopItem onlineShopItem = new OnlineShopItem();
            onlineShopItem.setName(object.optString("name"));
            onlineShopItem.setSku(object.optString("sku"));
            onlineShopItem.setCurrency(object.optString( "currency"));
            // value is read as an int and then turned into text, so 12.5 becomes "12" and a
            // missing value becomes "0".
            onlineShopItem.setValue(String.valueOf(object.optInt( "value")));
            onlineShopItem.setMax(object.optInt("max"));
            onlineShopItem.setImage(object.optString("image"));
            onlineShopItem.setId(object.optInt("id"));
            onlineShopItem.setCard_type(object.optString("card_type"));
            onlineShopItem.setOrdering(object.optInt("ordering"));
            onlineShopItem.setTotal(object.optInt("total"));

            // The price title comes from the "m_name" key, not from "name".
            onlineShopItem.setPrice_title(object.optString("m_name"));



            onlineShopItems.add(onlineShopItem);
        }

    }



    public static ArrayList<OnlineShopHistory> getOnlineShopHistories() {
        return onlineShopHistories;
    }




    public static void parseItemInfo(JSONObject json)
    {
        JSONObject object = json.optJSONObject("item");

        code=object.optString("code");
        imageFile=object.optString("image_file","");
        // card_type is read from the top level of the response, while code and image_file come
        // from its nested "item" object.
        cardType = json.optString("card_type");


    }

    public static ArrayList<OnlineShopItem> getOnlineShopItems() {
        return onlineShopItems;
    }



    public static String getCode() {
        return code;
    }


    /**
     * imageFile must be non-null and at least 22 characters long; with 30 characters the last 8
     * are returned.
     */
    public static String getImageData() {

        // Drops the fixed 22-character prefix in front of the image data
        return imageFile.substring(22,imageFile.length());
    }

    public static String getType() {
        return type;
    }
}
