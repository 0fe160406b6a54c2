/*
 * Shows each ContentTargets record as a row with its name and an icon loaded from its iconURL
 * through an ImageLoader. The loader is created once per adapter in the constructor, and its cache
 * is cleared only when MassMatics.isOnline returns true. The typeface is also loaded once and
 * shared by all rows. Rows come from the records field, which refreshRecords replaces before
 * asking the list to redraw.
 */
package com.zenvavia.de.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.lazylist.ImageLoader;
import com.zenvavia.de.model.ContentTargets;

import java.util.ArrayList;

public class UnivercitiesAdapter extends ArrayAdapter<ContentTargets> 
{
 public static final String TAG = "UnivercitiesAdapter";
 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<ContentTargets> records;
 public Handler mHandler;
 Typeface font;
 /**
  * One loader per adapter instance, shared by every row that getView binds.
  */
 public ImageLoader imageLoader;
 
    public UnivercitiesAdapter(Context context, int textViewResourceId,
            ArrayList<ContentTargets> records, Handler mHandler) {
        super(context, textViewResourceId, records);
        this.mContext = context;
        this.layout_id = textViewResourceId;
        this.records = records;
        this.vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	    this.font = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Medium.ttf");
   	    this.imageLoader = new ImageLoader(mContext);
   	    // clearCache runs only when isOnline is true; when it is false, whatever the loader holds
   	    // from before is kept for display.
   	    if(MassMatics.isOnline())
   	    	this.imageLoader.clearCache();
   	   
   	  this.mHandler = mHandler;
    }
    
    @Override
    public int getCount() {
        // Counts the records field rather than ArrayAdapter's own list, so the count follows
        // refreshRecords.
        return records.size();
    }

    @Override
    public ContentTargets getItem(int position) {
        return records.get(position); 
    }

    @Override
    public long getItemId(int position) {
        // Returns contentTargetId, so list click callbacks receive the target's id rather than the
        // position.
        return records.get(position).contentTargetId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when no recycled row is offered; the name and image are set again on every
        // bind.
        if (view == null)
            view = vi.inflate(layout_id, null);
            
        ContentTargets contentTargets = records.get(position);
        
        TextView lbl_univercity_name = (TextView) view.findViewById(R.id.lbl_univercity_name);
        lbl_univercity_name.setText(contentTargets.name);
        lbl_univercity_name.setTypeface(font);
        
        ImageView img_univercity_name = (ImageView) view.findViewById(R.id.img_univercity_name);
        
        // Called for every bind, including recycled rows, so the image view is handed the current
        // row's iconURL each time.
        imageLoader.DisplayImage(contentTargets.iconURL, img_univercity_name);
        
        return view;
    }
    
	public void refreshRecords(ArrayList<ContentTargets> records)
	{
		// Keeps the caller's list by reference and triggers getCount and getView again.
		this.records = records;
		notifyDataSetChanged();
	}
}
