/*
 * Each public method opens the DB, makes its requests and writes, and closes the DB whether or not
 * it failed. Requests go through get to base_url plus a path, with 10 s connect and read timeouts.
 * The store methods upsert rows and relink them. Progress messages carry the percent both in arg1
 * and as text in obj. failed logs each failure; most methods then send 1200 when the cause was a
 * timeout, and startSync sends 1200 instead of 101.
 */
package com.zenvavia.de.synchronize;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.BelongsToMapping;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.Exam;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.ExerciseBelongsToStructure;
import com.zenvavia.de.model.MCQuestion;
import com.zenvavia.de.model.Order;
import com.zenvavia.de.model.Question;
import com.zenvavia.de.model.QuestionSolution;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.model.StructureBelongsToContentTarget;
import com.zenvavia.de.model.Tip;
import com.zenvavia.de.model.Theory;
import com.zenvavia.de.parser.ExamDetailJsonParser;
import com.zenvavia.de.utils.Decompress;
import com.zenvavia.de.utils.ExamQuestionState;
import com.zenvavia.de.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's client of the content server: downloads content targets, structures, packages,
 * theories, images and exams into MassMaticsDB, and reports progress to the caller's Handler.
 * Every method blocks, so callers run it off the UI thread (sendMetaDataForExamResults starts its
 * own thread).
 */
public class StartupSync {
	private static final String TAG = StartupSync.class.getSimpleName();
	/**
	 * In milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 10000;

	private Context mContext;
	private Handler mHandler;
	/**
	 * One instance serves every call; the public methods open and close it around their work.
	 */
	private MassMaticsDB db;
	private String baseUrl;

	public StartupSync(Context context, Handler handler) {
		this(context, handler, new MassMaticsDB(context));
	}

	public StartupSync(Context context, Handler handler, MassMaticsDB db) {
		mContext = context;
		mHandler = handler;
		this.db = db;
		// Paths are appended without a separator, so base_url must end with "/".
		baseUrl = context.getString(R.string.base_url);
	}

	/**
	 * SplashActivity: 103, content targets, then for the active targets structures (104-108),
	 * theories (109-113), the image zip (114-118) and the exercises of purchased packages
	 * (119-124), and 101 last; 1200 instead of 101 when the connection times out.
	 */
	public void startSync() {
		// Same preferences file as MassMatics; obj is "1" when the flag is set and "0" otherwise.
		boolean synced = mContext.getSharedPreferences("massmaticsSharedPreference", Context.MODE_PRIVATE).getBoolean("isDatabaseSynced", false);
		mHandler.obtainMessage(103, synced ? "1" : "0").sendToTarget();
		boolean timedOut = false;
		// Opened outside the try, so closeDB below runs after success and after any caught
		// failure.
		db.openDB();
		try {
			JSONArray targets = new JSONArray(get("content_targets"));
			// Keeps the greatest value in string order, starting from "", so any non-empty value
			// replaces it.
			String lastInfoUpdate = "";
			for (int i = 0; i < targets.length(); i++) {
				ContentTargets t = ContentTargets.convertContentTargets(targets.getJSONObject(i));
				// the replace empties last_info_update: keep what the dashboard's info tile stored
				String seenInfoUpdate = db.getContentTargetById(t.contentTargetId).lastInfoUpdate;
				db.insertIntoContentTarget(t.contentTargetId, t.name, t.allowsValidation, t.iconURL, t.contentTargetActive, t.parentId, t.orderByName,
						t.allowsCustomValidations);
				// Restored only when the target already had a stored value.
				if (seenInfoUpdate != null)
					db.updateLastUpdateInfo(seenInfoUpdate, t.contentTargetId);
				if (t.lastInfoUpdate.compareTo(lastInfoUpdate) > 0)
					lastInfoUpdate = t.lastInfoUpdate;
			}
			MassMatics.setLastInfoUpdate(mContext, lastInfoUpdate);
			// Read after the inserts, so the flags from this reply decide which targets are
			// synced.
			ArrayList<Integer> ids = db.getAllActiveContentTargetIds();

			// Phases: 104 start, 105 percent per target, 106 fetched, 107 storing starts, 108
			// percent per structure.
			progress(104, 0);
			// All replies are fetched before the old links are deleted, so a failed request leaves
			// the stored links intact.
			ArrayList<JSONObject> replies = getForTargets("structures", ids, 105);
			progress(106, 100);
			progress(107, 0);
			db.deleteStructuresBelongsToContentTarget();
			for (JSONObject json : replies)
				storeStructures(json, 108);

			progress(109, 0);
			replies = getForTargets("theories", ids, 110);
			progress(111, 100);
			progress(112, 0);
			// Both theory link tables are emptied, and storeTheories refills them from the
			// replies.
			db.deleteTheoryBelongsToTheoryStructure();
			db.deleteTheoryStructureBelongsToContentTarget();
			for (JSONObject json : replies)
				storeTheories(json, 113);

			progress(114, 0);
			// Sends 116 at 100 and 117 at 0, then unzips.
			downloadImages(116, 117);

			// One request per purchased package; 124 carries the structure name before that
			// package's 119 to 123.
			for (int structureId : db.getPurchasedPackageIds()) {
				mHandler.obtainMessage(124, db.getStructureByid(structureId).name).sendToTarget();
				progress(119, 0);
				JSONObject json = new JSONObject(get("package", "structure_id", structureId));
				progress(120, 100);
				progress(121, 100);
				progress(122, 0);
				storePackage(json, 123);
			}
		} catch (Exception e) {
			// A failure that is not a timeout still ends with 101, as success does.
			timedOut = failed(e);
		}
		db.closeDB();
		mHandler.sendEmptyMessage(timedOut ? 1200 : 101);
	}

	/**
	 * SplashActivity opened from an exam link: 157-161 progress, 162 when the server lacks the
	 * exam, 163 when done. The exam's content target goes to MassMatics.EXAM_CONTENT_TARGET_ID.
	 */
	public void downloadExam(int examId) {
		db.openDB();
		try {
			progress(157, 0);
			JSONObject json = new JSONObject(get("exam", "exam_id", examId));
			progress(158, 100);
			progress(159, 100);
			progress(160, 0);
			ArrayList<Exam> exams = storeExams(json);
			progress(161, 100);
			// An empty list sends 162 and then, as in every case, 163.
			if (exams.size() == 0)
				mHandler.sendEmptyMessage(162);
			else
				MassMatics.EXAM_CONTENT_TARGET_ID = exams.get(0).contentTargetId;
		} catch (Exception e) {
			// Here a timeout sends no 1200; 163 follows in every case.
			failed(e);
		}
		db.closeDB();
		mHandler.sendEmptyMessage(163);
	}

	/**
	 * True only when the server accepts these credentials for the content target.
	 */
	public boolean univercityAuthenticate(String user, String password, int contentTargetId) {
		try {
			String reply = HttpRequest.post(baseUrl + "authenticate").connectTimeout(TIMEOUT).readTimeout(TIMEOUT).form("username", user)
					.form("password", password).form("content_target_id", contentTargetId).body();
			// A reply without "authenticated", or with any value other than 1, yields false; so
			// does any exception.
			return new JSONObject(reply).getInt("authenticated") == 1;
		} catch (Exception e) {
			// A timeout also sends 1200 before the method returns false.
			if (failed(e))
				mHandler.sendEmptyMessage(1200);
		}
		return false;
	}

	/** Structures of one content target, progress in 350. */
	public void syncUnivercityLatestForStructures(int contentTargetId) {
		db.openDB();
		try {
			progress(350, 0);
			// 350 carries both the start and the percent per structure; unlike startSync, the old
			// links are not deleted first.
			storeStructures(new JSONObject(get("structures", "content_target_id", contentTargetId)), 350);
		} catch (Exception e) {
			if (failed(e))
				mHandler.sendEmptyMessage(1200);
		}
		db.closeDB();
	}

	/** Every package of the content target, which become purchased; progress in 351 and 352. */
	public void downloadUnivercityPackageWithContentTargetId(int contentTargetId) {
		db.openDB();
		try {
			progress(351, 0);
			storePackage(new JSONObject(get("package", "content_target_id", contentTargetId)), 352);
			// Reached only when storePackage finished, so a failed download marks nothing as
			// purchased.
			db.setStructurePurchaseByContentTargetId(contentTargetId);
		} catch (Exception e) {
			if (failed(e))
				mHandler.sendEmptyMessage(1200);
		}
		db.closeDB();
	}

	/** Theories of the content target (progress in 116), then the image zip (unzip in 118). */
	public void downloadContentTargetTheories(int contentTargetId) {
		db.openDB();
		try {
			progress(116, 0);
			storeTheories(new JSONObject(get("theories", "content_target_id", contentTargetId)), 116);
			// 116 goes to 100, then 118 to 0 before the unzip.
			downloadImages(116, 118);
		} catch (Exception e) {
			if (failed(e))
				mHandler.sendEmptyMessage(1200);
		}
		db.closeDB();
	}

	public void syncExerciseCount(ArrayList<Integer> contentTargetIds) {
		db.openDB();
		try {
			// Example: ids 3, 5 and 8 are sent as "3,5,8"; an empty list sends an empty value.
			JSONArray counts = new JSONArray(get("exercise_counts", "content_target_ids", TextUtils.join(",", contentTargetIds)));
			for (int i = 0; i < counts.length(); i++)
				db.updateStructureExerciseCount(counts.getJSONObject(i).getInt("structure_id"), counts.getJSONObject(i).getInt("exercise_count"));
		} catch (Exception e) {
			if (failed(e))
				mHandler.sendEmptyMessage(1200);
		}
		db.closeDB();
	}

	/** The exams of the content target; those the server no longer offers end up unavailable. */
	public void syncExamForContentTarget(int contentTargetId) {
		db.openDB();
		try {
			JSONObject json = new JSONObject(get("exams", "content_target_id", contentTargetId));
			// The reset happens only after the reply was fetched and parsed, so a failed request
			// leaves availability as it was.
			db.updateAllExamToNotAvailable(contentTargetId);
			storeExams(json);
		} catch (Exception e) {
			if (failed(e))
				mHandler.sendEmptyMessage(1200);
		}
		db.closeDB();
	}

	/**
	 * "Download again": the structure's package and the image zip, in HomeActivity's four phases
	 * 350, 351, 352 and 206.
	 */
	public void purchasePackage(int structureId) {
		db.openDB();
		try {
			progress(350, 0);
			JSONObject json = new JSONObject(get("package", "structure_id", structureId));
			progress(350, 100);
			storePackage(json, 351);
			// Marked purchased after the exercises are stored and before the images, so an image
			// failure still leaves the package purchased.
			db.setStructurePurchase(structureId);
			downloadImages(352, 206);
			// Sent after the unzip, so 206 at 100 marks the end of the whole purchase.
			progress(206, 100);
		} catch (Exception e) {
			if (failed(e))
				mHandler.sendEmptyMessage(1200);
		}
		db.closeDB();
	}

	/**
	 * Posts the exam id, its start and end time and, per question, the chosen solution ids
	 * ("question_ID" = "id,id"), on a thread of its own.
	 */
	public void sendMetaDataForExamResults(ArrayList<ExamQuestionState> exerciseStates, Exam exam) {
		// The form is built on the caller's thread, so later changes to the states do not reach
		// the request.
		final Map<String, String> form = new HashMap<String, String>();
		form.put("exam_id", String.valueOf(exam.examId));
		form.put("started_date", exam.startedDate);
		form.put("ended_date", exam.endedDate);
		for (ExamQuestionState state : exerciseStates) {
			for (MCQuestion question : state.mcQuestions) {
				String chosen = "";
				for (QuestionSolution solution : question.solutions) {
					if (solution.isSelected)
						chosen += (chosen.length() > 0 ? "," : "") + solution.solutionId;
				}
				// A question id seen twice keeps the later entry.
				form.put("question_" + question.questionId, chosen);
			}
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// created() is true for HTTP 201; the result is only logged, never retried and
					// never reported to the Handler.
					boolean created = HttpRequest.post(baseUrl + "exam_results").connectTimeout(TIMEOUT).readTimeout(TIMEOUT).form(form).created();
					Log.i(TAG, "Exam results sent : " + created);
				} catch (Exception e) {
					Log.e(TAG, "Error in sendMetaDataForExamResults : " + e.getMessage());
				}
			}
		}.start();
	}

	private String get(String path, Object... params) {
		// The params are name/value pairs added as an encoded query, so get("package",
		// "structure_id", 12) requests base_url + "package?structure_id=12". body() returns the
		// reply whatever its status.
		return HttpRequest.get(baseUrl + path, true, params).connectTimeout(TIMEOUT).readTimeout(TIMEOUT).body();
	}

	/** One reply per content target, progress in what. */
	private ArrayList<JSONObject> getForTargets(String path, ArrayList<Integer> ids, int what) throws JSONException {
		ArrayList<JSONObject> replies = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.size(); i++) {
			replies.add(new JSONObject(get(path, "content_target_id", ids.get(i))));
			// Integer percent per target: with three ids this sends 33, 66, then 100; no ids means
			// no requests and no messages.
			progress(what, (i + 1) * 100 / ids.size());
		}
		return replies;
	}

	/** Progress travels both in arg1 and as text in obj. */
	private void progress(int what, int percent) {
		// arg2 stays 0.
		mHandler.obtainMessage(what, percent, 0, String.valueOf(percent)).sendToTarget();
	}

	/** Logs the failure; true when the connection timed out. */
	private boolean failed(Exception e) {
		Log.e(TAG, "Error in sync : " + e);
		// HttpRequest wraps I/O errors in its own runtime exception, so the timeout is found as
		// its cause.
		return e.getCause() instanceof SocketTimeoutException;
	}

	/**
	 * Fetches images.zip into MassMatics.sdPath, sends doneWhat (100) and unzipWhat (0), then
	 * unpacks it there (Decompress sends 118).
	 */
	private void downloadImages(int doneWhat, int unzipWhat) {
		String zip = MassMatics.sdPath + "/images.zip";
		// receive writes the reply body into the zip file.
		HttpRequest.get(baseUrl + "images.zip").connectTimeout(TIMEOUT).readTimeout(TIMEOUT).receive(new File(zip));
		progress(doneWhat, 100);
		progress(unzipWhat, 0);
		// Unpacks into sdPath, the base folder the fragments load their pages from, so image names
		// in the content resolve there.
		new Decompress(zip, MassMatics.sdPath + "/", mHandler).unzip();
	}

	/** The structure rows take their parent from the content-target links. */
	private void storeStructures(JSONObject json, int what) throws JSONException {
		JSONArray links = json.getJSONArray("structure_belongs_to_content_target");
		HashMap<Integer, Integer> parents = new HashMap<Integer, Integer>();
		for (int i = 0; i < links.length(); i++) {
			StructureBelongsToContentTarget link = StructureBelongsToContentTarget.convertToStructureBelongsToContentTarget(links.getJSONObject(i));
			db.insertIntoStructuresBelongsToContentTarget(link.structureId, link.contentTargetId, link.parentStructureId, link.displayOrder);
			// Top-level links map to -1: a link for structure 5 with a null parent stores 5 → -1,
			// and a link for 6 with parent 5 stores 6 → 5.
			parents.put(link.structureId, link.parentStructureId == null ? -1 : link.parentStructureId);
		}
		JSONArray structures = json.getJSONArray("structures");
		for (int i = 0; i < structures.length(); i++) {
			Structure structure = Structure.convertToStructure(structures.getJSONObject(i));
			// A structure without a link gets null from the map.
			structure.parent_id = parents.get(structure.id);
			if (db.structureExists(structure.id))
				db.updateStructure(structure);
			else
				db.insertStructure(structure);
			// The percent is computed inside the loop, so an empty array sends nothing and never
			// divides by zero.
			progress(what, (i + 1) * 100 / structures.length());
		}
	}

	private void storePackage(JSONObject json, int what) throws JSONException {
		JSONArray links = json.getJSONArray("exercise_belongs_to_structure");
		HashMap<Integer, Integer> structureIds = new HashMap<Integer, Integer>();
		// If an exercise has several links, the last one in the reply decides its structure_id.
		for (int i = 0; i < links.length(); i++)
			structureIds.put(links.getJSONObject(i).getInt("exercise_id"), links.getJSONObject(i).getInt("structure_id"));
		JSONArray exercises = json.getJSONArray("exercises");
		for (int i = 0; i < exercises.length(); i++) {
			JSONObject obj = exercises.getJSONObject(i);
			Exercise exercise = Exercise.convertToExerciseWithStructureId(obj, structureIds.get(obj.getInt("exercise_id")));
			if (db.exerciseExists(exercise.id))
				db.updateExercise(exercise);
			else
				db.insertExercise(exercise);
			// Old links are deleted while the exercises are stored, and the reply's links are
			// inserted only after all of them, so the final links match the reply.
			db.deleteExerciseBelongsStructure(exercise.id, exercise.structure_id);
			progress(what, (i + 1) * 100 / exercises.length());
		}
		for (int i = 0; i < links.length(); i++) {
			ExerciseBelongsToStructure link = ExerciseBelongsToStructure.convertToExerciseBelongsToStructurePackageDownload(links.getJSONObject(i));
			db.insertExerciseBelongsToStructure(link.exerciseId, link.structureId, link.order);
		}
		JSONArray tips = json.getJSONArray("tips");
		for (int i = 0; i < tips.length(); i++) {
			// Tips are upserted by id and send no progress.
			Tip tip = Tip.convertToTip(tips.getJSONObject(i));
			if (db.tipExists(tip.id))
				db.updateTip(tip);
			else
				db.insertTips(tip);
		}
	}

	/** Theory structures carry their content-target link (parent, target, order) in the same item. */
	private void storeTheories(JSONObject json, int what) throws JSONException {
		JSONArray structures = json.getJSONArray("theory_structures");
		for (int i = 0; i < structures.length(); i++) {
			JSONObject obj = structures.getJSONObject(i);
			db.insertIntoTheoryStructure(obj.getInt("theory_structure_id"), obj.getString("name"));
			// A null parent is passed on as null.
			db.insertIntoTheoryStructureBelongsToContentTarget(obj.getInt("theory_structure_id"),
					obj.isNull("parent_theory_structure_id") ? null : obj.getInt("parent_theory_structure_id"), obj.getInt("content_target_id"),
					obj.getInt("display_order"));
		}
		JSONArray theories = json.getJSONArray("theories");
		for (int i = 0; i < theories.length(); i++) {
			db.insertTheory(Theory.convertToTheory(theories.getJSONObject(i)));
			// Progress counts theories only; structures and links send none.
			progress(what, (i + 1) * 100 / theories.length());
		}
		JSONArray links = json.getJSONArray("theory_belongs_to_theory_structure");
		for (int i = 0; i < links.length(); i++) {
			JSONObject obj = links.getJSONObject(i);
			db.insertIntoTheoryBelongsToTheoryStructure(obj.getInt("theory_structure_id"), obj.getInt("theory_id"), obj.getInt("display_order"));
		}
	}

	/** Exams with their questions, solutions, mappings and order; returns the exams stored. */
	private ArrayList<Exam> storeExams(JSONObject json) throws JSONException {
		ExamDetailJsonParser parser = new ExamDetailJsonParser();
		ArrayList<Exam> exams = parser.readExamMainDetail(json.getJSONArray("exams"));
		for (Exam exam : exams)
			db.insertExam(exam);
		for (Question question : parser.readQuestions(json.getJSONArray("questions"))) {
			db.insertQuestion(question);
			// Old solutions are deleted before the reply's are inserted, so each question keeps
			// only the solutions in the reply.
			db.deleteAllSolutionsForQuestion(question.questionId);
			for (QuestionSolution solution : question.solutions)
				db.insertSolutionForQuestion(solution, question.questionId);
		}
		for (BelongsToMapping mapping : parser.readBelongsToMapping(json.getJSONArray("belongs_to_mapping")))
			db.insertBelongsToMapping(mapping);
		for (Order order : parser.readOrder(json.getJSONArray("order")))
			db.insertQuestionBelongsToExam(order);
		// Returned so downloadExam can check for an empty reply and read the first exam's content
		// target.
		return exams;
	}
}
