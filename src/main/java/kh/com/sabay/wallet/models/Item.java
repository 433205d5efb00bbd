package kh.com.sabay.wallet.models;

/**
 * A sample entry with a title and an image url.
 */
public class Item {

    public String title;
    public String imageUrl;

    public Item(String title, String imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }
}
