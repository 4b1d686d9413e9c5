/*
 * Feeds a ListView with local upgrade packages. Each row shows the file name taken from the path,
 * the package's size text, and the file's last-modified date read from disk at draw time. addItem
 * refreshes the list itself, while setItems and clearItems only change the backing list, so the
 * list redraws only after notifyDataSetChanged is called.
 */
package com.ixlalor.opbackup.update;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.update.LocalScanner.PackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for local upgrade packages. addItem keeps wipe packages above the others.
 */
public class LocalUpgradeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Created in the constructor and only cleared or refilled afterwards, so it is never null.
     */
    private ArrayList<PackageInfo> items;
    private LayoutInflater inflater;

    public LocalUpgradeAdapter(Context context) {
        inflater = LayoutInflater.from(context);

        items = new ArrayList<PackageInfo>();
    }

    public void addItem(PackageInfo item) {
        // A wipe package goes before the first non-wipe item, so equal flags keep their arrival
        // order. For example, wipes [1, 1, 0] plus a new 1 give [1, 1, 1, 0].
        int insertIdx = items.size();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).wipe && item.wipe) {
                // packages with wipe data on the top.
                insertIdx = i;
                break;
            }
        }
        items.add(insertIdx, item);

        notifyDataSetChanged();
    }

    /**
     * The raw List is assumed to hold PackageInfo. Unlike addItem, the given order is kept
     * unsorted and notifyDataSetChanged is not called. A null list leaves items unchanged.
     */
    public void setItems(List items) {
        if (this.items != null && items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    /**
     * Empties the list without notifying, so the view keeps showing old rows until the next
     * refresh.
     */
    public void clearItems() {
        this.items.clear();
    }

    /**
     * Returns null for any position outside the list, for example -1 or getCount().
     */
    public PackageInfo getPackage(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * The id is the row position, so an addItem that inserts a wipe package above shifts the ids
     * of every row below it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses a recycled row through the ViewHolder kept in its tag and inflates a new one only
     * when convertView is null. The date is read from the file each time the row is drawn, and a
     * missing file has lastModified 0, which shows the epoch date.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView = convertView;

        PackageInfo item = items.get(position);

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.local_upgrade_package, null);
            viewHolder = new ViewHolder();

            viewHolder.nameView = rowView.findViewById(R.id.display_name);
            viewHolder.sizeView = rowView.findViewById(R.id.display_size);
            viewHolder.dateView = rowView.findViewById(R.id.display_date);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String displayName = getFileName(item.path);
        viewHolder.nameView.setText(displayName);
        viewHolder.sizeView.setText(item.sizeText);
        String date = DateFormat.format(
                "yyyy.MM.dd", (new File(item.path)).lastModified()).toString();
        // The two leading spaces separate the date from the size text.
        viewHolder.dateView.setText("  " + date);

        return rowView;
    }

    static class ViewHolder {
        TextView nameView;
        TextView sizeView;
        TextView dateView;
    }

    /**
     * Returns the text after the last separator, for example "/a/b.zip" gives "b.zip". A path with
     * no separator is returned whole, and one ending in a separator gives "".
     */
    private String getFileName(String path) {
        int index = path.lastIndexOf(File.separator);
        if (index < 0) {
            return path;
        }
        if (++index >= path.length()) {
            return "";
        }
        return path.substring(index);
    }

    /**
     * A click only redraws the list; the clicked row does not change any state here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        notifyDataSetChanged();
    }
}
