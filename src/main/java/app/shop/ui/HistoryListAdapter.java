/*
 * Feeds a ListView from two parallel arrays, drawing row i with titles[i] and the icon resource
 * icons[i] in the history_list layout. The row count comes from titles alone, so icons needs at
 * least as many entries, or binding a later row throws ArrayIndexOutOfBoundsException.
 */
package app.shop.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kh.com.sabay.wallet.R;

public class HistoryListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public String[] titles;
    public int[] icons;

    public HistoryListAdapter(Activity activity, String[] title, int[] icon) {
        this.titles = title;
        this.icons = icon;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, because rows have no separate model object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and inflates a new one only when none is.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_list, null);
        }
        ImageView image = convertView.findViewById(R.id.list_image);
        TextView title = convertView.findViewById(R.id.title);
        title.setText(titles[position]);
        image.setImageResource(icons[position]);
        return convertView;
    }
}
