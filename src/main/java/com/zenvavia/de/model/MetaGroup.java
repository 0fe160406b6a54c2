package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

/**
 * The Class MetaGroup.
 */
public class MetaGroup {

	/** The Constant TAG. */
	private static final String TAG = MetaGroup.class.getSimpleName();

	/** The group id. */
	// variables
	public int groupId;

	/** The content target id. */
	public int contentTargetId;

	/** The group text. */
	public String groupText;

	/** The group position. */
	public int groupPosition;

	/**
	 * Convert MetaGroup from JSONObject.
	 *
	 * @param obj
	 *            the obj
	 * @return the meta group
	 */
	public static MetaGroup convertMetaGroup(JSONObject obj) {
		// A missing or mistyped key stops parsing. The partly filled group is returned and the
		// error is logged.
		MetaGroup metaGroup = new MetaGroup();
		try {

			metaGroup.groupId = obj.getInt("group_id");
			metaGroup.contentTargetId = obj.getInt("content_target_id");
			metaGroup.groupText = obj.getString("group_text");
			metaGroup.groupPosition = obj.getInt("group_position");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error in convertMetaGroup : " + e.getMessage());
		}
		return metaGroup;
	}
}
