/*
 * Drives exams and seminars from end to end. start() goes from a dashboard tile through the exam
 * list and the intro screen to a running ExamActivity, and keeps its controller in a field so the
 * @After hook can tear it down. Each question page is a WebView inside a ViewPager. Instead of
 * running the page's script, link() hands its navigation URLs straight to the page's
 * WebViewClient, while page(), html() and dot() read back the shown page, the HTML it was given
 * and each page dot's drawable. The tests then check scores, dialogs, the time label, the posted
 * results and the stored exam state.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.fragments.ExamListFragment;
import com.zenvavia.de.fragments.ExerciseFragment;
import com.zenvavia.de.fragments.SingleQuestionFragment;
import com.zenvavia.de.model.MCQuestion;
import com.zenvavia.de.model.Question;
import com.zenvavia.de.model.QuestionSolution;
import com.zenvavia.de.utils.ExamQuestionState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Job 10: exams and seminars from the dashboard's tiles, answered through the pages' own links
 * (the navigations of exam_helper.js, resolved against the page's base URL http://bar).
 */
public class ExamTest extends AppTestBase {
	/**
	 * Set by start() only once ExamActivity is built, so it stays null, and leaveExam skips
	 * teardown, in a test that never reaches a running exam.
	 */
	private ActivityController<ExamActivity> exam;

	/**
	 * Runs after every test, passing or failing, and closes the activity in the same lifecycle
	 * order Android uses.
	 */
	@After
	public void leaveExam() {
		// stops the exam's timer thread
		if (exam != null)
			exam.pause().stop().destroy();
	}

	/** Dashboard tile -> ExamListFragment's first row -> ExamIntroActivity's start -> ExamActivity. */
	private ExamActivity start(int tile, String listed) throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		home.findViewById(tile).performClick();
		waitFor(() -> true);
		// The list fragment is looked up by its tag. Row 0 is built through the adapter with no
		// recycled view so its title can be checked before it is clicked with the adapter's own id
		// for that row.
		ExamListFragment list = (ExamListFragment) home.getFragmentManager().findFragmentByTag("ExamListFragment");
		ListView rows = (ListView) list.getView().findViewById(R.id.list_exam);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(listed, ((TextView) row.findViewById(R.id.lbl_exam_title)).getText().toString());
		rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));

		// The intro is built from the very intent HomeActivity started, so it receives the extras
		// the app passed.
		ExamIntroActivity intro = Robolectric.buildActivity(ExamIntroActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		intro.findViewById(R.id.exam_intro_btn_start_exam).performClick();
		// a mandatory exam asks first
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		if (confirm != null)
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// Once the start is confirmed, the intro closes itself, and the intent it started must
		// target ExamActivity.
		assertTrue(intro.isFinishing());
		Intent started = shadowOf(intro).getNextStartedActivity();
		assertEquals(ExamActivity.class.getName(), started.getComponent().getClassName());
		// Kept in the field so leaveExam can stop this activity's timer after the test.
		exam = Robolectric.buildActivity(ExamActivity.class, started).setup();
		waitFor(() -> true);
		return exam.get();
	}

	/** The page the pager shows. */
	private static SingleQuestionFragment page(ExamActivity activity) {
		// The ViewPager keeps neighbouring pages alive, so the fragment list can hold several
		// SingleQuestionFragments. Only the added one whose page number equals the current item is
		// returned.
		int current = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof SingleQuestionFragment && f.isAdded() && ((SingleQuestionFragment) f).getPageNumber() == current)
				return (SingleQuestionFragment) f;
		throw new AssertionError("no page " + current);
	}

	private static WebView web(SingleQuestionFragment page) {
		return (WebView) page.getView().findViewById(R.id.web_exam);
	}

	/** What the page's script navigates to, handed to the page's WebViewClient. */
	private static void link(SingleQuestionFragment page, String url) throws Exception {
		WebView web = web(page);
		assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bar/" + url));
		waitFor(() -> true);
	}

	private static String html(SingleQuestionFragment page) {
		// Returns the HTML most recently passed to loadDataWithBaseURL, which lets tests look for
		// question ids or exercise links in it.
		return shadowOf(web(page)).getLastLoadDataWithBaseURL().data;
	}

	/** The drawable of the page dot at this position. */
	private static int dot(ExamActivity activity, int position) {
		// Dots are the indicator container's children in page order. The resource id their
		// drawable was created from is compared with R.drawable constants.
		ImageView dot = (ImageView) ((ViewGroup) activity.findViewById(R.id.rl_page_indicator_container)).getChildAt(position);
		return shadowOf(dot.getDrawable()).getCreatedFromResId();
	}

	private static String text(ExamActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void finishButton(ExamActivity activity) throws Exception {
		// The finish button sits in the options panel that the gear opens, so the panel must be
		// visible before the click.
		activity.findViewById(R.id.img_action_gear).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_exam_options).getVisibility());
		activity.findViewById(R.id.btn_exam_finish).performClick();
		waitFor(() -> true);
	}

	@Test
	public void theExamIsAnsweredOnItsPagesAndFinishingScoresItAndSendsTheResults() throws Exception {
		// Counted before the start, so the later wait only ends on a post made during this test.
		final int before = server.received("exam_results").size();
		ExamActivity activity = start(R.id.uni_dashboard_rl_exam_container, "Probeklausur Analysis");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// exercise 101 (questions 301, 302) and exercise 103 (question 303)
		assertEquals(2, pager.getAdapter().getCount());
		// This is the time label before any time has passed; the last test relies on the same
		// 30-minute limit.
		assertEquals("Noch ca. 30 Min.", text(activity, R.id.txt_exam_time));
		// The shown page's dot uses the selected variant, and every other dot uses the plain one.
		assertEquals(R.drawable.selected_unanswered_image, dot(activity, 0));
		assertEquals(R.drawable.unanswered_image, dot(activity, 1));

		SingleQuestionFragment first = page(activity);
		assertTrue(html(first).contains("question_301") && html(first).contains("question_302"));
		link(first, "loadingDone");
		link(first, "display_301");
		// A selection link reads _questionId_solutionId, so this picks solution 3011 for question
		// 301.
		link(first, "selectedSolution?_301_3011");
		link(first, "selectedSolution?_302_3021");
		link(first, "goNext");
		assertEquals(1, pager.getCurrentItem());
		// Selecting without checking leaves the first dot unanswered; it only loses its selected
		// variant because the pager moved on.
		assertEquals(R.drawable.unanswered_image, dot(activity, 0));
		assertEquals(R.drawable.selected_unanswered_image, dot(activity, 1));

		SingleQuestionFragment second = page(activity);
		assertTrue(html(second).contains("question_303"));
		link(second, "loadingDone");
		link(second, "display_303");
		link(second, "selectedSolution?_303_3032");

		// Question 303 gets 3032 here, while the next test shows 3031 as its right answer. With
		// both questions of exercise 101 right, one exercise out of two is right.
		finishButton(activity);
		AlertDialog score = ShadowAlertDialog.getLatestAlertDialog();
		// one of two exercises right
		assertEquals("50 %", shadowOf(score).getTitle().toString());
		assertEquals(activity.getString(R.string.exam_finish_dialog_message), shadowOf(score).getMessage().toString());
		// Finishing also replaces the remaining-time text.
		assertEquals("Klausur vorbei", text(activity, R.id.txt_exam_time));
		// the pages are built again on the first one, the dots show the results
		assertEquals(R.drawable.selected_correct_image, dot(activity, 0));
		assertEquals(R.drawable.wrong_image, dot(activity, 1));

		// Results are posted in the background, so the test waits for the count to grow and then
		// reads the newest post.
		waitFor(() -> server.received("exam_results").size() > before);
		List<Map<String, String>> posted = server.received("exam_results");
		Map<String, String> results = posted.get(posted.size() - 1);
		assertEquals("1", results.get("exam_id"));
		assertNotNull(results.get("started_date"));
		assertNotNull(results.get("ended_date"));
		// Each answered question appears as question_<id>, with the chosen solution id as its
		// value.
		assertEquals("3011", results.get("question_301"));
		assertEquals("3021", results.get("question_302"));
		assertEquals("3032", results.get("question_303"));
	}

	@Test
	public void aStrictQuestionIsRightOnlyWhenEverySelectedSolutionIsRight() {
		// Two strict questions are flagged with showMc = 1, and only the first gets solutions. The
		// test reads the first multiple-choice entry the state builds from them.
		ArrayList<Question> questions = new ArrayList<Question>();
		for (int id = 1; id <= 2; id++) {
			Question question = new Question(id, "", "", 1, 1, "strict", "", "");
			question.showMc = 1;
			questions.add(question);
		}
		// Solution 11 is marked false, while 12 and 13 are marked true.
		questions.get(0).solutions.add(new QuestionSolution(11, 1, "", "", "false", ""));
		questions.get(0).solutions.add(new QuestionSolution(12, 1, "", "", "true", ""));
		questions.get(0).solutions.add(new QuestionSolution(13, 1, "", "", "true", ""));
		ExamQuestionState state = new ExamQuestionState(questions, null, 0);
		MCQuestion strict = state.mcQuestions.get(0);
		// the wrong solution listed before a right one
		Collections.sort(strict.solutions, (a, b) -> a.solutionId - b.solutionId);
		// Choosing 11 and 12 includes the false solution, so the question must come out wrong even
		// though 12 is right.
		state.setMCSolutionIDsSelected(new ArrayList<Integer>(Arrays.asList(11, 12)));
		assertFalse(strict.isAnsweredCorrectly);
		// Choosing 12 and 13, both true, must come out right.
		state.setMCSolutionIDsSelected(new ArrayList<Integer>(Arrays.asList(12, 13)));
		assertTrue(strict.isAnsweredCorrectly);
	}

	@Test
	public void answeringEveryExerciseEndsTheExamAndItsSimilarContentOpensInside() throws Exception {
		final int before = server.received("exam_results").size();
		ExamActivity activity = start(R.id.uni_dashboard_rl_exam_container, "Probeklausur Analysis");
		SingleQuestionFragment first = page(activity);
		link(first, "loadingDone");
		link(first, "display_301");
		// each question checked on its own ("Antwort prüfen")
		link(first, "selectedSolution?_301_3011");
		// A solve link checks the question at once, which is why the first dot shows correct_image
		// after goNext instead of unanswered_image.
		link(first, "solve?_301_3011");
		link(first, "selectedSolution?_302_3021");
		link(first, "solve?_302_3021");
		link(first, "goNext");
		assertEquals(R.drawable.correct_image, dot(activity, 0));
		SingleQuestionFragment second = page(activity);
		link(second, "loadingDone");
		link(second, "display_303");
		// 3031 is the right answer to 303, the second exercise's only question, so both exercises
		// end right.
		link(second, "selectedSolution?_303_3031");
		link(second, "solve?_303_3031");
		// the last answer ends the exam: score, results, no finish button needed
		assertEquals("100 %", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		waitFor(() -> server.received("exam_results").size() > before);
		// checking an answer again does not end the exam again
		int dialogs = ShadowDialog.getShownDialogs().size();
		link(second, "solve?_303_3031");
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// After the exam ends, the page HTML carries a link that opens the exercise behind the
		// page.
		assertTrue(html(second).contains("javascript:openExercise(103);"));
		link(second, "openExercise_103");
		// Opened exercises are tagged ExerciseFragment|<id> and placed in the activity's content
		// frame.
		Fragment exercise = activity.getFragmentManager().findFragmentByTag("ExerciseFragment|103");
		assertTrue(exercise instanceof ExerciseFragment);
		assertEquals(R.id.content_frame, ((View) exercise.getView().getParent()).getId());

		// Back first removes the exercise fragment. The exam activity stays open, and the pager
		// keeps the second page.
		activity.onBackPressed();
		waitFor(() -> true);
		assertNull(activity.getFragmentManager().findFragmentByTag("ExerciseFragment|103"));
		assertFalse(activity.isFinishing());
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aRunningExamCannotBeLeftAndKeepsItsSimilarContentClosed() throws Exception {
		final int before = server.received("exam_results").size();
		ExamActivity activity = start(R.id.uni_dashboard_rl_exam_container, "Probeklausur Analysis");
		SingleQuestionFragment first = page(activity);
		link(first, "loadingDone");
		link(first, "display_301");
		// "Antwort prüfen" with nothing chosen
		link(first, "alert_Hinweis_Keine%20Antwort");
		assertEquals("Hinweis", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		link(first, "selectedSolution?_301_3011");

		// During a running exam, Back shows a wait dialog instead of leaving.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.dialog_klausur_wait_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Clearing the latest dialog makes the next check see only a dialog raised by the finish
		// button.
		ShadowAlertDialog.reset();
		finishButton(activity);
		assertEquals(activity.getString(R.string.dialog_klausur_wait_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Neither Back nor the finish button closes the activity while the exam runs with
		// questions left open.
		assertFalse(activity.isFinishing());

		// Opening the exercise behind a page is refused with a dialog while the exam runs, so no
		// fragment is added.
		link(first, "openExercise_101");
		assertEquals(activity.getString(R.string.dialog_similar_content_disable_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(activity.getFragmentManager().findFragmentByTag("ExerciseFragment|101"));
		// Nothing ended the exam, so no results were posted.
		assertEquals(before, server.received("exam_results").size());
	}

	@Test
	public void aSeminarIsLeftWithTheFinishButton() throws Exception {
		// For a seminar, the finish button uses the exercise wording instead of the exam one.
		ExamActivity activity = start(R.id.uni_dashboard_rl_seminar_container, "Seminar Folgen und Reihen");
		assertEquals(activity.getString(R.string.finish_exam_text_ubungen), text(activity, R.id.btn_exam_finish));
		SingleQuestionFragment first = page(activity);
		link(first, "loadingDone");
		link(first, "display_304");
		link(first, "selectedSolution?_304_3041");
		link(first, "solve?_304_3041");
		link(first, "goNext");
		assertEquals(R.drawable.correct_image, dot(activity, 0));

		finishButton(activity);
		assertTrue(activity.isFinishing());
		// getLatestAlertDialog covers the whole test. Null here therefore also shows that start()
		// met no confirm dialog and that finishing raised no score dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anExamOverInTimeStaysOverWhenResumedAndCannotBeStartedAgain() throws Exception {
		final ExamActivity activity = start(R.id.uni_dashboard_rl_exam_container, "Probeklausur Analysis");
		// the half hour has gone by
		activity.examStartTime = new Date(System.currentTimeMillis() - 31 * 60000);
		waitFor(() -> activity.isExamFinished);
		// Dialogs are counted after the exam has ended, so resuming can be shown not to raise the
		// score dialog again.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// the user leaves the app and comes back
		exam.pause().resume();
		// The sleep leaves time for any timer work that resuming starts before the dialog count is
		// compared.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("Klausur vorbei", text(activity, R.id.txt_exam_time));
		// The ended exam is stored: exam 1 now has a used count of one.
		MassMaticsDB db = new MassMaticsDB(activity);
		db.openDB();
		assertEquals(1, db.getExamById(1).usedCount);
		db.closeDB();

		// its intro, opened again, only says it was taken; Back does not leave its start button usable
		Intent again = new Intent(activity, ExamIntroActivity.class).putExtra("exam", 1).putExtra("ExamType", MassMatics.EXAM_TYPE_MANDATORY);
		// The intro gets exam 1 as a mandatory exam through the same extra keys and shows the
		// taken dialog as soon as it is set up.
		ExamIntroActivity intro = Robolectric.buildActivity(ExamIntroActivity.class, again).setup().get();
		AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(intro.getString(R.string.exam_taken_dialog_title), shadowOf(taken).getTitle().toString());
		// Back is sent to the dialog itself, which must stay showing; its positive button is what
		// closes the intro.
		taken.onBackPressed();
		assertTrue(taken.isShowing());
		taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> intro.isFinishing());
	}
}
