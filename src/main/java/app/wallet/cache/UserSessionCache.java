/*
 * Holds session data in static fields: a HeaderInfo and a UserProfile deserialised with Gson, and
 * a photo string taken from the "photo" key of a JSON object. Each parse replaces its own field,
 * and clearPhoto resets the photo to null, its value before any parse.
 */
package app.wallet.cache;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import kh.com.sabay.wallet.models.HeaderInfo;
import kh.com.sabay.wallet.models.UserProfile;

public class  UserSessionCache
{


    public static HeaderInfo headerInfo;
    public static UserProfile userProfile;
    public static String photo;


    public static HeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    public static void parseHeaderInfo(String json)
    {
        headerInfo=new Gson().fromJson(json,HeaderInfo.class);
    }



    public static UserProfile getUserProfile() {
        return userProfile;
    }

    public static void parseUserProfile(String json)
    {
        userProfile=new Gson().fromJson(json,UserProfile.class);

    }

    public static String getPhoto() {
        return photo;
    }


    public static void parsePhoto(String json)
    {
        photo=new JsonParser().parse(json).getAsJsonObject().get("photo").getAsString();
    }


    public static void clearPhoto()
    {
        photo=null;
    }


}
