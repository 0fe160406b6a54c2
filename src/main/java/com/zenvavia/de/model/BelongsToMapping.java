package com.zenvavia.de.model;

/**
 * One mapping row that ties a question to a structure, an exercise and a theory, with a display
 * order. mappingId is a string while the other ids are ints.
 */
public class BelongsToMapping {

	/** The Constant TAG. */
	// loggings
	public static final String TAG = BelongsToMapping.class.getSimpleName();

	/** The question id. */
	// variables
	public int questionId;

	/** The structure id. */
	public int structureId;

	/** The exercise id. */
	public int exerciseId;

	/** The theory id. */
	public int theoryId;

	/** The display order. */
	public int displayOrder;

	/** The mapping id. */
	public String mappingId;

	/**
	 * Instantiates a new belongs to mapping.
	 */
	public BelongsToMapping() {

	}

	/**
	 * Instantiates a new belongs to mapping.
	 *
	 * @param questionId
	 *            the question id
	 * @param structureId
	 *            the structure id
	 * @param exerciseId
	 *            the exercise id
	 * @param theoryId
	 *            the theory id
	 * @param displayOrder
	 *            the display order
	 * @param mappingId
	 *            the mapping id
	 */
	public BelongsToMapping(int questionId, int structureId, int exerciseId, int theoryId, int displayOrder, String mappingId)

	{
		this.questionId = questionId;
		this.structureId = structureId;
		this.exerciseId = exerciseId;
		this.theoryId = theoryId;
		this.displayOrder = displayOrder;
		this.mappingId = mappingId;
	}
}
