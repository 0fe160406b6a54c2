/*
 * Binds TheoryStructure records to list rows that show only the structure's name. It uses the
 * layout id passed to the constructor and a typeface loaded once from assets. Rows come from the
 * records field, which refreshRecords replaces before asking the list to redraw.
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
import com.zenvavia.de.model.TheoryStructure;

import java.util.ArrayList;

public class TheoryStructureAdapter extends ArrayAdapter<TheoryStructure> 
{
 public static final String TAG = "TheoryStructureAdapter";
 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<TheoryStructure> records;
 public Handler mHandler;
 Typeface font;
 
    public TheoryStructureAdapter(Context context, int textViewResourceId,
            ArrayList<TheoryStructure> records, Handler mHandler) {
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
        // list last set by refreshRecords.
        return records.size();
    }

    @Override
    public TheoryStructure getItem(int position) {
        return records.get(position); 
    }

    @Override
    public long getItemId(int position) {
        // Returns the structure's id instead of the position, so list click callbacks receive that
        // id.
        return records.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused and only its title is overwritten, which is enough because the
        // title is the row's one changing field.
        if (view == null)
            view = vi.inflate(layout_id, null);
            
        TheoryStructure theoryStructure = records.get(position);
        
        // The row layout must contain lbl_theory_structure_title, or findViewById returns null.
        TextView lbl_theory_title = (TextView) view.findViewById(R.id.lbl_theory_structure_title);
       
        lbl_theory_title.setText(theoryStructure.name);
        lbl_theory_title.setTypeface(font);
        
        return view;
    }
    
	public void refreshRecords(ArrayList<TheoryStructure> records)
	{
		// Stores the caller's list itself, not a copy, then makes the list rebind its rows.
		this.records = records;
		notifyDataSetChanged();
	}
}
