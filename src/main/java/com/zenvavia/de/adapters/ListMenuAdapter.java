/*
 * Fills each menu row with the icon and title of a ListMenu record, using the layout id and a
 * typeface loaded once from assets in the constructor.
 */
package com.zenvavia.de.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavia.de.R;
import com.zenvavia.de.model.ListMenu;

import java.util.ArrayList;

public class ListMenuAdapter extends ArrayAdapter<ListMenu> 
{

 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<ListMenu> records;
 Typeface font;
 
    public ListMenuAdapter(Context context, int textViewResourceId,
            ArrayList<ListMenu> records) {
        super(context, textViewResourceId, records);
        this.mContext = context;
        this.layout_id = textViewResourceId;
        this.records = records;
        this.vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.font = Typeface.createFromAsset(mContext.getAssets(), "helveticaneue.ttf");
    }

	    @Override
	    public int getCount() {
	        // Reads the records field. getItemId is not overridden, so ArrayAdapter's default
	        // hands out the row position as the id.
	        return records.size();
	    }

	    @Override
	    public ListMenu getItem(int position) {
	        return records.get(position); 
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        // Inflates only when the list offers no recycled row; the icon and title are both
	        // rewritten, so a reused row shows the current entry.
	        if (view == null)
	            view = vi.inflate(layout_id, null);
	            
	        ListMenu listMenu = records.get(position);
	        
	        ImageView image = (ImageView) view.findViewById(R.id.img_list_icon);
	        // icon_id must be a drawable resource id, because setImageResource loads it directly.
	        image.setImageResource(listMenu.icon_id);
	        TextView lbl_menu_title = (TextView) view.findViewById(R.id.lbl_menu_title);
	        lbl_menu_title.setText(listMenu.title);
        	lbl_menu_title.setTypeface(font);
	     
	        return view;
	    }
  }
