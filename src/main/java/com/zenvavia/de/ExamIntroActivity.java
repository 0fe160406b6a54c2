/*
 * Shows the intro screen for one exam before it starts. onCreate reads the exam id and type from
 * the launching intent, loads the exam and counts its questions from the database, then fills the
 * views and attaches the button handlers. A mandatory exam that has already been used gets a
 * blocking dialog that closes the screen. Starting a mandatory exam first asks for confirmation,
 * while an optional one starts at once. Either way this screen closes and the exam screen opens
 * with the same "exam" and "ExamType" extras.
 */
package com.zenvavia.de;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Exam;

public class ExamIntroActivity extends FragmentActivity
{

	public static final String TAG = "com.zenvavia.de.ExamIntroActivity";

	TextView	mTxtTotalQuestionCount;
	TextView	mTxtTotalDuration;
	TextView	mTxtExamIntroductionDetail;
	TextView	mTxtExamName;

	Button		mBtnStartExam;
	Button		mBtnCancelExam;

	/**
	 * Stays 0 when the intent has no "exam" extra, and the database is then queried with id 0.
	 */
	int			mExamId			= 0;
	int			mQuestionCount	= 0;
	int			mExamType;

	Exam		mExam;
	MassMaticsDB db;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_exam_intro);
		try
		{
			Bundle arg = getIntent().getExtras();
			if (arg != null)
			{
				if (arg.containsKey("exam"))
				{
					// "ExamType" is read only when "exam" is present; otherwise mExamType keeps
					// the int default 0.
					mExamId = arg.getInt("exam");
					mExamType = arg.getInt("ExamType");
				}
			}

			db = new MassMaticsDB(this);
			db.openDB();
			mExam = db.getExamById(mExamId);
			mQuestionCount = db.getQuestionsByExamId(mExamId).size();
			// The database is closed before any view is filled, so setView works only from mExam
			// and mQuestionCount.
			db.closeDB();

			// Only mandatory exams are blocked once used (usedCount > 0); optional exams can be
			// repeated. The views below are still filled behind the dialog.
			if (mExam.usedCount > 0)
			{
				if (mExamType == MassMatics.EXAM_TYPE_MANDATORY)
				{
					showExamTakenDialog();
				}
			}

			// initializeViews must run first, because setView and eventHandlers use the fields it
			// assigns.
			initializeViews();
			setView();
			eventHandlers();
		}
		catch (Exception e)
		{
			// An exception from loading or setting up the views is only printed, and the inflated
			// layout stays as it is.
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void initializeViews()
	{
		mTxtExamName = (TextView) findViewById(R.id.exam_intro_txt_name);
		mTxtExamIntroductionDetail = (TextView) findViewById(R.id.exam_intro_txt_instruction_detail);
		mTxtTotalQuestionCount = (TextView) findViewById(R.id.exam_intro_txt_total_question_count);
		mTxtTotalDuration = (TextView) findViewById(R.id.exam_intro_txt_total_duration);
		mBtnStartExam = (Button) findViewById(R.id.exam_intro_btn_start_exam);
		mBtnCancelExam = (Button) findViewById(R.id.exam_intro_btn_cancel_exam);
	}

	private void setView()
	{
		mTxtExamName.setText(mExam.info);
		mTxtExamIntroductionDetail.setText(mExam.comment);
		// Appends a fixed unit, so a duration of 45 shows as the label followed by "45 Minuten".
		mTxtTotalDuration.setText(getResources().getString(R.string.exam_intro_total_duration) + " " + mExam.duration + " Minuten");
		mTxtTotalQuestionCount.setText(getResources().getString(R.string.exam_intro_total_question_count) + " " + mQuestionCount);

		// Any other type value keeps the layout's default title and button text.
		if (mExamType == MassMatics.EXAM_TYPE_OPTIONAL)
		{
			((TextView) findViewById(R.id.exam_intro_txt_title)).setText(getResources().getString(R.string.exam_intro_title_ubungen));
			mBtnStartExam.setText(getResources().getString(R.string.exam_intro_exam_start_ubungen));

		}
		else if (mExamType == MassMatics.EXAM_TYPE_MANDATORY)
		{
			((TextView) findViewById(R.id.exam_intro_txt_title)).setText(getResources().getString(R.string.exam_intro_title_klausur));
			mBtnStartExam.setText(getResources().getString(R.string.exam_intro_exam_start_klausur));
		}
	}

	private void eventHandlers()
	{
		mBtnStartExam.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mExamType == MassMatics.EXAM_TYPE_MANDATORY)
				{
					showExamStartConfirmationDialog();
				}
				else
				{
					// Closes this intro before the exam screen starts, so returning from the exam
					// does not come back here.
					onBackPressed();
					Intent intent = new Intent(ExamIntroActivity.this, ExamActivity.class);
					intent.putExtra("exam", mExamId);
					intent.putExtra("ExamType", mExamType);
					startActivity(intent);
				}
			}
		});

		mBtnCancelExam.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	public void showExamStartConfirmationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Klausur starten?").setMessage("Die Klausur wird jetzt gestartet und kann danach nicht noch einmal bearbeitet werden.")
				.setPositiveButton("Jetzt starten", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Confirming closes the dialog and this intro, then opens the exam with
						// the same extras as the optional path.
						dialog.cancel();
						onBackPressed();
						Intent intent = new Intent(ExamIntroActivity.this, ExamActivity.class);
						intent.putExtra("exam", mExamId);
						intent.putExtra("ExamType", mExamType);
						startActivity(intent);
					}
				}).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Declining only dismisses the dialog and leaves the intro open.
						dialog.cancel();
					}
				});

		// Create the AlertDialog object and show it
		AlertDialog alert = builder.create();
		
		alert.show();
	}

	private void showExamTakenDialog()
	{
		// Stays empty for a type that is neither optional nor mandatory.
		String message = "";
		if (mExamType == MassMatics.EXAM_TYPE_OPTIONAL)
			message = getResources().getString(R.string.exam_taken_dialog_message_ubungen);
		else if (mExamType == MassMatics.EXAM_TYPE_MANDATORY)
			message = getResources().getString(R.string.exam_taken_dialog_message_klausur);
		// Not cancelable: only its button, which closes this screen, dismisses it.
		new AlertDialog.Builder(this).setTitle(R.string.exam_taken_dialog_title).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.exam_taken_dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
						// Closes the intro, so a used mandatory exam cannot be started from this
						// screen.
						finish();
					}
				}).show();
	}

}
