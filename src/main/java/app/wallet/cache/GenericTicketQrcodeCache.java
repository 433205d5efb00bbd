/*
 * Keeps the last GenericOnlineShopTicketQrcode that Gson read from a JSON string in a static
 * field; parseQrcode replaces it and getQrcode returns it, null before any parse.
 */
package app.wallet.cache;

import com.google.gson.Gson;

import kh.com.sabay.wallet.models.gameshop.GenericOnlineShopTicketQrcode;

public class GenericTicketQrcodeCache
{
    public static GenericOnlineShopTicketQrcode qrcode;

    public static GenericOnlineShopTicketQrcode getQrcode() {
        return qrcode;
    }

    public static void parseQrcode(String json)
    {

        qrcode = new Gson().fromJson(json, GenericOnlineShopTicketQrcode.class);
    }

}
