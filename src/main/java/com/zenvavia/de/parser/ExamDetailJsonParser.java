/*
 * Turns exam JSON into Exam, Question, QuestionSolution, BelongsToMapping and Order objects. Every
 * key is optional: a missing key leaves the local default of 0 or an empty string, and some keys
 * are also checked for JSON null. Each reader catches any exception, logs it and prints the trace.
 * The single-exam reader then returns null, while the list readers return whatever they built
 * before the failing element. readQuestions calls readSolutions for each question, so a question's
 * solutions are parsed in the same pass.
 */
package com.zenvavia.de.parser;

import com.zenvavia.de.model.BelongsToMapping;
import com.zenvavia.de.model.Exam;
import com.zenvavia.de.model.Order;
import com.zenvavia.de.model.Question;
import com.zenvavia.de.model.QuestionSolution;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamDetailJsonParser {

	private static final String TAG="ExamDetailJsonParser";
 
	/**
	 * begin_date and end_date stay empty here because this overload reads no date keys. duration
	 * and content_target_id have no null check, so a JSON null in either one throws, and the
	 * method returns null instead of an Exam.
	 */
	public Exam readExamMainDetail(JSONObject mJsonObject){
		try {
			int examId=0,examType=0,duration=0,contentTargetId=0,showAnswerDirectly=0,dummyAnswer=0;
			String begin_date="",end_date="",info="",comment="";
			if(mJsonObject.has("exam_id"))
				examId =mJsonObject.getInt("exam_id");
			if(mJsonObject.has("exam_type")&& !mJsonObject.isNull("exam_type"))
				examType =mJsonObject.getInt("exam_type");
			if(mJsonObject.has("duration"))
				duration =mJsonObject.getInt("duration");
			if(mJsonObject.has("content_target_id"))
				contentTargetId =mJsonObject.getInt("content_target_id");
			if(mJsonObject.has("info"))
				info =mJsonObject.getString("info");	
			if(mJsonObject.has("comment"))
				comment=mJsonObject.getString("comment");
			// show_answer_directly has three cases: absent gives 1, present but null gives 0, and
			// otherwise its value is used. So {} yields 1 and {"show_answer_directly": null}
			// yields 0.
			if(mJsonObject.has("show_answer_directly"))
				showAnswerDirectly =!mJsonObject.isNull("show_answer_directly")?mJsonObject.getInt("show_answer_directly"):0;
			else
				showAnswerDirectly =1;
			if(mJsonObject.has("dummy_answer")&& !mJsonObject.isNull("dummy_answer"))
				dummyAnswer =mJsonObject.getInt("dummy_answer");
				
			return new Exam(examId, examType, contentTargetId, begin_date, end_date, duration, info, comment, showAnswerDirectly, dummyAnswer);
		} catch (Exception e) {
			Log.e(TAG, "error occured"+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses each element with the same defaults as the single-object overload, but also reads
	 * begin_date and end_date and maps a null content_target_id to 0. An exception stops the loop,
	 * so a three-element array that fails on the second element gives a list holding one Exam.
	 */
	public ArrayList<Exam> readExamMainDetail(JSONArray ja){
		ArrayList<Exam> exams=new ArrayList<Exam>();
		try {
			for(int i=0;i<ja.length();i++)
			{
				JSONObject mJsonObject=ja.getJSONObject(i);
				int examId=0,examType=0,duration=0,contentTargetId=0,showAnswerDirectly=0,dummyAnswer=0;
				String begin_date="",end_date="",info="",comment="";
				if(mJsonObject.has("exam_id"))
					examId =mJsonObject.getInt("exam_id");
				if(mJsonObject.has("content_target_id"))
					contentTargetId =!mJsonObject.isNull("content_target_id")?mJsonObject.getInt("content_target_id"):0;
				if(mJsonObject.has("begin_date"))
					begin_date =mJsonObject.getString("begin_date");
				if(mJsonObject.has("end_date"))
					end_date =mJsonObject.getString("end_date");
				if(mJsonObject.has("exam_type")&& !mJsonObject.isNull("exam_type"))
					examType =mJsonObject.getInt("exam_type");
				if(mJsonObject.has("duration"))
					duration =mJsonObject.getInt("duration");
				
				if(mJsonObject.has("info"))
					info =mJsonObject.getString("info");	
				if(mJsonObject.has("comment"))
					comment=mJsonObject.getString("comment");
				if(mJsonObject.has("show_answer_directly"))
					showAnswerDirectly =!mJsonObject.isNull("show_answer_directly")?mJsonObject.getInt("show_answer_directly"):0;
				else
					showAnswerDirectly =1;
				if(mJsonObject.has("dummy_answer")&& !mJsonObject.isNull("dummy_answer"))
					dummyAnswer =mJsonObject.getInt("dummy_answer");
			
				Exam exam=new Exam(examId, examType, contentTargetId, begin_date, end_date, duration, info, comment, showAnswerDirectly, dummyAnswer);
				exams.add(exam);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "error occured"+e.getMessage());
			e.printStackTrace();
		}
		return exams;
	}

	/**
	 * The solutions key is required: getJSONArray throws when it is missing, which ends the loop
	 * and keeps only the earlier questions. A failure inside readSolutions is caught there and
	 * gives a shorter solution list instead.
	 */
	public ArrayList<Question> readQuestions(JSONArray questionJA) {
		ArrayList<Question> questions = new ArrayList<Question>();
		try{
			for(int i=0;i<questionJA.length();i++)
			{
				JSONObject je = questionJA.getJSONObject(i);
				int id=0,difficulty=0,duration=0;
				String problem="",exercise_problem="",behavior="",date_updated="",tags_complete="";
				if(je.has("question_id"))
					id =je.getInt("question_id");
				if(je.has("exercise_problem"))
					exercise_problem =je.getString("exercise_problem");
				if(je.has("problem"))
					problem =je.getString("problem");
				if(je.has("difficulty")&& !je.isNull("difficulty"))
					difficulty =je.getInt("difficulty");
				if(je.has("duration")&& !je.isNull("duration"))
					duration =je.getInt("duration");
				if(je.has("behavior"))
					behavior=je.getString("behavior");
				if(je.has("date_updated"))
					date_updated=je.getString("date_updated");
				if(je.has("tags_complete"))
					tags_complete=je.getString("tags_complete");
				Question object = new Question(id, problem, exercise_problem,difficulty, duration, behavior, date_updated, tags_complete);
				// readSolutions reads no question key of its own, so the parent's id is passed in
				// and stored on each solution. If question_id was absent, that id is 0.
				object.solutions = readSolutions(je.getJSONArray("solutions"), id);
				questions.add(object);
			}
		}catch (Exception e) {
			Log.e(TAG, "error occured"+e.getMessage());
			e.printStackTrace();
		}
		return questions;
	}

	/**
	 * Every value except the id is kept as a string. A missing key gives 0 or an empty string.
	 */
	public ArrayList<QuestionSolution> readSolutions(JSONArray solutionsJA,	int question_id) {
		ArrayList<QuestionSolution> solutions = new ArrayList<QuestionSolution>();
		try {
			for(int i=0;i<solutionsJA.length();i++)
			{
				JSONObject je = solutionsJA.getJSONObject(i);
				int id=0			;
				String solution="",explanation="",logical_value="",date_updated="";
				if(je.has("solution_id"))
					id =je.getInt("solution_id");
				if(je.has("explanation"))
					explanation =je.getString("explanation");
				if(je.has("solution"))
					solution =je.getString("solution");
				if(je.has("logical_value"))
					logical_value =je.getString("logical_value");	
				if(je.has("date_updated"))
					date_updated=je.getString("date_updated");
				QuestionSolution object = new QuestionSolution(id,question_id, solution, explanation, logical_value, date_updated);
				solutions.add(object);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "error occured"+e.getMessage());
			e.printStackTrace();
		}
		return solutions;
	}

	/**
	 * The mapping id is read as a string, while the other ids are ints. A null structure_id,
	 * exercise_id or theory_id becomes 0, so 0 stands for an unset link. question_id and
	 * display_order have no null check.
	 */
	public ArrayList<BelongsToMapping> readBelongsToMapping(JSONArray belongsToMappingJA) {
		ArrayList<BelongsToMapping> belongsToMappings = new ArrayList<BelongsToMapping>();
		try {
			for(int i=0;i<belongsToMappingJA.length();i++)
			{
				JSONObject je = belongsToMappingJA.getJSONObject(i);
				int question_id=0,structure_id=0,exercise_id=0,theory_id=0,display_order=0;
				String id="";
				if(je.has("id"))
					id =je.getString("id");
				if(je.has("question_id"))
					question_id =je.getInt("question_id");
				if(je.has("structure_id")&&!je.isNull("structure_id"))
					structure_id =je.getInt("structure_id");
				if(je.has("exercise_id")&&!je.isNull("exercise_id"))
					exercise_id =je.getInt("exercise_id");
				if(je.has("theory_id")&&!je.isNull("theory_id"))
					theory_id =je.getInt("theory_id");
				if(je.has("display_order"))
					display_order =je.getInt("display_order");
				BelongsToMapping object = new BelongsToMapping(question_id, structure_id, exercise_id, theory_id, display_order, id);
				belongsToMappings.add(object);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "error occured"+e.getMessage());
			e.printStackTrace();
		}
		return belongsToMappings;
	}
	
	/**
	 * Builds one Order per element from question_id, display_order, exam_id and show_mc, each
	 * defaulting to 0 when absent. The constructor takes display_order second, before exam_id.
	 */
	public ArrayList<Order> readOrder(JSONArray orderJA) {
		ArrayList<Order> orders= new ArrayList<Order>();
		try {
			for(int i=0;i<orderJA.length();i++)
			{
				JSONObject je = orderJA.getJSONObject(i);
				int question_id=0,exam_id=0,show_mc=0,display_order=0;
				if(je.has("question_id"))
					question_id =je.getInt("question_id");
				if(je.has("display_order"))
					display_order =je.getInt("display_order");
				if(je.has("exam_id"))
					exam_id =je.getInt("exam_id");
				if(je.has("show_mc"))
					show_mc =je.getInt("show_mc");
				Order object = new Order(question_id, display_order, exam_id, show_mc);
				orders.add(object);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occured"+e.getMessage());
			e.printStackTrace();
		}
		return orders;
	}

	
}
