/*
 * Holds one shop entry whose fields are set once through the constructor and read through getters.
 * dstqueue is the one field that has both a default value and a setter.
 */
package kh.com.sabay.wallet.models;

public class OnlineShop {

    public int id;
    public String code;
    public String name;
    public String description;
    public String help_note;
    public String icon;
    public String special_note;
    /**
     * Each new instance starts with this queue name, because the constructor never touches it;
     * only setDstqueue or direct assignment changes it.
     */
    public String dstqueue = "online_shop_card";

    /**
     * Takes every field except dstqueue in a fixed order; several adjacent String parameters mean
     * that a call with misordered arguments still compiles.
     */
    public OnlineShop(int id, String code, String name, String description, String help_note, String icon, String special_note) {
        super();
        this.id = id;
        this.code = code;
        this.name = name;
        this.description = description;
        this.help_note = help_note;
        this.icon = icon;
        this.special_note = special_note;
    }


    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getDstqueue() {
        return dstqueue;
    }


    /**
     * The getter is named in camelCase even though the field is help_note.
     */
    public String getHelpNote() {
        return help_note;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpecial_note() {
        return special_note;
    }

    public void setDstqueue(String dstqueue) {
        this.dstqueue = dstqueue;
    }

}
