package app.wallet.cache;

import b.f.c.e_2;
import b.f.c.n;

import kh.com.sabay.wallet.models.HeaderInfo;
import kh.com.sabay.wallet.models.UserProfile;

/**
 * Values live in static fields, so each stays until the next parse overwrites it.
 */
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
        headerInfo=new e_2().a(json,HeaderInfo.class);
    }



    public static UserProfile getUserProfile() {
        return userProfile;
    }

    public static void parseUserProfile(String json)
    {
        userProfile=new e_2().a(json,UserProfile.class);

    }

    public static String getPhoto() {
        return photo;
    }


    public static void parsePhoto(String json)
    {
        // Only the photo field of json is kept; clearPhoto resets it to null.
        photo=new n().a(json).b().a("photo").d();
    }


    public static void clearPhoto()
    {
        photo=null;
    }


}
