package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

/**
 * The Class ContentTargets.
 */
public class ContentTargets {

	/** The Constant TAG. */
	private static final String TAG = ContentTargets.class.getSimpleName();

	/** The content target id. */
	// variables
	public int contentTargetId;

	/** The name. */
	public String name;

	/** The allows validation. */
	public int allowsValidation;

	/** The icon url. */
	public String iconURL;

	/** The parent id. */
	public Integer parentId;

	/** The order by name. */
	public String orderByName;

	/** The last info update. */
	public String lastInfoUpdate;

	/** The content target active. */
	public int contentTargetActive = 1;

	/** The is active. */
	public int isActive;

	/** The allows custom validations. */
	public int allowsCustomValidations;

	/**
	 * Convert content targets.
	 *
	 * @param obj
	 *            the obj
	 * @return the content targets
	 */
	public static ContentTargets convertContentTargets(JSONObject obj) {
		// Parsing stops at the first missing or mistyped key. Fields read before it stay set and
		// later ones keep their defaults, so callers get a partly filled object instead of an
		// exception. isActive and contentTargetActive are not read here, and contentTargetActive
		// stays 1.
		ContentTargets target = new ContentTargets();
		try {
			target.contentTargetId = obj.getInt("content_target_id");
			target.name = obj.getString("name");
			target.allowsValidation = obj.getInt("allows_validations");
			target.iconURL = obj.getString("icon_url");
			// A JSON null parent_id becomes Java null, not 0, which is why parentId is an Integer.
			target.parentId = obj.isNull("parent_id") ? null : obj.getInt("parent_id");
			target.orderByName = obj.getString("order_by_name");
			target.lastInfoUpdate = obj.getString("last_info_update");
			target.allowsCustomValidations = obj.getInt("allows_custom_validations");
		} catch (Exception e) {
			Log.e(TAG, "Error in convertContentTargets : " + e.getMessage());
		}
		return target;
	}
}
