/*
 * Shows usage statistics for each Structure record. Each row has the short name with the record's
 * space text in front, plus processed and solved exercises as whole percentages of the exercise
 * count. Rows come from the records field, which refreshRecords replaces before requesting a
 * redraw.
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
import com.zenvavia.de.model.Structure;

import java.util.ArrayList;

public class UsageStatsAdapter extends ArrayAdapter<Structure> 
{
 public static final String TAG = "ParentStructureAdapter";
 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<Structure> records;
 public Handler mHandler;
 Typeface font;
 
    public UsageStatsAdapter(Context context, int textViewResourceId,
            ArrayList<Structure> records, Handler mHandler) {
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
        // Counts the records field rather than ArrayAdapter's own list, so the count follows
        // refreshRecords.
        return records.size();
    }

    @Override
    public Structure getItem(int position) {
        return records.get(position); 
    }

    @Override
    public long getItemId(int position) {
        // Returns the structure id, so list click callbacks receive it rather than the position.
        return records.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = vi.inflate(layout_id, null);
            
        Structure structure = records.get(position);
        
        TextView txt_stats = (TextView) view.findViewById(R.id.txt_stats);
        TextView txt_edited = (TextView) view.findViewById(R.id.txt_edited);
        TextView txt_solved = (TextView) view.findViewById(R.id.txt_solved);
        
        // Keeps only the part after the last underscore, e.g. x_y_Name gives Name; a name with no
        // underscore is used whole.
        String nameParts[] = structure.name.split("_");
        String str = nameParts[nameParts.length-1];
        
        // The space field is prepended as it is, with no separator added.
        txt_stats.setText(structure.space+str);
        int edited = 0;
        int solved = 0;
        
        // A zero exercise count skips the division, which would otherwise throw, and leaves both
        // percentages at 0.
        if(structure.exerciseCount != 0)
        {
        	// Integer division truncates: 2 processed out of 3 gives 200/3 = 66, shown as 66 %.
        	edited = (structure.processedCount * 100) / structure.exerciseCount;
        	solved = (structure.solvedCount * 100) / structure.exerciseCount;
        }
        	
        txt_edited.setText(edited+" %");
        txt_solved.setText(solved+" %");
        
        return view;
    }
    
	public void refreshRecords(ArrayList<Structure> records)
	{
		// Stores the caller's list itself, not a copy, and makes the list rebind its rows.
		this.records = records;
		notifyDataSetChanged();
	}
}
