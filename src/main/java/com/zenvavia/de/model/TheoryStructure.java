/*
 * Pairs an id with a name; the no-argument constructor leaves id at 0 and name null.
 */
package com.zenvavia.de.model;

public class TheoryStructure {
	
	public static final String TAG = "TheoryStructure";
	
	public int id;
	public String name;
	
	public TheoryStructure(){}
	
	public TheoryStructure(int id, String name){
		this.id=id;
		this.name=name;
	}

}
