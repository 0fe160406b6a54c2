package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

/**
 * The Class MetaSource.
 */
public class MetaSource {

	/** The Constant TAG. */
	private static final String TAG = ContentTargets.class.getSimpleName();

	/** The meta id. */
	// variables
	public int metaId;

	/** The content target id. */
	public int contentTargetId;

	/** The text. */
	public String text;

	/** The position. */
	public int position;

	/** The group id. */
	public int groupId;

	/**
	 * Convert to meta source.
	 *
	 * @param obj
	 *            the obj
	 * @return the MetaSource
	 */
	public static MetaSource convertMetaSource(JSONObject obj) {
		// A missing or mistyped key stops parsing and the partial object is returned. Errors are
		// logged under the ContentTargets tag, because TAG is taken from that class.
		MetaSource metaSource = new MetaSource();
		try {

			metaSource.metaId = obj.getInt("meta_id");
			metaSource.contentTargetId = obj.getInt("content_target_id");
			metaSource.text = obj.getString("text");
			metaSource.position = obj.getInt("position");
			metaSource.groupId = obj.getInt("group_id");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error in convertMetaSource : " + e.getMessage());
		}
		return metaSource;
	}
}
