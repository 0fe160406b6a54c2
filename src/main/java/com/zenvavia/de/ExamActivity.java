/*
 * Runs one timed exam: it loads the exam and its questions from the local database, groups the
 * mapped questions into one ExamQuestionState per exercise, and shows each state as a ViewPager
 * page with a row of status dots. A Timer recomputes the remaining time from the wall clock on its
 * own thread and posts messages to mHandler, which updates the time text on the main thread and,
 * for mandatory exams, opens the finish dialog at time-out. The exam can end by time-out, by every
 * exercise being answered, or through the options menu. These paths share isExamFinished, which
 * stops the timer for good, and isFeedbackSent, which is checked before each results upload.
 * onCreate must load data before building states, and build states and views before the dots.
 */
package com.zenvavia.de;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.fragments.SingleQuestionFragment;
import com.zenvavia.de.model.Exam;
import com.zenvavia.de.model.MCQuestion;
import com.zenvavia.de.model.Question;
import com.zenvavia.de.model.QuestionSolution;
import com.zenvavia.de.synchronize.StartupSync;
import com.zenvavia.de.utils.ExamQuestionState;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the int extras "exam" (the exam id) and "ExamType" from the starting intent; both drive
 * every later step.
 */
public class ExamActivity extends FragmentActivity {
    public static final String TAG = "ExamActivity";
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * Set by fillExamState to the number of exercise states and read by the adapter's getCount and
     * by goToNextPage. Being static, it is one value for the class, not one per instance.
     */
    private static int NUM_PAGES = 1;

    Exam mExam;
    int mExamType;
    /**
     * Questions returned for the exam's question ids, in database order; fillExamState groups
     * consecutive entries by exerciseId.
     */
    ArrayList<Question> mQuestionsMappedList;
    ArrayList<Question> mQuestionsList;
    /**
     * One entry per page: index i is pager position i and indicator child i.
     */
    ArrayList<ExamQuestionState> exerciseStates;

    /**
     * Checked before every sendMetaDataForExamResults call and set true after each finish path, so
     * one activity sends results at most once.
     */
    private boolean isFeedbackSent = false;
    public boolean isExamFinished = false; // becomes true once the exam is over


    LinearLayout llExamOptions, llExamOptionsBackground;

    Button btnAbortExam, btnFinishExam;

    RelativeLayout mRlPageIndicatorContainer;

    TextView txtExamTime;

    ImageView imgGear;

    Timer autoUpdate;
    /**
     * Exam length in minutes; 45 gives remainTime = 45 * 60 * 1000 = 2,700,000 ms.
     */
    int duration = 0;
    int mExamId = 0;

    /**
     * Reset at the end of initializeData. The timer measures elapsed wall time from it, so time
     * spent paused still counts against the exam.
     */
    Date examStartTime = new Date();
    MassMaticsDB db;

    /**
     * Incremented once per timer tick.
     */
    public int timeIndex = 0;
    /**
     * Milliseconds left. The timer thread writes it; the handler and the finish button read it on
     * the main thread.
     */
    public long remainTime = 0;

    /**
     * Values for Message.what. SET_REMAIN_TIME has no case in the handler, so a message with that
     * code changes nothing.
     */
    public static final int SHOW_EXAM_MENU = 660;
    public static final int SET_REMAIN_TIME = 650;
    public static final int SET_REMAIN_TIME_TEXT = 651;
    public static final int SHOW_EXAM_FINISH_DIALOG = 652;

    /**
     * Built without a Looper while the activity is constructed, so it runs on the main thread. The
     * Timer thread posts here because views may only be touched on that thread.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case SET_REMAIN_TIME_TEXT:
                    // Ticks still queued when the exam ended must not replace its end text.
                    if (isExamFinished)
                        break;
                    if (remainTime > 0) {
                        // Floors to whole minutes, rounds down to a multiple of 5, then adds 5.
                        // For 44.9 minutes left: 44 becomes 40, then 45. For 4 minutes: 0, then 5.
                        // An exact 10:00 shows 15.
                        long remainMin = remainTime / (60 * 1000);
                        remainMin = (remainMin / 5) * 5 + 5;
                        txtExamTime.setText(getString(R.string.Exam_Remain_Duration).replace("{X}", String.valueOf(remainMin)));
                    } else {
                        txtExamTime.setText(getString(R.string.Exam_Time_Over_Title));
                    }
                    break;

                // The timer sends this only for mandatory exams. When answers are not shown
                // directly, selections are pushed to the states and pages rebuilt before the
                // dialog opens.
                case SHOW_EXAM_FINISH_DIALOG:
                    if (mExam.showAnswerDirectly == 0) {
                        showSolutionsAllAtOnce();
                    }
                    showFinishExamDialog();

                    if (mExamType == MassMatics.EXAM_TYPE_MANDATORY) {
                        txtExamTime.setText("Klausur vorbei");
                    } else {
                        txtExamTime.setText("Übung vorbei");
                    }
                    break;

                // Toggles the options panel and its background overlay together, the same way the
                // gear icon does.
                case SHOW_EXAM_MENU:
                    if (llExamOptions.getVisibility() == View.VISIBLE) {
                        llExamOptions.setVisibility(View.GONE);
                        llExamOptionsBackground.setVisibility(View.GONE);
                    } else {
                        llExamOptions.setVisibility(View.VISIBLE);
                        llExamOptionsBackground.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exam);

        mPager = (ViewPager) findViewById(R.id.pager);

        // The v13 FragmentStatePagerAdapter works with the framework FragmentManager, hence
        // getFragmentManager rather than the support one.
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Dots are redrawn on each page change so the highlighted dot follows the pager.
                setCurrentPageIndicator();

                invalidateOptionsMenu();
            }
        });

        Bundle extras = getIntent().getExtras();

        mExamId = extras.getInt("exam");
        mExamType = extras.getInt("ExamType");

        // initializeData must run first, since fillExamState reads mQuestionsMappedList and mExam
        // and sets NUM_PAGES.
        initializeData();
        fillExamState();

        initializeViews();
        viewEventListeners();

        Log.i(TAG, " - - - - - - - - - - - - AFter INIT Timer - - - - - - - - - - - - ");
        // Needs exerciseStates from fillExamState and the container found in initializeViews.
        generatePageIndicator();
        // onResume calls autoUpdateExamTimer again right after this. Each call cancels the
        // previous Timer first, so only one keeps ticking.
        setTimerForExam();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, ". . . . . . . . ON PAUSE . . . . . . . .");
        // Stops ticks while paused. Because remainTime is derived from examStartTime, the first
        // tick after resuming catches up on the time lost.
        if (autoUpdate != null) {
            autoUpdate.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, ". . . . . . . . ON RESUME . . . . . . . .");
        // A finished exam keeps its timer stopped.
        if (!isExamFinished)
            autoUpdateExamTimer();
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, ". . . . . . . . ON STOP . . . . . . . .");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, ". . . . . . . . ON RESTART . . . . . . . .");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, ". . . . . . . . ON START . . . . . . . .");
        super.onStart();
    }

    /**
     * Loads everything from one open database session and closes it. Later writes reopen and close
     * around each call.
     */
    private void initializeData() {
        db = new MassMaticsDB(this);
        db.openDB();

        mExam = db.getExamById(mExamId);

        // A usedCount above 1 marks the feedback as already sent. finishExam,
        // finishExamWithTitle and showFinishExamDialog then skip sending results.
        if (mExam.usedCount > 1) {
            isFeedbackSent = true;
        }

        // startedDate here and endedDate in the finish paths are set on the in-memory Exam, which
        // is the object handed to sendMetaDataForExamResults.
        mExam.startedDate = MassMatics.getDateTimeInUTC();

        mQuestionsList = db.getQuestionsByExamId(mExamId); // -> with questionIds

        // Builds a comma list of ids. For ids 4, 7, 9 the loop gives "4,7,9," and the substring
        // cuts at the last comma, giving "4,7,9". At least one question is needed, since with none
        // lastIndexOf returns -1 and substring throws.
        String questionIds = "";
        for (int i = 0; i < mQuestionsList.size(); i++) {
            questionIds += mQuestionsList.get(i).questionId + ",";
        }

        Log.i(TAG, "questionIds : " + questionIds);
        questionIds = questionIds.substring(0, questionIds.lastIndexOf(","));
        Log.i(TAG, "questionIds : " + questionIds);

        mQuestionsMappedList = db.belongsToMappedQuestionsToQuestionIds(questionIds);

        Log.i(TAG, "mExamId : " + mExamId);
        Log.i(TAG, "mQuestionsList.size() : " + mQuestionsList.size());
        Log.i(TAG, "mQuestionsMappedList.size() : " + mQuestionsMappedList.size());

        db.closeDB();

        duration = mExam.duration;
        // Milliseconds; the first timer tick replaces it with a wall-clock value.
        remainTime = duration * 1000 * 60;

        // Overwrites the field's initial value, so the exam clock starts once loading is done.
        examStartTime = new Date();
    }

    private void fillExamState() { // -> groups the mapped questions by exercise into ExamQuestionState objects,
        // in order to have all data about current question and answer in one object
        exerciseStates = new ArrayList<>();

        // No mapped questions leaves exerciseStates empty and NUM_PAGES at 0.
        if (mQuestionsMappedList.size() > 0) {
            int exerciseId = mQuestionsMappedList.get(0).exerciseId;
            ArrayList<Question> tempQuestionMapped = new ArrayList<>();
            for (int i = 0; i < mQuestionsMappedList.size(); i++) {
                Question question = mQuestionsMappedList.get(i);
                // A new group starts when exerciseId changes. With ids 3, 3, 5 the loop emits [q0,
                // q1], and the trailing block below emits [q2]. An id of 0 forces a split, so ids
                // 0, 0, 0 give three single-question pages.
                if ((question.exerciseId != exerciseId) || (exerciseId == 0)) {
                    // Only the first question finds the list empty. It is added without updating
                    // exerciseId, which already holds its id.
                    if (tempQuestionMapped.size() != 0) {
                        ExamQuestionState exerciseState = new ExamQuestionState(tempQuestionMapped, this, mExam.dummyAnswer);
                        exerciseState.setExamType(mExamType);
                        exerciseState.setShowAnswersDirectly(mExam.showAnswerDirectly);
                        exerciseState.setDummyAnswer(mExam.dummyAnswer);

                        exerciseStates.add(exerciseState);
                        tempQuestionMapped.clear();
                        tempQuestionMapped = new ArrayList<>();
                    } else {
                        tempQuestionMapped.add(question);
                        continue;
                    }
                }
                tempQuestionMapped.add(question);
                exerciseId = question.exerciseId;
            }

            // Emits the last group. Every iteration ends by adding a question, so the list is
            // never empty here.
            ExamQuestionState exerciseState = new ExamQuestionState(tempQuestionMapped, this, mExam.dummyAnswer);
            exerciseState.setExamType(mExamType);
            exerciseState.setShowAnswersDirectly(mExam.showAnswerDirectly);
            exerciseState.setDummyAnswer(mExam.dummyAnswer);

            exerciseStates.add(exerciseState);
        }
        NUM_PAGES = exerciseStates.size();
    }

    private void initializeViews() {

        imgGear = (ImageView) findViewById(R.id.img_action_gear);

        llExamOptions = (LinearLayout) findViewById(R.id.ll_exam_options);
        llExamOptionsBackground = (LinearLayout) findViewById(R.id.ll_exam_options_background);

        btnAbortExam = (Button) findViewById(R.id.btn_exam_abort);
        btnFinishExam = (Button) findViewById(R.id.btn_exam_finish);

        txtExamTime = (TextView) findViewById(R.id.txt_exam_time);

        mRlPageIndicatorContainer = (RelativeLayout) findViewById(R.id.rl_page_indicator_container);


        // Other exam types keep the button text from the layout.
        if (mExamType == MassMatics.EXAM_TYPE_OPTIONAL) {

            btnFinishExam.setText(getResources().getString(R.string.finish_exam_text_ubungen));

        } else if (mExamType == MassMatics.EXAM_TYPE_MANDATORY) {

            btnFinishExam.setText(getResources().getString(R.string.finish_exam_text_klausur));

        }


        // With the button hidden, its listener below only runs if something makes the button
        // visible again.
        btnAbortExam.setVisibility(View.GONE);
    }

    private void viewEventListeners() {

        // The gear shows or hides the options panel and the dimmed background as a pair; tapping
        // the background hides both.
        imgGear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llExamOptions.getVisibility() == View.VISIBLE) {
                    llExamOptions.setVisibility(View.GONE);
                    llExamOptionsBackground.setVisibility(View.GONE);
                } else {
                    llExamOptions.setVisibility(View.VISIBLE);
                    llExamOptionsBackground.setVisibility(View.VISIBLE);
                }
            }
        });


        llExamOptionsBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llExamOptions.setVisibility(View.GONE);
                llExamOptionsBackground.setVisibility(View.GONE);
            }
        });

        // Acts only when answers are not shown directly. It marks the exam finished and stops the
        // timer. Only pages whose fragment the adapter currently holds receive showSimilarContent.
        btnAbortExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llExamOptions.setVisibility(View.GONE);
                llExamOptionsBackground.setVisibility(View.GONE);

                if (mExam.showAnswerDirectly == 0) {
                    isExamFinished = true;

                    if (autoUpdate != null) {
                        autoUpdate.cancel();
                    }

                    // show similar content to all fragment in view-pager
                    for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                        Fragment fragment = mPagerAdapter.getRegisteredFragment(i);
                        if (fragment != null) {
                            ((SingleQuestionFragment) fragment).showSimilarContent();

                            if (mExam.showAnswerDirectly == 0) {
                                showSolutionsAllAtOnce();
                            }

                        }
                    }

                }
            }
        });

        // Mandatory exams never end here while time remains. They either push answers and refresh
        // the dots, or show the wait dialog. Once time is up or the exam is finished, the
        // back-press path decides whether to leave.
        btnFinishExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An optional exam counts one more use and leaves at once, without checking
                // answers; a run that finishExam ended is counted already.
                if (mExamType == MassMatics.EXAM_TYPE_OPTIONAL) {
                    if (!isExamFinished) {
                        db.openDB();
                        db.increaseUsedCountForExamId(mExamId); // Update usedCount = usedCount + 1
                        db.closeDB();
                    }

                    // For optional exams onBackPressed pops a fragment back-stack entry if there
                    // is one, otherwise it finishes the activity.
                    onBackPressed();

                } else {//Mandatory

                    //first check if there is time left and the exam is still running
                    if (remainTime > 0 && !isExamFinished) {
                        // show solution all at once, because you clicked on finish, but the time is still there
                        if (mExam.showAnswerDirectly == 0 && !isExamFinished) {

                            // Becomes false as soon as any MC question in any exercise has no
                            // selected solution. For example, two exercises with one unanswered
                            // question means nothing is pushed.
                            boolean showAll = true;
                            for (ExamQuestionState examQuestionState : exerciseStates) {
                                for (MCQuestion mcQuestionInside : examQuestionState.mcQuestions) {
                                    boolean isAnswered = false;
                                    for (int k = 0; k < mcQuestionInside.solutions.size(); k++) {
                                        if (mcQuestionInside.solutions.get(k).isSelected) {
                                            isAnswered = true;
                                        }
                                    }
                                    // means, no answer is selected for that question
                                    if (!isAnswered) {
                                        showAll = false;
                                    }
                                }
                            }

                            // save the selected questions and show all at once
                            if (showAll) {
                                showSolutionsAllAtOnce();
                                setCurrentPageIndicator();
                                if (mExamType == MassMatics.EXAM_TYPE_OPTIONAL) {
                                    btnFinishExam.setText(getResources().getString(R.string.finish_exam_text_ubungen));
                                } else if (mExamType == MassMatics.EXAM_TYPE_MANDATORY) {
                                    btnFinishExam.setText(getResources().getString(R.string.finish_exam_text_klausur));
                                }
                            }
                        }


                        // Any exercise still in the Incomplete state keeps the user in the exam
                        // with the wait dialog.
                        boolean showAlert = false;
                        for (ExamQuestionState examQuestionState : exerciseStates) {
                            if (examQuestionState.solvedState == ExamQuestionState.MCExerciseSolvedState.MCExerciseSolvedStateIncomplete) {
                                showAlert = true;
                            }
                        }


                        if (showAlert) {
                            showWaitDialog();

                            llExamOptions.setVisibility(View.GONE);
                            llExamOptionsBackground.setVisibility(View.GONE);
                            return;
                        }

                    } else {
                        // After time-out this only leaves if isExamFinished is set; otherwise
                        // onBackPressed shows the wait dialog.
                        onBackPressed();
                    }

                    llExamOptions.setVisibility(View.GONE);
                    llExamOptionsBackground.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * For each exercise, collects the ids of selected solutions across all its MC questions and
     * hands them to the state in one call. Setting the adapter again makes the ViewPager drop its
     * pages and rebuild them from the updated states.
     */
    private void showSolutionsAllAtOnce() {
        for (ExamQuestionState examQuestionState : exerciseStates) {

            ArrayList<Integer> solutionIds = new ArrayList<>();
            for (MCQuestion mcQuestionInside : examQuestionState.mcQuestions) {
                for (QuestionSolution solution : mcQuestionInside.solutions) {
                    if (solution.isSelected) {
                        solutionIds.add(solution.solutionId);
                    }
                }
            }
            examQuestionState.setMCSolutionIDsSelected(solutionIds);
        }

        mPager.setAdapter(mPagerAdapter);
    }

    private void setTimerForExam() {
        // The first text shows the plain duration. The tick that follows at once applies the
        // handler's rounding; for 45 minutes, 44.99 min floors to 44 and displays 45 again.
        txtExamTime.setText(getString(R.string.Exam_Remain_Duration).replace("{X}", String.valueOf(duration)));
        autoUpdateExamTimer();
    }


    /**
     * Cancels any running Timer, then schedules a task that runs at once and every 10 ms on the
     * Timer's thread. At zero or below it stops itself. For optional exams it only updates the
     * text; the exam stays unfinished.
     */
    private void autoUpdateExamTimer() {
        if (autoUpdate != null) {
            autoUpdate.cancel();
        }
        autoUpdate = new Timer();

        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // Wall-clock elapsed time since examStartTime, so ticks missed while paused need
                // no replay.
                long diffInMillis = new Date().getTime() - examStartTime.getTime();

                remainTime = (duration * 60 * 1000) - diffInMillis;

                mHandler.sendEmptyMessage(SET_REMAIN_TIME_TEXT);
                timeIndex++;

                if (remainTime <= 0) {

                    if (autoUpdate != null) {
                        autoUpdate.cancel();
                    }


                    mHandler.sendEmptyMessage(SET_REMAIN_TIME_TEXT);

                    if (mExamType == MassMatics.EXAM_TYPE_MANDATORY) {

                        mHandler.sendEmptyMessage(SHOW_EXAM_FINISH_DIALOG);

                        // Timer.cancel has no further effect when called again.
                        autoUpdate.cancel();
                    }
                }
            }
        }, 0, 10);
    }


    /**
     * Shown when a mandatory exam cannot be left yet; OK only dismisses it.
     */
    public void showWaitDialog() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.dialog_klausur_wait_title))
                .setMessage(getString(R.string.dialog_klausur_wait_message))
                .setPositiveButton(getString(R.string.dialog_klausur_wait_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Switches the current page to similar content and offers continue, which only closes the
     * dialog, or end, which calls onBackPressed. Both flags are set before any button tap can be
     * handled on the main thread, so end finishes the activity. Any exception is printed and the
     * remaining steps are skipped.
     */
    private void showFinishExamDialog() {

        try {

            Fragment fragment = mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()); // current fragment in view-pager
            if( fragment != null ) {
                Log.i(TAG, "fragment: " + fragment);
                ((SingleQuestionFragment)fragment).showSimilarContent();
            }


            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Exam_Time_Over_Title).setMessage(R.string.Exam_Time_Over_Message)
                    .setPositiveButton(R.string.exam_finish_dialog_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(R.string.exam_finish_dialog_end, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            }).show();

            mExam.endedDate = MassMatics.getDateTimeInUTC();


            // Counts this run as a use, as the other finish paths do.
            db.openDB();
            db.increaseUsedCountForExamId(mExamId); // Update usedCount = usedCount + 1
            db.closeDB();


            Log.i(TAG, "isFeedbackSent ... 2: " + isFeedbackSent);
            if (!isFeedbackSent) {
                new StartupSync(this, mHandler).sendMetaDataForExamResults(exerciseStates, mExam);
            }

            isFeedbackSent = true;
            isExamFinished = true;

            if (autoUpdate != null) {
                autoUpdate.cancel();
            }

            Log.i(TAG, "isFeedbackSent ... 2: " + isFeedbackSent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside exerciseStates.
     */
    public ExamQuestionState getCurrentExamQuestionState(int position) {
        Log.i(TAG, "Position: " + position);
        return exerciseStates.get(position);
    }

    /**
     * Wraps around: with 3 pages, page 2 moves to page 0.
     */
    public void goToNextPage() {
        Log.i(TAG, "Go to Next Page ... ");
        if (mPager.getCurrentItem() < NUM_PAGES - 1) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        } else {
            mPager.setCurrentItem(0);
        }
    }

    /**
     * Keeps the fragments that currently exist in a SparseArray, filled in instantiateItem and
     * emptied in destroyItem, so the activity can reach live pages by position.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its position, the page count and the shared ExamQuestionState for
            // that exercise.
            return SingleQuestionFragment.create(position, exerciseStates.size(), exerciseStates.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Returning null keeps no fragment states for restore, so pages are always built fresh
         * through getItem.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }


    /**
     * Checks allQuestionsAnswered on every exercise state. The first time all are true, it ends
     * the exam: mandatory exams get the score dialog, others are finished silently. Either way the
     * time text changes to the end text.
     */
    public void mcExerciseWasAnswered() {

        boolean finishExamBecauseEverythingIsAnswered = true;

        for (ExamQuestionState examQuestionState : exerciseStates) {
            if (!examQuestionState.allQuestionsAnswered) {
                finishExamBecauseEverythingIsAnswered = false;
                break;
            }
        }

        Log.i(TAG, "all are answered: " + finishExamBecauseEverythingIsAnswered);

        // Every later check of an answer reports all answered again; the exam ends only once.
        if (finishExamBecauseEverythingIsAnswered && !isExamFinished) {
            isExamFinished = true;

            if (autoUpdate != null) {
                autoUpdate.cancel();
            }

            if (mExamType == MassMatics.EXAM_TYPE_MANDATORY) {
                finishExamWithTitle();
                txtExamTime.setText("Klausur vorbei");
            } else {
                finishExam();
                txtExamTime.setText("Übung vorbei");
            }
        }

    }


    /**
     * Counts a use, stamps endedDate and uploads results unless they were already sent.
     */
    public void finishExam() {

        db.openDB();
        db.increaseUsedCountForExamId(mExamId); // Update usedCount = usedCount + 1
        db.closeDB();

        Log.i(TAG, "isFeedbackSent ... 1: " + isFeedbackSent);

        mExam.endedDate = MassMatics.getDateTimeInUTC();

        // send results to server
        if (!isFeedbackSent) {
            new StartupSync(this, mHandler).sendMetaDataForExamResults(exerciseStates, mExam);
        }

        isFeedbackSent = true;

        Log.i(TAG, "isFeedbackSent ... 1: " + isFeedbackSent);
    }

    /**
     * Shows the score as a dialog title, then counts a use, stamps endedDate and uploads results
     * once.
     */
    public void finishExamWithTitle() {

        Fragment fragment = mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()); // current fragment in view-pager
        if( fragment != null ) {
            Log.i(TAG, "fragment: " + fragment);
            ((SingleQuestionFragment)fragment).showSimilarContent();
        }

        int correctCount = 0;
        for (ExamQuestionState examQuestionState : exerciseStates) {
            if (examQuestionState.solvedState == ExamQuestionState.MCExerciseSolvedState.MCExerciseSolvedStateCorrect) {
                correctCount++;
            }
        }

        // The float cast avoids integer division. For 2 of 3 correct: 0.6667 * 100 = 66.67, shown
        // as "66 %". With no states the result is NaN, which the int cast turns into 0.
        float resultVal = (float) correctCount / exerciseStates.size() * 100;
        String resultText = (int) (resultVal) + " %";


        new AlertDialog.Builder(this).
                setTitle(resultText)
                .setMessage(getString(R.string.exam_finish_dialog_message))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();

        db.openDB();
        db.increaseUsedCountForExamId(mExamId); // Update usedCount = usedCount + 1
        db.closeDB();

        mExam.endedDate = MassMatics.getDateTimeInUTC();


        Log.i(TAG, "isFeedbackSent ... 1: " + isFeedbackSent);

        // send results to server
        if (!isFeedbackSent) {
            new StartupSync(this, mHandler).sendMetaDataForExamResults(exerciseStates, mExam);
        }
        isFeedbackSent = true;

        Log.i(TAG, "isFeedbackSent ... 1: " + isFeedbackSent);

    }


    /**
     * Adds one 20 dp dot per exercise, left margin (i + 1) * 20 + 10 dp: 30, 50, 70 and so on, so
     * dots sit edge to edge. Ids start at 1000.
     */
    private void generatePageIndicator() {

        int numberOfPage = exerciseStates.size();

        if (numberOfPage > 0) {

            for (int i = 0; i < numberOfPage; i++) {
                ImageView point = new ImageView(this);

                point.setImageResource(R.drawable.unanswered_image);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MassMatics.dpToPx(20), MassMatics.dpToPx(20));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(MassMatics.dpToPx((i + 1) * 20 + 10), 0, 0, 0); // left = (i+1) * 20 + 10 --> (i+1) starts by 1
                point.setLayoutParams(lp);

                point.setId(1000 + i);
                mRlPageIndicatorContainer.addView(point);
            }
        }

        setCurrentPageIndicator();
    }

    /**
     * Assumes child i of the container is the dot for exercise i and that at least one exercise
     * exists. All dots are reset to their plain image first, then the current page's dot gets the
     * selected variant.
     */
    private void setCurrentPageIndicator() {

        for (int i = 0; i < mRlPageIndicatorContainer.getChildCount(); i++) {

            ImageView pointer = (ImageView) mRlPageIndicatorContainer.getChildAt(i);

            ExamQuestionState examQuestionState = exerciseStates.get(i);

            if (examQuestionState.solvedState == ExamQuestionState.MCExerciseSolvedState.MCExerciseSolvedStateCorrect) {
                pointer.setImageResource(R.drawable.correct_image);
            } else if (examQuestionState.solvedState == ExamQuestionState.MCExerciseSolvedState.MCExerciseSolvedStateWrong) {
                pointer.setImageResource(R.drawable.wrong_image);
            } else {
                pointer.setImageResource(R.drawable.unanswered_image);
            }
        }

        Log.i(TAG, "mPager.getCurrentItem() : " + mPager.getCurrentItem());
        ExamQuestionState examQuestionState = exerciseStates.get(mPager.getCurrentItem());
        ImageView pointer = (ImageView) mRlPageIndicatorContainer.getChildAt(mPager.getCurrentItem());

        if (examQuestionState.solvedState == ExamQuestionState.MCExerciseSolvedState.MCExerciseSolvedStateCorrect) {
            pointer.setImageResource(R.drawable.selected_correct_image);
        } else if (examQuestionState.solvedState == ExamQuestionState.MCExerciseSolvedState.MCExerciseSolvedStateWrong) {
            pointer.setImageResource(R.drawable.selected_wrong_image);
        } else {
            pointer.setImageResource(R.drawable.selected_unanswered_image);
        }
    }

    /**
     * popBackStack(null, 0) pops only the top fragment entry. Mandatory exams finish the activity
     * only after the exam is finished; before that they show the wait dialog.
     */
    @Override
    public void onBackPressed() {


        if (mExamType == MassMatics.EXAM_TYPE_OPTIONAL) {

            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack(null, 0);
            } else {
                finish();
                if (autoUpdate != null) {
                    autoUpdate.cancel();
                }
            }
        } else {

            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack(null, 0);
            } else {
                if (isExamFinished) {
                    finish();
                    if (autoUpdate != null) {
                        autoUpdate.cancel();
                    }
                } else {
                    // show dialog ....
                    showWaitDialog();
                }
            }
        }
    }

    /**
     * Stops the Timer so no thread keeps posting to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (autoUpdate != null) {
            autoUpdate.cancel();
        }
        super.onDestroy();
    }

    private void initializeTimer() {

    }


}
