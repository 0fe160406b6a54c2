/*
 * Parses one theory entry from JSON into public fields. The loaded HTML, load flag and paid flag
 * are left at their defaults here.
 */
package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

public class Theory {
	
	
	public static final String TAG="Theory";
	public int id;
	public int topic_id;
	public String content;
	public String name;
	public boolean is_available;
	public boolean is_loaded;
	public String lastUpdate;
	public String loadedHtml;
	public boolean is_paidContent;
	
	
	public static Theory convertToTheory(JSONObject je){
		
		Theory parsedTheory = new Theory();
		try {
			parsedTheory.id = je.getInt("theory_id");
			parsedTheory.content = je.getString("content");
			parsedTheory.name = je.getString("name");
			parsedTheory.lastUpdate = je.getString("date_updated");
			// topic_id becomes -1 when the key is absent or its value reads as the text "null", so
			// -1 means no topic.
			if(je.has("topic_id"))
				parsedTheory.topic_id = je.getString("topic_id").equalsIgnoreCase("null")?-1:je.getInt("topic_id");
			else
				parsedTheory.topic_id = -1;
			// This line runs only if every earlier read succeeded, so is_available stays false for
			// an entry that failed to parse.
			parsedTheory.is_available=true;
			
		} catch (Exception e) {
			Log.e(TAG, "Error in convertToTheory : "+e.getMessage());
		}
		return parsedTheory;
		
	}
	
	
	

}
