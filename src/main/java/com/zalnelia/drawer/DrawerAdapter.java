/*
 * List adapter that shows each DrawerItem as a row with its title and an icon. The icon switches
 * to the item's active image when the row is activated, as happens when the ListView checks it.
 * Rows are recycled through a view holder kept in each row's tag, so views are looked up only when
 * a row is first inflated.
 */
package com.zalnelia.drawer;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	private class DrawerItemViewHolder {
		ImageView imageInListView;
		TextView textInListView;
	}
	
    private Context mContext;
    private LayoutInflater mInflater;
    private List<DrawerItem> mObjectsList;
    
    public DrawerAdapter(Context context, List<DrawerItem> data) {
    	mContext = context;
    	mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept as passed, not copied, so later changes show up after the adapter is
        // notified.
        mObjectsList = data;
    }
    
    @Override
    public int getCount() {
        return mObjectsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the DrawerItem, so getItemAtPosition gives back
        // an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	DrawerItemViewHolder holder;
    	
        if (convertView == null) {
        	holder = new DrawerItemViewHolder();
			convertView = mInflater.inflate(R.layout.layout_drawer_item, parent, false);
	        holder.textInListView = (TextView) convertView.findViewById(R.id.textView);
	        holder.imageInListView = (ImageView) convertView.findViewById(R.id.imageView);
	        convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder from when it was inflated.
            holder = (DrawerItemViewHolder) convertView.getTag();
        }
        
        holder.textInListView.setText(mObjectsList.get(position).getTitle());
        // A new drawable is built on every bind. The activated state is added first because a
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_activated}, mContext.getResources().getDrawable(mObjectsList.get(position).getIconIdActive()));
        drawable.addState(new int[0], mContext.getResources().getDrawable(mObjectsList.get(position).getIconIdNormal()));
        holder.imageInListView.setImageDrawable(drawable);
        
        return convertView;
    }
}
