/*
 * Backs a list view with a leading add-user row and one row per string in items. getView binds
 * each row's title, icon and remove mark from its position and the inactive label. It hands clicks
 * to the listener along with that position. The label is read at bind time and the listener at
 * click time, so either setter takes effect on the next bind or click.
 */
package com.dralenia.demo.lockiot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralenia.demo.lockiot.R;

/**
 * Row 0 is the add-user entry; row n shows items[n - 1]. Every user row has a remove mark except
 * the one whose label is the inactive label (the signed-in user).
 */
public class UserListAdapter extends BaseAdapter {

    /**
     * Gets the clicked row's position, row 0 included.
     */
    public interface OnClickListener {
        void onClick(View view, int position);
    }

    private String[] items;
    private String inactiveLabel;
    private OnClickListener onClickListener;
    private final LayoutInflater inflater;

    public UserListAdapter(String[] items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void setInactiveLabel(String inactiveLabel) {
        this.inactiveLabel = inactiveLabel;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        // Two items give three rows: the add row plus one per item, so items must not be null.
        return items.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no label; row 2 returns items[1].
        return position == 0 ? null : items[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every view in the row is set on each call, so a recycled row keeps nothing from the row
        // it showed before.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.layout_listrow_adapter, parent, false);
        TextView title = view.findViewById(R.id.item_title);
        ImageView image = view.findViewById(R.id.layoutRowImage);
        ImageView remove = view.findViewById(R.id.item_image_remove);

        String label = (String) getItem(position);
        title.setText(label);
        image.setImageResource(position == 0 ? R.drawable.ic_action_person_add : R.drawable.ic_action_people);
        // With inactive label Bob and items Alice and Bob, row 0 and row 2 hide the mark and row 1
        // shows it; a null label never matches.
        boolean removable = position != 0 && (label == null || !label.equals(inactiveLabel));
        remove.setVisibility(removable ? View.VISIBLE : View.GONE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v, position);
                }
            }
        });
        return view;
    }
}
