/*
 * Shows the name of each Theory record as a single title row, using the layout id passed to the
 * constructor and a typeface loaded once from assets. Rows are read from the records field, which
 * refreshRecords replaces before asking the list to redraw.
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
import com.zenvavia.de.model.Theory;

import java.util.ArrayList;

public class SearchTheoryAdapter extends ArrayAdapter<Theory> 
{
 public static final String TAG = "ParentStructureAdapter";
 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<Theory> records;
 public Handler mHandler;
 Typeface font;
 
    public SearchTheoryAdapter(Context context, int textViewResourceId,
            ArrayList<Theory> records, Handler mHandler) {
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
        // Reads the records field rather than ArrayAdapter's own list, so the count follows
        // whatever refreshRecords last set.
        return records.size();
    }

    @Override
    public Theory getItem(int position) {
        return records.get(position); 
    }

    @Override
    public long getItemId(int position) {
        // Uses the theory's id as the row id, so list click callbacks receive it rather than the
        // position.
        return records.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is rebound by overwriting its title; the layout must contain
        // lbl_theory_title, or findViewById returns null.
        if (view == null)
            view = vi.inflate(layout_id, null);
            
        Theory theory = records.get(position);
        
        TextView lbl_theory_title = (TextView) view.findViewById(R.id.lbl_theory_title);
        lbl_theory_title.setText(theory.name);
        lbl_theory_title.setTypeface(font);
       
        return view;
    }
    
	public void refreshRecords(ArrayList<Theory> records)
	{
		// The list is kept by reference, not copied; notifyDataSetChanged makes the list call
		// getCount and getView again.
		this.records = records;
		notifyDataSetChanged();
	}
}
