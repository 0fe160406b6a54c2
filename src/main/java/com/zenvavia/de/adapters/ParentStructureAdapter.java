/*
 * Binds Structure records to list rows. Each row shows a short title, an optional subtitle, a
 * progress counter and a side icon chosen per structure. getView picks one of four display cases
 * in a fixed order: buyable but not purchased first, then specific ids with their own icons, then
 * a default. Rows for id 1 or for purchased buyable structures show a statistics icon; clicking it
 * posts a message to the Handler given in the constructor, while other rows show an arrow.
 * refreshRecords swaps the list and triggers a redraw.
 */
package com.zenvavia.de.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavia.de.R;
import com.zenvavia.de.model.Structure;

import java.util.ArrayList;

public class ParentStructureAdapter extends ArrayAdapter<Structure> 
{
 public static final String TAG = "ParentStructureAdapter";
 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<Structure> records;
 public Handler mHandler;
 Typeface font;
 
    public ParentStructureAdapter(Context context, int textViewResourceId,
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
        return records.size();
    }

    @Override
    public Structure getItem(int position) {
        return records.get(position); 
    }

    @Override
    public long getItemId(int position) {
        // Returns the structure id, so list click callbacks receive it instead of the position.
        return records.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = vi.inflate(layout_id, null);
            
        Structure structure = records.get(position);
        
        TextView lbl_structure_title = (TextView) view.findViewById(R.id.lbl_structure_title);
        // Only the text after the last underscore is shown, e.g. a name of abc_def_Ghi gives Ghi;
        // a name with no underscore is shown whole.
        String nameParts[] = structure.name.split("_");
        lbl_structure_title.setText(nameParts[nameParts.length-1]);
        lbl_structure_title.setTypeface(font);

        TextView lbl_structure_subtitle = (TextView) view.findViewById(R.id.lbl_structure_subtitle);
        // An empty subtitle is removed from the layout; the VISIBLE branch is needed because a
        // recycled row may have been hidden for an earlier structure.
        if(structure.subTitle.length() <= 0)
        	lbl_structure_subtitle.setVisibility(View.GONE);
        else
        {
        	lbl_structure_subtitle.setVisibility(View.VISIBLE);
        	lbl_structure_subtitle.setText(structure.subTitle);
    		lbl_structure_subtitle.setTypeface(font);
        }
        
        
        TextView lbl_progress = (TextView) view.findViewById(R.id.lbl_progress);
        lbl_progress.setTypeface(font);
        
        ImageView img_download = (ImageView) view.findViewById(R.id.img_download);
        img_download.setTag(structure.id);
        
        // Checked first, so a buyable structure that is not yet purchased always gets the download
        // icon and only the bare exercise count, even if its id matches a case below; its text is
        // grey unless isSampled is true.
        if(structure.is_buyable && !structure.is_purchased)
        {
        	img_download.setVisibility(View.VISIBLE);
        	img_download.setImageResource(R.drawable.btn_download);
        	lbl_progress.setText(String.valueOf(structure.exerciseCount));
        	if(!structure.isSampled)
        	{
        		lbl_structure_title.setTextColor(Color.parseColor("#888888"));
            	lbl_structure_subtitle.setTextColor(Color.parseColor("#888888"));
            	lbl_progress.setTextColor(Color.parseColor("#888888"));	
        	}
        	else
        	{
        		lbl_structure_title.setTextColor(Color.parseColor("#222222"));
            	lbl_structure_subtitle.setTextColor(Color.parseColor("#222222"));
            	lbl_progress.setTextColor(Color.parseColor("#222222"));
        	}
        }
        else if(structure.id == 340)
        {
        	img_download.setVisibility(View.VISIBLE);
        	img_download.setImageResource(R.drawable.hso);
        	lbl_progress.setText(structure.solvedCount+"/"+structure.processedCount +"/"+structure.exerciseCount);
        	lbl_structure_title.setTextColor(Color.parseColor("#222222"));
        	lbl_structure_subtitle.setTextColor(Color.parseColor("#222222"));
        	lbl_progress.setTextColor(Color.parseColor("#222222"));
        	
        }
        else if(structure.id == 250 || structure.id == 280 || structure.id == 310)
        {
        	img_download.setVisibility(View.VISIBLE);
        	img_download.setImageResource(R.drawable.tuc);
        	lbl_progress.setText(structure.solvedCount+"/"+structure.processedCount +"/"+structure.exerciseCount);
        	lbl_structure_title.setTextColor(Color.parseColor("#222222"));
        	lbl_structure_subtitle.setTextColor(Color.parseColor("#222222"));
        	lbl_progress.setTextColor(Color.parseColor("#222222"));
        }
        else
        {
        	// Default case: no side icon, and GONE also frees its space in the layout.
        	img_download.setVisibility(View.GONE);
        	lbl_progress.setText(structure.solvedCount+"/"+structure.processedCount +"/"+structure.exerciseCount);
        	lbl_structure_title.setTextColor(Color.parseColor("#222222"));
        	lbl_structure_subtitle.setTextColor(Color.parseColor("#222222"));
        	lbl_progress.setTextColor(Color.parseColor("#222222"));
        }
        
        // A zero or negative exercise count hides the counter; INVISIBLE keeps its space in the
        // layout, unlike GONE.
        if(structure.exerciseCount <= 0)
        	lbl_progress.setVisibility(View.INVISIBLE);
        else
        	lbl_progress.setVisibility(View.VISIBLE);
        
        ImageView img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
        ImageView img_statistics = (ImageView) view.findViewById(R.id.img_statistics);
        // Id 1 and purchased buyable structures show the statistics icon in place of the arrow; a
        // new listener is attached on every bind and reads the id from the tag at click time, so
        // it always reports the row's current structure.
        if(structure.id == 1 || (structure.is_buyable && structure.is_purchased)){
        	img_arrow.setVisibility(View.GONE);
        	img_statistics.setVisibility(View.VISIBLE);
        	img_statistics.setTag(structure.id);
        	img_statistics.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// notify the handler which structure's statistics were requested
					Message m = new Message();
					m.what=2050;
					// The tag holds the Integer id set just above, so toString and parseInt
					// recover it; arg1 carries that id and what is set to 2050 for the handler to
					// match.
					m.arg1 = Integer.parseInt(v.getTag().toString());
					mHandler.sendMessage(m);
				}
		
			});
        	
        }
        else
        {
        	// Both icons are set in each branch, so a recycled row does not keep the other
        	// branch's visibility.
        	img_arrow.setVisibility(View.VISIBLE);
        	img_statistics.setVisibility(View.GONE);
        }
       
        return view;
    }
    
	public void refreshRecords(ArrayList<Structure> records)
	{
		// Keeps the caller's list by reference and makes the list rebind its rows.
		this.records = records;
		notifyDataSetChanged();
	}
}
