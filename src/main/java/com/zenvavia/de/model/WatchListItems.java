/*
 * One watch-list entry; the two flags say whether theoryId or exerciseId applies, and the unused
 * id stays -1.
 */
package com.zenvavia.de.model;

public class WatchListItems {
	
	public int item_id;
	public int table_id;
	public boolean isTheory = false;
	public boolean isExercise = false;
	public int theoryId=-1;
	public int exerciseId=-1;
	
}
