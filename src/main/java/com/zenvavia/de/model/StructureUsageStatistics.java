/*
 * Carries the same structure fields as the JSON-parsed model, plus a space count and a list of
 * child entries of this same type, so entries can nest as a tree. It has no parsing logic, and its
 * fields are filled by callers.
 */
package com.zenvavia.de.model;

import java.util.ArrayList;

public class StructureUsageStatistics {
	
	public static final String TAG = "Structure";
	public boolean isSelected = false;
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
	public int spaceCount = 0;
	public ArrayList<StructureUsageStatistics> susList = new ArrayList<StructureUsageStatistics>();

}
