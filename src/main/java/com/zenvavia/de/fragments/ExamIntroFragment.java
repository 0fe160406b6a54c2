/*
 * Introduces an exam before it starts. The exam id is parsed from the fragment tag, the Exam is
 * loaded from MassMaticsDB, and its name, instructions and duration are shown. Start pops this
 * fragment and launches ExamActivity with the id in the "exam" extra; cancel only pops. Setup runs
 * inside one try block, so any failure leaves a partly filled view that is still returned.
 */
package com.zenvavia.de.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavia.de.ExamActivity;
import com.zenvavia.de.R;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Exam;

public class ExamIntroFragment extends Fragment {

    public static final String TAG = "com.zenvavia.de.fragments.ExamIntroFragment";
    View mainView;

    MassMaticsDB db;
    Exam mExam;
    /**
     * Stays 0 if the tag cannot be parsed. Start would then send 0 as the exam id.
     */
    int mExamId = 0;


    TextView mTxtExamName;
    TextView mTxtExamIntroductionDetail;
    TextView mTxtTotalQuestionCount;
    TextView mTxtTotalDuration;

    Button mBtnStartExam;
    Button mBtnCancelExam;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mainView = inflater.inflate(R.layout.fragment_exam_intro, null);
        try {

            // The tag must be "Name|id". For example, "ExamIntroFragment|7" gives exam 7.
            mExamId = Integer.parseInt(getTag().split("\\|")[1].trim());
            db = new MassMaticsDB(getActivity());
            db.openDB();
            mExam = db.getExamById(mExamId);
            // The database is closed straight after the single read. The Exam object holds
            // everything the view needs.
            db.closeDB();

            initializeViews();
            setView();
            eventHandlers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initializeViews() {
        mTxtExamName = (TextView) mainView.findViewById(R.id.exam_intro_txt_name);
        mTxtExamIntroductionDetail = (TextView) mainView.findViewById(R.id.exam_intro_txt_instruction_detail);
        mTxtTotalQuestionCount = (TextView) mainView.findViewById(R.id.exam_intro_txt_total_question_count);
        mTxtTotalDuration = (TextView) mainView.findViewById(R.id.exam_intro_txt_total_duration);
        mBtnStartExam = (Button) mainView.findViewById(R.id.exam_intro_btn_start_exam);
        mBtnCancelExam = (Button) mainView.findViewById(R.id.exam_intro_btn_cancel_exam);
    }

    private void setView() {
        mTxtExamName.setText(mExam.info);
        mTxtExamIntroductionDetail.setText(mExam.comment);
        // For example, a duration of 45 gives the label, a space, then "45 Minuten".
        mTxtTotalDuration.setText(getResources().getString(R.string.exam_intro_total_duration) + " " + mExam.duration + " Minuten");
    }

    private void eventHandlers() {

        mBtnStartExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intro is removed from the back stack first, so leaving the exam screen
                // returns to the screen that was under it.
                getActivity().onBackPressed();
                Intent i = new Intent(getActivity(), ExamActivity.class);
                // ExamActivity reads the exam id from the "exam" extra.
                i.putExtra("exam", mExamId);
                startActivity(i);
            }
        });

        mBtnCancelExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

}
