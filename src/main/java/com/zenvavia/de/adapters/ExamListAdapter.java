/*
 * Binds a list of Exam records to list rows, one inflated layout per row. getView fills in the
 * title, the start and end dates, the duration and the question count. It converts both dates from
 * UTC text into the device's time zone and colours every label by whether the exam has been used.
 * Rows are read from the records field, which refreshRecords replaces before asking the list to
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
import com.zenvavia.de.model.Exam;
import com.zenvavia.de.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ExamListAdapter extends ArrayAdapter<Exam> 
{
 public static final String TAG = "ExamListAdapter";
 public Context mContext;
 public LayoutInflater vi;	
 public int layout_id;
 public ArrayList<Exam> records;
 public Handler mHandler;
 /**
  * Loaded from assets once in the constructor and applied to every label, so binding a row never
  * reopens the font file.
  */
 Typeface font;
 
    public ExamListAdapter(Context context, int textViewResourceId,
            ArrayList<Exam> records, Handler mHandler) {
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
        // Counts the records field rather than the list ArrayAdapter was built with, so after
        // refreshRecords the row count follows the new list.
        return records.size();
    }

    @Override
    public Exam getItem(int position) {
        return records.get(position); 
    }

    @Override
    public long getItemId(int position) {
        // Returns examId instead of the position, so item click callbacks on the list receive the
        // exam's own id.
        return records.get(position).examId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; every label is written again below so that nothing from
        // its previous exam remains.
        if (view == null)
            view = vi.inflate(layout_id, null);
            
        try
        {
        	 Exam exam = records.get(position);
             TextView lbl_exam_title = (TextView) view.findViewById(R.id.lbl_exam_title);
             lbl_exam_title.setText(exam.info);
        	 lbl_exam_title.setTypeface(font);
        	 Calendar cal = Calendar.getInstance();
    	     TimeZone tz = cal.getTimeZone();
 
   	 	    /* date formatter in local timezone */
   	 	    
   	 	    Log.i(TAG,"TimeZone: "+tz.getDisplayName());
   	 	   
   	 	    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        SimpleDateFormat localFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	    
	        
   	 	    // Both zones must be set before parse and format run; without the UTC zone the input
   	 	    // would be read as local time and no shift would be applied.
   	 	    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
   	 	    localFormat.setTimeZone(tz);                
   	 	    Log.i(TAG,"TimeZone: "+localFormat);
   	 	           
   	 	    tz = TimeZone.getDefault();
   	 	    int GMTOffset = tz.getRawOffset();

   	 	  
   	 	    TextView lbl_exam_start_date = (TextView) view.findViewById(R.id.lbl_exam_start_date);
   	 	    // For example, a beginDate whose time part is 14:30:00 is shown as 16:30 in a zone two
   	 	    // hours ahead of UTC; near midnight the shown day can also roll forward or back.
   	 	    Date date = utcFormat.parse(exam.beginDate);
   	 	    String newDateStr = localFormat.format(date);
   	 	    lbl_exam_start_date.setText(newDateStr);
   	 	    
            lbl_exam_start_date.setTypeface(font);
        	 
        	TextView lbl_exam_duration = (TextView) view.findViewById(R.id.lbl_exam_duration);
        	lbl_exam_duration.setText(mContext.getResources().getString(R.string.exam_intro_total_duration)+" "+exam.duration+" Min.");
       	    lbl_exam_duration.setTypeface(font);
       	 
       	 	TextView lbl_exam_question_count = (TextView) view.findViewById(R.id.lbl_exam_question_count);
       	 	lbl_exam_question_count.setText(mContext.getResources().getString(R.string.exam_intro_total_question_count)+" "+exam.questionsCount);
      	    lbl_exam_question_count.setTypeface(font);
   	 	    
   	 	    
   	     TextView lbl_exam_end_date = (TextView) view.findViewById(R.id.lbl_exam_end_date);
   		 date = utcFormat.parse(exam.endDate);
   	 	 newDateStr = localFormat.format(date);
   	     // Converts the end date from UTC to local time the same way as the start date, reusing
   	     // date and newDateStr; only the end date gets a prefix label.
   	     lbl_exam_end_date.setText(mContext.getResources().getString(R.string.exam_intro_end_date)+" "+newDateStr);
   	     lbl_exam_end_date.setTypeface(font);
   	 	  
   	 	// Any usedCount above zero marks the exam as taken; both branches recolour all five
   	 	// labels, so a recycled row never keeps the other state's colour.
   	 	if(exam.usedCount > 0)
   	 	{
	   	 	lbl_exam_title.setTextColor(mContext.getResources().getColor(R.color.exam_list_taken_color));
	   		lbl_exam_start_date.setTextColor(mContext.getResources().getColor(R.color.exam_list_taken_color));
	   		lbl_exam_duration.setTextColor(mContext.getResources().getColor(R.color.exam_list_taken_color));
	  	 	lbl_exam_question_count.setTextColor(mContext.getResources().getColor(R.color.exam_list_taken_color));
	  	 	lbl_exam_end_date.setTextColor(mContext.getResources().getColor(R.color.exam_list_taken_color));
   	 	}
   	    else
   	    {
   	    	lbl_exam_title.setTextColor(mContext.getResources().getColor(R.color.exam_list_not_taken_color));
	   		lbl_exam_start_date.setTextColor(mContext.getResources().getColor(R.color.exam_list_not_taken_color));
	   		lbl_exam_duration.setTextColor(mContext.getResources().getColor(R.color.exam_list_not_taken_color));
	  	 	lbl_exam_question_count.setTextColor(mContext.getResources().getColor(R.color.exam_list_not_taken_color));
	  	 	lbl_exam_end_date.setTextColor(mContext.getResources().getColor(R.color.exam_list_not_taken_color));
   	    }
   	 	
	   	 	
   	 } catch(Exception e)
   	 {
   		 // Any failure, such as a date string that does not match the UTC pattern, is printed and
   		 // the row is still returned; labels after the failing step keep what the inflated or
   		 // recycled view held.
   		 e.printStackTrace();
   	 }
        return view;
    }
    
	public void refreshRecords(ArrayList<Exam> records)
	{
		// Only the reference is swapped, not copied, so the adapter then reads the caller's list
		// directly; notifyDataSetChanged makes the list call getCount and getView again.
		this.records = records;
		notifyDataSetChanged();
	}
}
