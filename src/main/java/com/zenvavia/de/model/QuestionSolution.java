package com.zenvavia.de.model;

/**
 * The Class QuestionSolution.
 */
public class QuestionSolution {

	/** The Constant TAG. */
	// loggings
	public static final String TAG = QuestionSolution.class.getSimpleName();

	/** The solution id. */
	// variables
	public int solutionId;

	/** The question id. */
	public int questionId;

	/** The solution. */
	public String solution;

	/** The explanation. */
	public String explanation;

	/** The logical value. */
	public String logicalValue;

	/** The date updated. */
	public String dateUpdated;

	/** User's choice in the test. */
	public boolean isSelected = false;

	/**
	 * Instantiates a new question solution.
	 */
	public QuestionSolution() {
	}

	/**
	 * Instantiates a new question solution.
	 *
	 * @param solutionId
	 *            the solution id
	 * @param questionId
	 *            the question id
	 * @param solution
	 *            the solution
	 * @param explanation
	 *            the explanation
	 * @param logicalValue
	 *            the logical value
	 * @param dateUpdated
	 *            the date updated
	 */
	public QuestionSolution(int solutionId, int questionId, String solution, String explanation, String logicalValue, String dateUpdated) {
		this.solutionId = solutionId;
		this.questionId = questionId;
		this.solution = solution;
		this.explanation = explanation;
		this.logicalValue = logicalValue;
		this.dateUpdated = dateUpdated;
	}

	/**
	 * Checks for explanation.
	 *
	 * @return true, if successful
	 */
	public boolean hasExplanation() {
		// An explanation counts only if its trimmed length is at least 2: "-" gives false and "ok"
		// gives true. A null explanation gives false.
		return explanation != null && !explanation.trim().equals("") && explanation.trim().length() > 1;
	}

	/**
	 * Checks if is correct or possible.
	 *
	 * @return true, if it is correct or possible
	 */
	public boolean isCorrectOrPossible() {
		// Only an exact, case-sensitive "true" or "possible" counts, so "TRUE" gives false. A null
		// logicalValue throws.
		return (logicalValue.compareTo("true") == 0 || logicalValue.compareTo("possible") == 0) ? true : false;
	}
}
