/*
 * Plain id and name pair for one watch list.
 */
package com.zenvavia.de.model;

public class WatchList {
	
	public int id;
	public String name;

}
