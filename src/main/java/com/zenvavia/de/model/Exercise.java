package com.zenvavia.de.model;

import com.zenvavia.de.utils.Log;

import org.json.JSONObject;

/**
 * The Class Exercise.
 */
public class Exercise {

	/** The Constant TAG. */
	// loggings
	public static final String TAG = Exercise.class.getSimpleName();

	/** The id. */
	// variables
	public int id;

	/** The parent_id. */
	public int parent_id;

	/** The structure_id. */
	public int structure_id;

	/** The problem single. */
	public String problemSingle;

	/** The problem multiple. */
	public String problemMultiple;

	/** The problem. */
	public String problem;

	/** The solution. */
	public String solution;

	/** The difficulty. */
	public int difficulty;

	/** The duration. */
	public int duration;

	/** The has many solutions. */
	public boolean hasManySolutions;

	/** The last update. */
	public String lastUpdate;

	/** The is processed. */
	public boolean isProcessed;

	/** The is loaded. */
	public boolean is_loaded;

	public String loadedHtml;

	/** The is solved. */
	public boolean isSolved;

	/**
	 * Convert an jsonObject to exercise.
	 *
	 * @param obj
	 *            the the jsonObject
	 * @return the exercise
	 */
	public static Exercise convertToExercise(JSONObject obj) {
		// On any parse error the partly filled exercise is still returned. Fields after the
		// failing key keep their defaults.
		Exercise exercise = new Exercise();
		try {
			exercise.id = obj.getInt("exercise_id");

			if (obj.has("parent_id")) {
				// A parent_id that is absent or the text "null" in any case becomes -1. JSON null
				// also reads as "null" through getString, so it maps to -1 too.
				exercise.parent_id = obj.getString("parent_id").equalsIgnoreCase("null") ? -1 : obj.getInt("parent_id");
			} else {
				exercise.parent_id = -1;
			}

			// The structure is always 1 here. convertToExerciseWithStructureId takes the structure
			// from the caller instead.
			exercise.structure_id = 1;
			exercise.problemSingle = obj.getString("text_problem_single");
			exercise.problemMultiple = obj.getString("text_problem_multiple");
			exercise.problem = obj.getString("problem");
			exercise.solution = obj.getString("solution");
			exercise.difficulty = obj.getInt("difficulty");
			exercise.duration = obj.getInt("duration");
			exercise.lastUpdate = obj.getString("date_updated");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error in convertToExercise : " + e.getMessage());
		}
		return exercise;
	}

	/**
	 * Same parsing as convertToExercise, except structure_id comes from the argument.
	 */
	public static Exercise convertToExerciseWithStructureId(JSONObject obj, int structureId) {
		Exercise exercise = new Exercise();
		try {
			exercise.id = obj.getInt("exercise_id");

			if (obj.has("parent_id")) {
				exercise.parent_id = obj.getString("parent_id").equalsIgnoreCase("null") ? -1 : obj.getInt("parent_id");
			} else {
				exercise.parent_id = -1;
			}

			exercise.structure_id = structureId;
			exercise.problemSingle = obj.getString("text_problem_single");
			exercise.problemMultiple = obj.getString("text_problem_multiple");
			exercise.problem = obj.getString("problem");
			exercise.solution = obj.getString("solution");
			exercise.difficulty = obj.getInt("difficulty");
			exercise.duration = obj.getInt("duration");
			exercise.lastUpdate = obj.getString("date_updated");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error in convertToExercise : " + e.getMessage());
		}
		return exercise;
	}

	/**
	 * Convert an jsonObject to exercise.
	 *
	 * @param obj
	 *            the the jsonObject
	 * @param structId
	 *            the s structure id
	 * @return the exercise
	 */
	public static Exercise convertToSampleExercise(JSONObject obj, int structId) {
		Exercise exercise = new Exercise();
		try {
			exercise.id = obj.getInt("exercise_id");
			// Unlike the two converters above, this one requires parent_id. If the key is missing,
			// parsing stops here and every later field keeps its default.
			exercise.parent_id = obj.getString("parent_id").equalsIgnoreCase("null") ? -1 : obj.getInt("parent_id");
			exercise.structure_id = structId;
			exercise.problemSingle = obj.getString("text_problem_single");
			exercise.problemMultiple = obj.getString("text_problem_multiple");
			exercise.problem = obj.getString("problem");
			exercise.solution = obj.getString("solution");
			exercise.difficulty = obj.getInt("difficulty");
			exercise.duration = obj.getInt("duration");
			exercise.hasManySolutions = false;
			exercise.lastUpdate = obj.getString("date_updated");

			Log.i(TAG, "convertToSampleExercise Complete : " + exercise.id);
		} catch (Exception e) {
			Log.e(TAG, "Error in convertToExercise : " + e.getMessage());
		}
		return exercise;
	}
}
