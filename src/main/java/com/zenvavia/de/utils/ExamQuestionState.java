package com.zenvavia.de.utils;

import com.zenvavia.de.ExamActivity;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.MCQuestion;
import com.zenvavia.de.model.Question;
import com.zenvavia.de.model.QuestionSolution;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one exam's multiple-choice state: which questions are shown, answered and correct, and
 * which solutions are selected.
 */
public class ExamQuestionState
{
	// What kind of state do we have?
	private int examType = MassMatics.EXAM_TYPE_OPTIONAL;
	private int showAnswersDirectly = 1;
	private int dummyAnswer = 0;
	public enum MCExerciseSolvedState { MCExerciseSolvedStateCorrect, MCExerciseSolvedStateWrong, MCExerciseSolvedStateIncomplete };
	
	// Is there an initial question?
	public boolean firstMCQuestionDisplayed = false;
	
	// What is the state of solving this exercise?
	public MCExerciseSolvedState solvedState = MCExerciseSolvedState.MCExerciseSolvedStateIncomplete;
	public boolean allQuestionsAnswered = false;
	
	// The current state of multiple choice questions
	public ArrayList<MCQuestion> mcQuestions;
	
	// The Exam Activity
	public ExamActivity mExamAct;

	// The logger tag
	private static final String TAG = "ExamQuestionState";

	
	//---------------------------
	// Construction from questions
	//---------------------------

	public ExamQuestionState()
	{
	}
	
	public ExamQuestionState(ArrayList<Question> nQuestions, ExamActivity nExamAct, int nDummyAnswer)
	{
		mExamAct = nExamAct;
		dummyAnswer = nDummyAnswer;
		
		initWithQuestions(nQuestions);
	}
	
	//---------------------------
	// Basic initialization
	//---------------------------

	public void initWithQuestions(ArrayList<Question> nQuestions)
	{
		firstMCQuestionDisplayed = false;
		mcQuestions = new ArrayList<MCQuestion>();
		allQuestionsAnswered = false;
		solvedState = MCExerciseSolvedState.MCExerciseSolvedStateIncomplete;
		
		// Dummy solution IDs count down from 0 (0, -1, -2, ...), one per question, so they never
		// repeat within the exam.
		int virtualSolutionID = 0;
		
		for (int i=0;i<nQuestions.size();i++)
		{
			final Question currentQuestion = nQuestions.get(i);
			
			// Copy the original question
			MCQuestion nQuestion = new MCQuestion();
			
			nQuestion.questionId = currentQuestion.questionId;
			nQuestion.problem = currentQuestion.problem;
			nQuestion.exerciseProblem = currentQuestion.exerciseProblem;
			nQuestion.difficulty = currentQuestion.difficulty;
			nQuestion.duration = currentQuestion.duration;
			nQuestion.behavior = currentQuestion.behavior;
			nQuestion.dateUpdated = currentQuestion.dateUpdated;
			nQuestion.tagsComplete = currentQuestion.tagsComplete;
			nQuestion.displayOrder = currentQuestion.displayOrder;
			nQuestion.showMc = currentQuestion.showMc;
			
			// Set the solutions - first shuffle so they appear in a random order
			Collections.shuffle(currentQuestion.solutions);
			
			// If we have a dummy answer, add it with a non-positive virtual ID
			if (dummyAnswer == 1)
			{
				// mExamAct must be set when dummyAnswer is 1, because the text comes from its
				// resources.
				QuestionSolution dummySolution = new QuestionSolution(virtualSolutionID, currentQuestion.questionId, mExamAct.getResources().getString(R.string.dummy_solution_text), "", "", "");
				currentQuestion.solutions.add(dummySolution);
				virtualSolutionID--;
			}
			
			nQuestion.solutions = currentQuestion.solutions;
			
			// Additional initializing information
			nQuestion.isDisplayed = false;
			nQuestion.isAnswered = false;
			
			for (int j=0;j<nQuestion.solutions.size();j++)
			{
				nQuestion.solutions.get(j).isSelected = false;
			}
			
			// Add the new MCQuestion
			mcQuestions.add(nQuestion);
		}
	}
	
	//---------------------------
	// Interaction with the activity
	//---------------------------
	
	// We check at every question if it is displayed
	public boolean isMCQuestionDisplayedForIndex(int index)
	{
		// An index at or past the end logs a warning and returns false.
		if (index < mcQuestions.size())
		{
			return mcQuestions.get(index).isDisplayed;
		} else
			Log.i(TAG, "WARNING: Tried to access mcQuestion out of bounds");
		
		return false;
	}
	
	// we have come to this question
	public void setMCQuestionDisplayed(int queID)
	{
		for (int i=0;i<mcQuestions.size();i++)
		{
			if (mcQuestions.get(i).questionId == queID)
			{
				// Non-MC questions re-evaluate completion before they are marked displayed.
				if (mcQuestions.get(i).showMc != 1) checkMCExerciseAnswered();
				
				mcQuestions.get(i).isDisplayed = true;
				break;
			}
		}
	}
	
	// We set solution IDs
	// We check by comparing with the current state of the MCExercise
	public void setMCSolutionIDsSelected(ArrayList<Integer> selectedIDs)
	{
		// An empty selection changes nothing and triggers no re-evaluation.
		if (selectedIDs.size() > 0)
		{
			// The IDs are matched against every question's solutions. Any question owning one of
			// the IDs becomes answered, and earlier selections are not cleared here.
			for (MCQuestion que : mcQuestions)
			{
				boolean answeredQuestion = false;
				ArrayList<Integer> questionSelectedIDs = new ArrayList<Integer>();

				for (QuestionSolution sol : que.solutions)
				{
					for (Integer selectedID : selectedIDs)
					{
						if (selectedID == sol.solutionId)
						{
							que.isAnswered = true;
							sol.isSelected = true;
							questionSelectedIDs.add(selectedID);
							answeredQuestion = true;
						}
					}
				}
				
				if (answeredQuestion)
				{
					boolean selectedCorrect = false;
					
					// Only this question's own IDs are judged (selectedIDs may hold those of other
					// questions of the exercise). Lenient is correct once any ID is correct. Strict
					// fails at once if the count differs from numberOfCorrectAnswers or any ID is
					// wrong. With strict and two correct answers, [5 true, 3 wrong] and [3, 5] both
					// give false.
					for (Integer selectedID : questionSelectedIDs)
					{						
						// If we have strict behaviour:
						if (que.behavior.equals("strict") && questionSelectedIDs.size() != que.numberOfCorrectAnswers())
						{
							selectedCorrect = false;
							break;
						}
						
						// If the solution is correct for certain:
						boolean singleSolutionCorrect = false;
						for (QuestionSolution sol : que.solutions)
						{
							if (sol.solutionId == selectedID)
							{
								String logV = sol.logicalValue;
								// "true" and "possible" both count as correct.
								if (logV.equals("true") || logV.equals("possible"))
								{
									singleSolutionCorrect = true;
								}
							}
						}
						
						// Possibility for selected correct:
						// Strict means it's only correct if the selected solution is a correct one
						if (que.behavior.equals("strict") && !singleSolutionCorrect)
						{
							selectedCorrect = false;
							break;
						}
						
						// Lowest requirement:
						if (que.behavior.equals("lenient") && singleSolutionCorrect)
						{
							selectedCorrect = true;
						}
						
						// One strict correct is enough
						if (que.behavior.equals("strict") && singleSolutionCorrect)
						{
							selectedCorrect = true;
						}
						
					}
					
					// Preserve selectedCorrect information
					if (que.isAnswered)
					{
						if (selectedCorrect)
						{
							que.isAnsweredCorrectly = true;
						} else
						{
							que.isAnsweredCorrectly = false;
						}
						
						Log.i(TAG, "Question " + que.questionId + " answered: " + que.isAnsweredCorrectly);
					}
				}
				
			}// for que
			
			checkMCExerciseAnswered();
		}
	}
	
	/**
	 * Only sets isSelected for one question. isAnswered, correctness and solvedState are left as
	 * they were.
	 */
	public void setMCSolutionIDsOnlySelected(ArrayList<Integer> selectedIDs, int queID)
	{
		if (selectedIDs.size() > 0)
		{
			for (int i=0;i<mcQuestions.size();i++)
			{
				MCQuestion que = mcQuestions.get(i);
				if (que.questionId == queID)
				{
					for (int j=0;j<que.solutions.size();j++)
					{
						QuestionSolution currentSol = que.solutions.get(j);
						boolean solutionSelected = false;
						
						for (Integer currentSelected : selectedIDs)
						{
							if (currentSelected == currentSol.solutionId)
							{
								solutionSelected = true;
							}
						}
						// Solutions not in the list are explicitly deselected.
						mcQuestions.get(i).solutions.get(j).isSelected = solutionSelected;
					}
				}
			}
		}
	}
	
	// Whenever we answer an mc question, we check if all answered now or not
	public void checkMCExerciseAnswered()
	{
		// Only questions with showMc == 1 must be answered.
		boolean allWereAnswered = true;
		for (MCQuestion que : mcQuestions)
		{
			if (!que.isAnswered && que.showMc == 1)
				allWereAnswered = false;
		}
		
		// All questions were answered: check for correctness
		// If a question is not shown as multiple choice, the exercise stays incomplete.
		if (allWereAnswered)
		{
			allQuestionsAnswered = true;
			
			boolean allCorrectAnswered = true;
			
			boolean allShown = true;
			for (MCQuestion que : mcQuestions)
			{
				if (que.showMc != 1)
					allShown = false;
					
				// Non-MC questions are skipped for correctness, and the loop stops at the first
				// wrong answer.
				if (!que.isAnsweredCorrectly && que.showMc==1)
				{
					allCorrectAnswered = false;
					break;
				}
			}
			
			// Was correct?
			
			if (allCorrectAnswered)
			{
				// All MC answers correct still stays Incomplete while any question is not shown as
				// MC.
				if (allShown)
				{
					solvedState = MCExerciseSolvedState.MCExerciseSolvedStateCorrect;
				}
				else
				{
					solvedState = MCExerciseSolvedState.MCExerciseSolvedStateIncomplete;
				}
			}
			else
			{
				solvedState = MCExerciseSolvedState.MCExerciseSolvedStateWrong;
			}
			
			// Notify the activity
			Log.i(TAG, " . . . . . . . . . . . . . . . . . . . . ");
			// Fires on every call that finds all MC questions answered, so repeated calls notify
			// the activity again.
			mExamAct.mcExerciseWasAnswered();
		}
		else
		{
			solvedState = MCExerciseSolvedState.MCExerciseSolvedStateIncomplete;
		}
		
		Log.i(TAG, "allWereAnswered : "+allWereAnswered);
		Log.i(TAG, "solvedState : "+solvedState);
	}
	
	/**
	 * Builds an inline script that fills a global JavaScript array "state", one object per
	 * question. logicalValue goes between single quotes unchanged, so it must not contain a quote.
	 */
	public String printStateToJavascript()
	{
		String commString = "";
		
		commString = commString + "<script type=\"text/javascript\">";
		commString = commString + "var state = [];";
		
		for (MCQuestion que : mcQuestions)
		{
			Log.i(TAG, "question id  : " + que.questionId);
			Log.i(TAG, "is displayed : " + que.isDisplayed);
			commString = commString + "var tempObj = {};";
			
			commString = commString + "tempObj['questionId'] = " + que.questionId + ";";
			commString = commString + "tempObj['isDisplayed'] = " + (que.isDisplayed ? "true" : "false") + ";";
			commString = commString + "tempObj['showMC'] = " + (que.showMc == 1 ? "true" : "false") + ";";
			commString = commString + "tempObj['isAnswered'] = " + (que.isAnswered ? "true" : "false") + ";";
			commString = commString + "tempObj['showAnswersDirectly'] = " + (showAnswersDirectly == 1 ? "true" : "false") + ";";
			// Only "lenient" disallows multiple answers. Any other behavior, "strict" included,
			// allows them.
			commString = commString + "tempObj['allowMultipleAnswers'] = " + (que.behavior.equals("lenient") ? "false" : "true") + ";";
			commString = commString + "tempObj['solutions'] = [];";
			
			for (QuestionSolution sol : que.solutions)
			{
				commString = commString + "var tempSolution = {};";
				commString = commString + "tempSolution['solutionId'] = " + sol.solutionId + ";";
				commString = commString + "tempSolution['isSelected'] = " + (sol.isSelected ? "true" : "false") + ";";
				commString = commString + "tempSolution['logicalValue'] = '" + sol.logicalValue + "';";
				
				commString = commString + "tempObj['solutions'].push(tempSolution);";
			}
			
			commString = commString + "state.push(tempObj);";
		}
		
		commString = commString + "</script>";
		
		return commString;
	}
	
	public void goNext()
	{
		
	}
	
	//---------------------------
	// Information
	//---------------------------
	
	public void setExamType(int nExamType)
	{
		// Changing the type also reloads related content from the database.
		examType = nExamType;
		
		// Load the related content for the first question
		setRelatedContent();
	}
	
	public int getExamType()
	{
		return examType;
	}
	
	public int getShowAnswersDirectly()
	{
		return showAnswersDirectly;
	}
	
	public void setShowAnswersDirectly(int nShowAnswersDirectly)
	{
		showAnswersDirectly = nShowAnswersDirectly;
	}
	
	public int getDummyAnswer()
	{
		return dummyAnswer;
	}
	
	public void setDummyAnswer(int nDummyAnswer)
	{
		dummyAnswer = nDummyAnswer;
	}
	
	public void setRelatedContent()
	{
		// Open database
		MassMaticsDB mDb = new MassMaticsDB(MassMatics.getAppContext());
		mDb.openDB();
		
		// Only the first question gets related content. mcQuestions must already be initialized;
		// the no-argument constructor leaves it null.
		if (mcQuestions.size() > 0)
		{
			MCQuestion que = mcQuestions.get(0);
			que.relatedContentList = mDb.contentRelatedToQuestion(que.questionId);
		}
		
		// Close database
		mDb.closeDB();
	}
	

}
