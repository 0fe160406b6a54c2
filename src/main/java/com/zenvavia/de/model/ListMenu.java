/*
 * Holds one menu entry, either as normal and selected ids with an optional title, or as one icon
 * id with title and selection state.
 */
package com.zenvavia.de.model;

public class ListMenu {

	public int normal_id;

	public int selected_id;

	public boolean isSelected = false;

	public String title;

	public int icon_id;

	public ListMenu(int normal, int selected) {
		this.normal_id = normal;
		this.selected_id = selected;
	}

	public ListMenu(int normal, int selected, String name) {
		this.normal_id = normal;
		this.selected_id = selected;
		this.title = name;
	}

	public ListMenu(int iconId, String text, boolean isSelected) {
		this.icon_id = iconId;
		this.title = text;
		this.isSelected = isSelected;
	}
}
