/*
 * Shows the exams of one exam type and content target, read from MassMaticsDB together with each
 * exam's question count, and opens ExamIntroActivity for the exam that is tapped. The type and
 * target come from the fragment arguments in onCreateView, which also builds the adapter over
 * examsList. onStart then reloads examsList and passes it to the adapter, so the counts are
 * current each time the fragment becomes visible. Back and logo taps both go back through the host
 * activity.
 */
package com.zenvavia.de.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavia.de.ExamIntroActivity;
import com.zenvavia.de.HomeActivity;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.ExamListAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Exam;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class ExamListFragment extends Fragment {

	public static final String TAG = ExamListFragment.class.getName();
	/**
	 * Built in the constructor and handed to ExamListAdapter; its callback returns false for every
	 * message, so nothing is handled here.
	 */
	public Handler mHandler;

	public boolean searchBarVisible = false;
	View mainView;
	/**
	 * Read from the arguments and used as query filters; Bundle.getInt yields 0 when a key is
	 * absent.
	 */
	int contentTargetId = 0, examType = 0;
	int count = 0;
	MassMaticsDB db;
	/**
	 * The click listener indexes this list by row position, so it must stay the list last given to
	 * the adapter.
	 */
	ArrayList<Exam> examsList;
	ListView listExams;
	ExamListAdapter adapter;
	TextView txtNoExamAvailable;

	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position,
				long arg3) {
			Exam selectedExam = examsList.get(position);
			openExam(selectedExam);

		}
	};

	public ExamListFragment() {
		// Runs before onCreateView, so mHandler already exists when it is passed to the adapter.
		setHandler();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onStart() {
		// Reloads on every start, for example after returning from ExamIntroActivity, so the list
		// and its counts reflect the database again.
		db.openDB();
		examsList = db.getExamListForExamType(examType, contentTargetId);

		// Each count is the size of the full question list for that exam; an exam with 12 stored
		// questions gets questionsCount 12.
		for (int i = 0; i < examsList.size(); i++) {
			examsList.get(i).questionsCount = db.getQuestionsByExamId(
					examsList.get(i).examId).size();
		}

		db.closeDB();
		adapter.refreshRecords(examsList);

		// The empty-list message is shown only when the query returned no exams.
		if (examsList.size() > 0) {
			txtNoExamAvailable.setVisibility(View.GONE);
		} else {
			txtNoExamAvailable.setVisibility(View.VISIBLE);
		}

		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_exam_list, null);

		
		try {

			Bundle args = getArguments();
			// Keys must match those the caller puts in the argument Bundle.
			contentTargetId = args.getInt("ContentTargetId");
			examType = args.getInt("ExamType");
			Log.i(TAG,"Fragment Count : "+getFragmentManager().getBackStackEntryCount());

			db = new MassMaticsDB(getActivity());
			db.openDB();
			// Same query and count loop as onStart, which follows this method when the fragment is
			// displayed.
			examsList = db.getExamListForExamType(examType, contentTargetId);

			for (int i = 0; i < examsList.size(); i++) {
				examsList.get(i).questionsCount = db.getQuestionsByExamId(
						examsList.get(i).examId).size();
			}

			db.closeDB();

			listExams = (ListView) mainView.findViewById(R.id.list_exam);
			adapter = new ExamListAdapter(getActivity(),
					R.layout.single_exam_item, examsList, mHandler);

			listExams.setAdapter(adapter);
			listExams.setOnItemClickListener(listClick);

			// Only EXAM_TYPE_MANDATORY gets the mandatory title; any other value, including a
			// missing 0, gets the optional one.
			if (examType == MassMatics.EXAM_TYPE_MANDATORY) {
				((TextView) mainView.findViewById(R.id.txt_action_title))
						.setText(getActivity().getResources().getString(
								R.string.exam_list_mandatory_title));
			} else {
				((TextView) mainView.findViewById(R.id.txt_action_title))
						.setText(getActivity().getResources().getString(
								R.string.exam_list_optional_title));
			}

			ImageView btnBack = (ImageView) mainView
					.findViewById(R.id.btn_action_back);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					getActivity().onBackPressed();
				}
			});

			ImageView imgLogo = (ImageView) mainView
					.findViewById(R.id.img_action_logo);
			imgLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});

			// Message when exam list is empty.
			txtNoExamAvailable = (TextView) mainView
					.findViewById(R.id.exam_list_txt_no_exam_available);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainView;
	}

	public void showHomePage() {
		
		HomeActivity hActivity = (HomeActivity) getActivity();
		// Assumes the host activity is a HomeActivity and posts an empty message with what set to
		// 130 to its handler.
		hActivity.mHandler.sendEmptyMessage(130);
		
	}

	public void setHandler() {
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				int msgId = msg.what;
				return false;
			}
		});

	}

	private void openExam(Exam selectedExam) {
		
		Intent intent = new Intent(getActivity(), ExamIntroActivity.class);
		// Only the exam id and type are passed; ExamIntroActivity must read the "exam" and
		// "ExamType" extras.
		intent.putExtra("exam", selectedExam.examId);
		intent.putExtra("ExamType", examType);
		startActivity(intent);

	}
	
	
	

}
