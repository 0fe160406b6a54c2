package com.zenvavia.de.model;

/**
 * The Class RelatedContentMapping.
 */
public class RelatedContentMapping {

	/** The Constant TAG. */
	private static final String TAG = RelatedContentMapping.class.getSimpleName();

	/** The exercise id. */
	// variables
	public int exerciseId;

	/** The theory id. */
	public int theoryId;

	/** The structure id. */
	public int structureId;

	/**
	 * Instantiates a new related content mapping.
	 */
	public RelatedContentMapping() {
	}

	/**
	 * Instantiates a new related content mapping.
	 * 
	 * @param exerciseId
	 *            the exercise id
	 * @param theoryId
	 *            the theory id
	 * @param structureId
	 *            the structure id
	 */
	public RelatedContentMapping(int exerciseId, int theoryId, int structureId) {
		// All three links come from the arguments. The no-argument constructor leaves them at 0.
		this.exerciseId = exerciseId;
		this.theoryId = theoryId;
		this.structureId = structureId;
	}
}
