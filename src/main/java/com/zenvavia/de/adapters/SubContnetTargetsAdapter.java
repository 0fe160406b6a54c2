/*
 * Lists the name of each ContentTargets record in a single title label. It uses the layout id
 * given at construction and a typeface loaded once from assets. Rows come from the records field,
 * which refreshRecords swaps before requesting a redraw.
 */
package com.zenvavia.de.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvavia.de.R;
import com.zenvavia.de.model.ContentTargets;

import java.util.ArrayList;

public class SubContnetTargetsAdapter extends ArrayAdapter<ContentTargets> 
{
 public static final String TAG = "SubContnetTargetsAdapter";
 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<ContentTargets> records;
 public Handler mHandler;
 Typeface font;
 
    public SubContnetTargetsAdapter(Context context, int textViewResourceId,
            ArrayList<ContentTargets> records, Handler mHandler) {
        super(context, textViewResourceId, records);
        this.mContext = context;
        this.layout_id = textViewResourceId;
        this.records = records;
        this.vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	    this.font = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Medium.ttf");
   	  this.mHandler = mHandler;
    }
    
    @Override
    public int getCount() {
        // Counts the records field rather than ArrayAdapter's own list, so the count follows the
        // list last given to refreshRecords.
        return records.size();
    }

    @Override
    public ContentTargets getItem(int position) {
        return records.get(position); 
    }

    @Override
    public long getItemId(int position) {
        // Returns contentTargetId instead of the position, so list click callbacks receive the
        // target's id.
        return records.get(position).contentTargetId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when no recycled row is offered; a reused row just gets its title and
        // typeface set again.
        if (view == null)
            view = vi.inflate(layout_id, null);
            
        ContentTargets contentTargets = records.get(position);
        
        // The layout must contain a view with the id lbl_theory_title; only the name is shown.
        TextView lbl_theory_title = (TextView) view.findViewById(R.id.lbl_theory_title);
     
        lbl_theory_title.setText(contentTargets.name);
        lbl_theory_title.setTypeface(font);
        
        return view;
    }
    
	public void refreshRecords(ArrayList<ContentTargets> records)
	{
		// Stores the caller's list itself, not a copy, and asks the list to rebind every visible
		// row.
		this.records = records;
		notifyDataSetChanged();
	}
}
