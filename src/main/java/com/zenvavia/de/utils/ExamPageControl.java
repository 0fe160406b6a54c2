/*
 * Holds the question states of an exam and tracks which page is current, with one page per state.
 */
package com.zenvavia.de.utils;

import java.util.ArrayList;

public class ExamPageControl
{
	// Public parameter interface
	public ArrayList<ExamQuestionState> exerciseStates;
	public int numberOfPages = 0;
	public int currentPage = 0;
	
	private String correctImageName = "correct_image.png";
	private String wrongImageName = "wrong_image.png";
	private String unansweredImageName = "unanswered_image.png";
	
	
	/**
	 * Leaves exerciseStates null and numberOfPages zero, since only the list constructor calls
	 * init.
	 */
	public ExamPageControl()
	{
	}
	
	public ExamPageControl(ArrayList<ExamQuestionState> _exerciseStates)
	{
		init(_exerciseStates);
	}
	
	private void init(ArrayList<ExamQuestionState> _exerciseStates)
	{
		numberOfPages = _exerciseStates.size();
		currentPage = 0;
		exerciseStates = _exerciseStates;
	}
	
	public void setCurrentPage(int _currentPage)
	{
		// Stored without checking against numberOfPages.
		currentPage = _currentPage;
		updateDots();
	}
	
	private void updateDots()
	{
	}
}
