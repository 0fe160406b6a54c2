/*
 * Holds one content structure read from the server as JSON, together with client-side selection,
 * load, purchase and progress fields that the parser leaves at their defaults. convertToStructure
 * builds a fresh object and copies only the server keys into it.
 */
package com.zenvavia.de.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Structure {
	
	public static final String TAG = "Structure";
	public boolean isSelected = false;
	public String space = "";
	public int id;
	public String product_id;
	public String name;
	public String subTitle;
	public String description;
	public int exerciseCount;
	public boolean is_buyable;
	public boolean is_startPackage;
	public boolean is_paidContent;
	public String problem_blob;
	public String loadedHtml;
	public int packageSize;
	public String language;
	public String price;
	public boolean isSampled;
	public boolean is_loaded;
	public boolean is_purchased;
	public boolean is_available;
	public int solvedCount;
	public int processedCount;
	public int parent_id;
	public boolean is_promotion;
	public String lastUpdated;
	
	/**
	 * Returns a new Structure even when parsing fails: a missing or mistyped key throws
	 * JSONException, which is printed, and every field after that key keeps its default (0, false
	 * or null).
	 */
	public static Structure convertToStructure(JSONObject je) {

		Structure parsedStructure = new Structure();
		try {
			parsedStructure.id = je.getInt("structure_id");
			parsedStructure.product_id = je.getString("product_id");
			parsedStructure.name = je.getString("name");
			parsedStructure.subTitle = je.getString("subtitle");
			parsedStructure.description = je.getString("description");
			parsedStructure.exerciseCount = je.getInt("exercise_count");
			// Integer flags map to booleans by exact match, so 1 gives true and 0, 2 or -1 all
			// give false.
			parsedStructure.is_buyable = je.getInt("is_buyable") == 1 ? true : false;
			parsedStructure.is_startPackage = je.getInt("is_start_package") == 1 ? true : false;
			parsedStructure.is_paidContent = je.getInt("is_paid_content") == 1 ? true : false;
			parsedStructure.is_promotion = je.getInt("is_fb_promotion") == 1 ? true : false;
			parsedStructure.lastUpdated = je.getString("date_updated");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return parsedStructure;
	}

}
