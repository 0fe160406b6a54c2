/*
 * Parses one hint for an exercise from JSON, with its group, text, solution and sort position.
 */
package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

public class Tip {
	
	public static final String TAG="Tip";
	public int id;
	public int exerciseId;
	public int group;
	public String groupName;
	public String text;
	public String solution;
	public int sortOrder;
		
	
	public static Tip convertToTip(JSONObject je){
		
		Tip parsedTip = new Tip();
		try {
			
			parsedTip.id =je.getInt("tip_id");
			parsedTip.exerciseId = je.getInt("exercise_id");
			// A tip_group that reads as "null" becomes -1. Any failure is only logged, and the Tip
			// is returned with the fields read up to that point.
			parsedTip.group = je.getString("tip_group").equalsIgnoreCase("null")?-1:je.getInt("tip_group");
			parsedTip.groupName = je.getString("tip_group_name");
			parsedTip.text = je.getString("text");
			parsedTip.solution = je.getString("solution");
			parsedTip.sortOrder = je.getInt("sortOrder");
			
		} catch (Exception e) {
			Log.e(TAG, "Error in convertToTip : "+e.getMessage());
		}
		return parsedTip;
	}	
	

}
