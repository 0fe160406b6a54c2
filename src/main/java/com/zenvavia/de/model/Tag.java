/*
 * Plain holder for a tag's id, name, topic id and selection state.
 */
package com.zenvavia.de.model;

public class Tag {
	
	public static final String TAG = "Tag";
	public boolean isSelected = false;
	public int id;
	public String name;
	public int topicId;
	
}
