package com.zenvavia.de.model;

/**
 * The Class Exam.
 */
public class Exam {

	/** The Constant TAG. */
	// loggings
	public static final String TAG = Exam.class.getSimpleName();

	/** The exam id. */
	// variables
	public int examId;

	/** The exam type. */
	public int examType;

	/** The content target id. */
	public int contentTargetId;

	/** The begin date. */
	public String beginDate;

	/** The end date. */
	public String endDate;

	/** The duration. */
	public int duration;

	/** The info. */
	public String info;

	/** The comment. */
	public String comment;

	/** The date updated. */
	public String dateUpdated;

	/** The show answer directly. */
	public int showAnswerDirectly;

	/** The dummy answer. */
	public int dummyAnswer;

	/** The questions count. */
	public int questionsCount = 0;

	/** The started date. */
	public String startedDate;

	/** The used count. */
	public int usedCount;

	/** The ended date. */
	public String endedDate;

	/**
	 * Instantiates a new exam.
	 */
	public Exam() {
	}

	/**
	 * Instantiates a new exam.
	 *
	 * @param examId
	 *            the exam id
	 * @param examType
	 *            the exam type
	 * @param contentTargetId
	 *            the content target id
	 * @param beginDate
	 *            the begin date
	 * @param endDate
	 *            the end date
	 * @param duration
	 *            the duration
	 * @param info
	 *            the info
	 * @param comment
	 *            the comment
	 * @param showAnswerDirectly
	 *            the show answer directly
	 * @param dummyAnswer
	 *            the dummy answer
	 */
	public Exam(int examId, int examType, int contentTargetId, String beginDate, String endDate, int duration, String info, String comment, int showAnswerDirectly,
			int dummyAnswer) {
		// This constructor leaves dateUpdated, startedDate and endedDate null and usedCount at 0.
		// questionsCount keeps its initial 0. Those fields must be assigned separately.
		this.examId = examId;
		this.contentTargetId = contentTargetId;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.examType = examType;
		this.duration = duration;
		this.info = info;
		this.comment = comment;
		this.showAnswerDirectly = showAnswerDirectly;
		this.dummyAnswer = dummyAnswer;
	}

}
