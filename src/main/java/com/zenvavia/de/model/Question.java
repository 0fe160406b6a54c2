/*
 * Holds one question's text, the problem of its exercise, difficulty, duration, behavior, update
 * date, tags and display order, plus its solutions. Every constructor creates an empty solutions
 * list, so callers can add QuestionSolution items right after construction without a null check.
 */
package com.zenvavia.de.model;

import java.util.ArrayList;

/**
 * The Class Question.
 */
public class Question {

	/** The Constant TAG. */
	// loggings
	public static final String TAG = Question.class.getSimpleName();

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

	/**
	 * Stays 0 unless the nine-argument constructor is used or the field is set directly.
	 */
	public int displayOrder;

	// question show mc or not
	public int showMc;

	public ArrayList<QuestionSolution> solutions;

	public Question() {
		solutions = new ArrayList<QuestionSolution>();
	}

	/**
	 * Leaves exerciseId, displayOrder and showMc at 0.
	 */
	public Question(int questionId, String problem, String exerciseProblem, int difficulty, int duration, String behavior, String dateUpdated, String tagsComplete) {
		this.questionId = questionId;
		this.problem = problem;
		this.exerciseProblem = exerciseProblem;
		this.difficulty = difficulty;
		this.duration = duration;
		this.behavior = behavior;
		this.dateUpdated = dateUpdated;
		this.tagsComplete = tagsComplete;
		solutions = new ArrayList<QuestionSolution>();
	}

	/**
	 * Sets the same fields as the eight-argument constructor plus displayOrder; exerciseId and
	 * showMc stay 0.
	 */
	public Question(int questionId, String problem, String exerciseProblem, int difficulty, int duration, String behavior, String dateUpdated, String tagsComplete, int displayOrder) {
		this.questionId = questionId;
		this.problem = problem;
		this.exerciseProblem = exerciseProblem;
		this.difficulty = difficulty;
		this.duration = duration;
		this.behavior = behavior;
		this.dateUpdated = dateUpdated;
		this.tagsComplete = tagsComplete;
		this.displayOrder = displayOrder;
		solutions = new ArrayList<QuestionSolution>();
	}

}
