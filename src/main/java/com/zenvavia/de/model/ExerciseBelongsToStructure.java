package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

/**
 * The Class ExerciseBelongsToStructure.
 */
public class ExerciseBelongsToStructure {

	/** The Constant TAG. */
	private static final String TAG = ExerciseBelongsToStructure.class.getSimpleName();

	/** The exercise id. */
	// variables
	public int exerciseId;

	/** The structure id. */
	public int structureId;

	/** The order. */
	public int order;

	/**
	 * Convert to ExerciseBelongsToStructure.
	 *
	 * @param obj
	 *            the obj
	 * @return the ExerciseBelongsToStructure
	 */
	public static ExerciseBelongsToStructure convertToExerciseBelongsToStructure(JSONObject obj) {
		ExerciseBelongsToStructure exercise = new ExerciseBelongsToStructure();
		try {
			// This format uses the short keys e_id, s_id and ord. A missing key leaves the later
			// fields at 0.
			exercise.exerciseId = obj.getInt("e_id");
			exercise.structureId = obj.getInt("s_id");
			exercise.order = obj.getInt("ord");

		} catch (Exception e) {
			Log.e(TAG, "Error in convertToExerciseBelongsToStructure : " + e.getMessage());
		}
		return exercise;
	}

	/**
	 * Convert to ExerciseBelongsToStructure.
	 *
	 * @param obj
	 *            the obj
	 * @return the ExerciseBelongsToStructure
	 */
	public static ExerciseBelongsToStructure convertToExerciseBelongsToStructurePackageDownload(JSONObject obj) {
		ExerciseBelongsToStructure exercise = new ExerciseBelongsToStructure();
		try {
			// The package-download format uses the long key names for the same three fields.
			exercise.exerciseId = obj.getInt("exercise_id");
			exercise.structureId = obj.getInt("structure_id");
			exercise.order = obj.getInt("display_order");

		} catch (Exception e) {
			Log.e(TAG, "Error in convertToExerciseBelongsToStructure : " + e.getMessage());
		}
		return exercise;
	}
}
