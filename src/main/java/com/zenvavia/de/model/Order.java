package com.zenvavia.de.model;

/**
 * The Class Order.
 */
public class Order {

	/** The Constant TAG. */
	// loggings
	public static final String TAG = Order.class.getSimpleName();

	/** The question id. */
	// variables
	public int questionId;

	/** The display order. */
	public int displayOrder;

	/** The exam id. */
	public int examId;

	/** If the Mc is to be shown for the question or not. */
	public int showMc;

	/**
	 * Instantiates a new order.
	 */
	public Order() {

	}

	/**
	 * Instantiates a new order.
	 *
	 * @param questionId
	 *            the question id
	 * @param displayOrder
	 *            the display order
	 * @param examId
	 *            the exam id
	 * @param mc
	 *            If the Mc is to be showed or not for the question
	 */
	public Order(int questionId, int displayOrder, int examId, int mc) {

		// All four fields are set here. The no-argument constructor leaves them all at 0.
		this.questionId = questionId;
		this.displayOrder = displayOrder;
		this.examId = examId;
		this.showMc = mc;
	}
}
