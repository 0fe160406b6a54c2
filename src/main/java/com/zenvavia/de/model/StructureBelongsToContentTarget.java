/*
 * Maps one link row from short JSON keys into a plain object; the row places a structure under a
 * content target, with an optional parent structure and a display position.
 */
package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

public class StructureBelongsToContentTarget {

	private static final String TAG = "StructureBelongsToContentTarget";

	public int structureId;
	public int contentTargetId;
	public Integer parentStructureId;
	public int displayOrder;

	public static StructureBelongsToContentTarget convertToStructureBelongsToContentTarget(JSONObject je) {
		
		StructureBelongsToContentTarget parsedStructureBelongsToContentTarget = new StructureBelongsToContentTarget();
		try {
			parsedStructureBelongsToContentTarget.structureId = je.getInt("s_id");
			parsedStructureBelongsToContentTarget.contentTargetId = je.getInt("ct_id");
			// parentStructureId is an Integer so that a JSON null becomes Java null rather than 0;
			// a missing ps_id key also gives null, since isNull is true for absent keys.
			parsedStructureBelongsToContentTarget.parentStructureId = je.isNull("ps_id") ? null : je.getInt("ps_id");
			parsedStructureBelongsToContentTarget.displayOrder = je.getInt("ord");
			
			if (parsedStructureBelongsToContentTarget.structureId == 3000) {
				Log.i(TAG, "je.getInt(ct_id) : " + je.getInt("ct_id"));
				Log.i(TAG, "je.getString(ct_id) : " + je.getString("ct_id"));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in convertToStructureBelongsToContentTarget : " + e.getMessage());
			e.printStackTrace();
		}
		return parsedStructureBelongsToContentTarget;
	}
}
