package com.zenvavia.de.model;

import java.util.ArrayList;

/**
 * The Class MCQuestion.
 */
public class MCQuestion {

	/** The Constant TAG. */
	// loggings
	public static final String TAG = MCQuestion.class.getSimpleName();

	// exercise
	public int exerciseId;

	/** The question id. */
	// variables
	public int questionId;

	/** The problem. */
	public String problem;

	/** The exercise problem. */
	public String exerciseProblem;

	/** The difficulty. */
	public int difficulty;

	/** The duration. */
	public int duration;

	/** The behavior. */
	public String behavior;

	/** The date updated. */
	public String dateUpdated;

	/** The tags complete. */
	public String tagsComplete;

	public int displayOrder;

	// question show mc or not
	public int showMc;

	public ArrayList<QuestionSolution> solutions = new ArrayList<QuestionSolution>();

	public ArrayList<RelatedContentMapping> relatedContentList = new ArrayList<RelatedContentMapping>();

	public boolean isDisplayed;
	public boolean isAnswered;
	public boolean isAnsweredCorrectly;

	/**
	 * Checks if is strict behavior.
	 *
	 * @return true, if is strict behavior
	 */
	public boolean isStrictBehavior() {
		// The match is exact and case-sensitive. A null behavior throws.
		return behavior.compareTo("strict") == 0 ? true : false;
	}

	/**
	 * Checks if is lenient behavior.
	 *
	 * @return the boolean
	 */
	public boolean isLenientBehavior() {
		return behavior.compareTo("lenient") == 0 ? true : false;
	}

	/**
	 * Checks for multiple correct answers.
	 *
	 * @return true, if successful
	 */
	public boolean hasMultipleCorrectAnswers() {
		// Counts solutions whose logicalValue is "true" or "possible". For example, true,
		// possible, false gives 2, which returns true. An empty list returns false.
		int result = 0;
		for (QuestionSolution s : solutions) {
			if (s.isCorrectOrPossible())
				result++;
		}
		return result > 1 ? true : false;
	}

	/**
	 * Uses the same count as hasMultipleCorrectAnswers and returns the number itself.
	 */
	public int numberOfCorrectAnswers() {
		int result = 0;
		for (QuestionSolution s : solutions) {
			if (s.isCorrectOrPossible())
				result++;
		}
		return result;
	}
}
