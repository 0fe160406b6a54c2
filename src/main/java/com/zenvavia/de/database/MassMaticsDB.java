/*
 * Installs a prebuilt SQLite file from the app's assets and brings it to schema version 4. It then
 * serves every read and write of the app's learning content through hand-written SQL on one shared
 * handle, mDb. The content covers structures (a tree of exercise packages), exercises, theory
 * articles, tips, tags, content targets, watch lists, meta feedback and exams. createDataBase must
 * run before anything else, and openDataBase or openDB must open mDb before the query methods,
 * because most of them use mDb directly; a few overloads take an explicit SQLiteDatabase instead.
 * Absent ids are stored as the text "null" and turned into -1 in the models. Purchase and sample
 * flags are pushed down parent_id chains, and processed and solved counts are pushed up them.
 */
package com.zenvavia.de.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.model.BelongsToMapping;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.Exam;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.MetaGroup;
import com.zenvavia.de.model.MetaSource;
import com.zenvavia.de.model.Order;
import com.zenvavia.de.model.Question;
import com.zenvavia.de.model.QuestionSolution;
import com.zenvavia.de.model.RelatedContentMapping;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.model.StructureBelongsToContentTarget;
import com.zenvavia.de.model.Tag;
import com.zenvavia.de.model.Theory;
import com.zenvavia.de.model.TheoryStructure;
import com.zenvavia.de.model.Tip;
import com.zenvavia.de.model.WatchList;
import com.zenvavia.de.model.WatchListItems;
import com.zenvavia.de.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MassMaticsDB extends SQLiteOpenHelper {

	/**
	 * Tag for every log line written by this helper.
	 */
	private static String TAG = MassMaticsDB.class.getSimpleName();
	/**
	 * Serves as both the asset file name that is copied on first run and the file name under the
	 * app's database directory, so the two must match.
	 */
	private static String DB_NAME = "MassMaticsDB.sqlite";
	/**
	 * Target schema version. createDataBase compares it with the installed file's version, and
	 * onUpgrade has one step for each version above 1. Raising it needs a matching new step.
	 */
	private static final int DB_VERSION = 4;

	/**
	 * Shared handle used by nearly every method. close() and closeDB() close it but leave the
	 * field set, which is why isDBOpen also checks isOpen and openDB reopens a closed handle.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Used to open the asset, resolve the database path and delete a damaged database file.
	 */
	private final Context myContext;

	/**
	 * Structure table. Each row is a package node whose parent_id holds the text "null" for a
	 * root. Several readers also take the parent from the content-target link table instead of
	 * this column.
	 */
	private static final String TABLE_STRUCTURE = "structure";
	private static final String STRUCTURE_KEY_STRUCTURE_ID = "structure_id";
	private static final String STRUCTURE_KEY_PARENT_ID = "parent_id";
	private static final String STRUCTURE_KEY_PRODUCT_ID = "product_id";
	private static final String STRUCTURE_KEY_NAME = "name";
	private static final String STRUCTURE_KEY_SUBTITLE = "subtitle";
	/**
	 * Filled later by updateStructureContent. insertStructure writes the text "null" here.
	 */
	private static final String STRUCTURE_KEY_MULTI_PROBLEM_BLOB = "multi_problem_blob";
	private static final String STRUCTURE_KEY_DESCRIPTION = "description";
	private static final String STRUCTURE_KEY_LANGUAGE = "language";
	private static final String STRUCTURE_KEY_EXERCISE_COUNT = "exercise_count";
	private static final String STRUCTURE_KEY_PACKAGE_SIZE = "package_size";
	private static final String STRUCTURE_KEY_IS_AVAILABLE = "is_available";
	private static final String STRUCTURE_KEY_IS_BUYABLE = "is_buyable";
	private static final String STRUCTURE_KEY_IS_PAID_CONTENT = "is_paid_content";
	private static final String STRUCTURE_KEY_IS_START_PACKAGE = "is_start_package";
	private static final String STRUCTURE_KEY_IS_PROMOTION = "is_promotion";
	private static final String STRUCTURE_KEY_IS_PURCHASED = "is_purchased";
	private static final String STRUCTURE_KEY_DATE_UPDATED = "date_updated";
	/**
	 * is_loaded and loaded_html hold a cached render. Inserts and updates reset them to 0 and "",
	 * and only setStructureLoaded sets them.
	 */
	private static final String STRUCTURE_KEY_IS_LOADED = "is_loaded";
	private static final String STRUCTURE_KEY_LOADED_HTML = "loaded_html";
	/**
	 * Running totals. updateProcessCount and updateSolvedCount recompute them, while
	 * setExerciseProcessed and setExerciseSolved increment them along the ancestor chain.
	 */
	private static final String STRUCTURE_KEY_PROCESSED_COUNT = "processed_count";
	private static final String STRUCTURE_KEY_SOLVED_COUNT = "solved_count";
	private static final String STRUCTURE_KEY_IS_SAMPLED = "is_sampled";
	private static final String STRUCTURE_KEY_PRICE = "price";

	/**
	 * Links a structure to a content target with its own parent and display order. The child
	 * listings and getStructureByid read the parent from here, not from structure.parent_id.
	 */
	private static final String TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET = "structure_belongs_to_content_target";
	private static final String STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID = "structure_id";
	private static final String STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID = "content_target_id";
	private static final String STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID = "parent_structure_id";
	private static final String STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_DISPLAY_ORDER = "display_order";

	/**
	 * Many-to-many link between exercises and structures, with a display order per structure. Most
	 * exercise queries join through it.
	 */
	private static final String TABLE_EXERCISE_BELONGS_TO_STRUCTURE = "exercise_belongs_to_structure";
	private static final String EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID = "exercise_id";
	private static final String EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID = "structure_id";
	private static final String EXERCISE_BELONGS_TO_STRUCTURE_KEY_DISPLAY_ORDER = "display_order";

	private static final String TABLE_EXERCISES = "exercises";
	private static final String EXERCISES_KEY_EXERCISE_ID = "exercise_id";
	/**
	 * Single structure id stored on the exercise row itself. structureHasExercise and
	 * getExerciseById read this column rather than the link table.
	 */
	private static final String EXERCISES_KEY_STRUCTURE_ID = "structure_id";
	private static final String EXERCISES_KEY_PROBLEM = "problem";
	private static final String EXERCISES_KEY_SOLUTION = "solution";
	private static final String EXERCISES_KEY_DIFFICULTY = "difficulty";
	private static final String EXERCISES_KEY_DURATION = "duration";
	/**
	 * The text "null" marks a top-level exercise. getExerciseByStructureId binds "null" to list
	 * only those.
	 */
	private static final String EXERCISES_KEY_PARENT_ID = "parent_id";
	private static final String EXERCISES_KEY_IS_SOLVED = "is_solved";
	private static final String EXERCISES_KEY_IS_PROCESSED = "is_processed";
	private static final String EXERCISES_KEY_HAS_MANY_SOLUTIONS = "has_many_solutions";
	private static final String EXERCISES_KEY_TEXT_PROBLEM_SINGLE = "text_problem_single";
	private static final String EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE = "text_problem_multiple";
	private static final String EXERCISES_KEY_DATE_UPDATED = "date_updated";
	private static final String EXERCISES_KEY_IS_LOADED = "is_loaded";
	private static final String EXERCISES_KEY_LOADED_HTML = "loaded_html";

	/**
	 * Hints for one exercise. tip_group holds the text "null" when a tip has no group, and
	 * sort_order fixes the display sequence.
	 */
	private static final String TABLE_TIPS = "tips";
	private static final String TIPS_KEY_TIP_ID = "tip_id";
	private static final String TIPS_KEY_EXERCISE_ID = "exercise_id";
	private static final String TIPS_KEY_TEXT = "text";
	private static final String TIPS_KEY_SOLUTION = "solution";
	private static final String TIPS_KEY_SORT_ORDER = "sort_order";
	private static final String TIPS_KEY_TIP_GROUP = "tip_group";
	private static final String TIPS_KEY_TIP_GROUP_NAME = "tip_group_name";

	/**
	 * Link table between exercises and tags, read by getExerciseIDFromTags.
	 */
	private static final String TABLE_EXERCISE_TAGS = "exercisehastag";
	private static final String EXERCISES_HASTAG_KEY_EXERCISE_ID = "exercise_id";
	private static final String EXERCISES_HASTAG_KEY_TAG_ID = "tag_id";

	private static final String TABLE_TAGS = "tags";
	private static final String TAGS_KEY_TAG_ID = "tag_id";
	private static final String TAGS_KEY_TOPIC_ID = "topic_id";
	private static final String TAGS_KEY_NAME = "name";

	/**
	 * Key-value store read by getSettingsValue and written by updateSettings.
	 */
	private static final String TABLE_SETTINGS = "settings";
	private static final String SETTINGS_KEY_SETTINGS_KEY = "settings_key";
	private static final String SETTINGS_KEY_SETTINGS_VALUE = "settings_value";

	/**
	 * Theory articles. topic_id uses "null" for none, and the loaded columns work as they do for
	 * structures.
	 */
	private static final String TABLE_THEORY = "theory";
	private static final String THEORY_KEY_THEORY_ID = "theory_id";
	private static final String THEORY_KEY_TOPIC_ID = "topic_id";
	private static final String THEORY_KEY_NAME = "name";
	private static final String THEORY_KEY_CONTENT = "content";
	private static final String THEORY_KEY_IS_AVAILABLE = "is_available";
	private static final String THEORY_KEY_IS_PAID_CONTENT = "is_paid_content";
	private static final String THEORY_KEY_DATE_UPDATED = "date_updated";
	private static final String THEORY_KEY_IS_LOADED = "is_loaded";
	private static final String THEORY_KEY_LOADED_HTML = "loaded_html";

	/**
	 * Places theory articles inside theory structures, with a per-structure display order.
	 */
	private static final String TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE = "theory_belongs_to_theory_structure";
	private static final String THEORY_BELONGS_TO_THEORY_STRUCTURE_ID = "theory_structure_id";
	private static final String THEORY_BELONGS_TO_THEORY_STRUCTURE_THEORY_ID = "theory_id";
	private static final String THEORY_BELONGS_TO_THEORY_STRUCTURE_DISPLAY_ORDER = "display_order";

	private static final String TABLE_THEORY_STRUCTURE = "theory_structure";
	private static final String THEORY_STRUCTURE_ID = "theory_structure_id";
	private static final String THEORY_STRUCTURE_NAME = "name";
	private static final String THEORY_STRUCTURE_PARENT_ID = "parent_id";
	private static final String THEORY_STRUCTURE_DISPLAY_ORDER = "display_order";

	private static final String TABLE_THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET = "theory_structure_belongs_to_content_target";
	/**
	 * Aliases keep this link table's column names identical to those of theory_structure, so the
	 * joins compare columns of the same name.
	 */
	private static final String THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_STRUCTURE_ID = THEORY_STRUCTURE_ID;
	/**
	 * Holds the text "null" for top-level theory structures, which
	 * getTheoryStructuresForFirstLevelInContentTarget filters on.
	 */
	private static final String THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_PARENT_THEORY_STRC_ID = "parent_theory_structure_id";
	private static final String THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_ID = "content_target_id";
	private static final String THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_DISPLAY_ORDER = THEORY_STRUCTURE_DISPLAY_ORDER;

	/**
	 * Feedback groups and their selectable sources, both scoped to a content target.
	 * meta_source.group_id points at meta_group.group_id.
	 */
	private static final String TABLE_META_GROUP = "meta_group";
	private static final String META_GROUP_KEY_GROUP_ID = "group_id";
	private static final String META_GROUP_KEY_CONTENT_TARGET_ID = "content_target_id";
	private static final String META_GROUP_KEY_GROUP_TEXT = "group_text";
	private static final String META_GROUP_KEY_GROUP_POSITION = "group_position";

	private static final String TABLE_META_SOURCE = "meta_source";
	private static final String META_SOURCE_KEY_META_ID = "meta_id";
	private static final String META_SOURCE_KEY_CONTENT_TARGET_ID = "content_target_id";
	private static final String META_SOURCE_KEY_TEXT = "text";
	private static final String META_SOURCE_KEY_POSITION = "position";
	private static final String META_SOURCE_KEY_GROUP_ID = "group_id";

	/**
	 * Top-level targets have parent_id "null". The columns last_info_update and
	 * allows_custom_validations have no constants here because onUpgrade adds them.
	 */
	private static final String TABLE_CONTENT_TARGET = "content_target";
	private static final String CONTENT_TARGET_KEY_CONTENT_TARGET_ID = "content_target_id";
	private static final String CONTENT_TARGET_KEY_NAME = "name";
	private static final String CONTENT_TARGET_KEY_ALLOWS_VALIDATION = "allows_validations";
	private static final String CONTENT_TARGET_KEY_ICON_URL = "icon_url";
	/**
	 * content_target_active is copied from sync input, while is_activated is the local choice that
	 * setContentTargetActive raises.
	 */
	private static final String CONTENT_TARGET_KEY_CONTENT_TARGET_ACTIVE = "content_target_active";
	private static final String CONTENT_TARGET_KEY_PARENT_ID = "parent_id";
	private static final String CONTENT_TARGET_KEY_ORDER_BY_NAME = "order_by_name";
	private static final String CONTENT_TARGET_KEY_IS_ACTIVATED = "is_activated";

	/**
	 * Named lists that the user fills with exercises or theory articles through watchlist_item.
	 */
	private static final String TABLE_WATCHLIST = "watchlist";
	private static final String WATCHLIST_KEY_WATCHLIST_TABLE_ID = "watchlist_table_id";
	private static final String WATCHLIST_KEY_NAME = "name";

	private static final String TABLE_WATCHLIST_ITEM = "watchlist_item";
	private static final String WATCHLIST_ITEM_KEY_WATCHLIST_ITEM_ID = "watchlist_item_id";
	/**
	 * Each item row fills either theory_id or exercise_id, and the unused one holds the text
	 * "null".
	 */
	private static final String WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID = "watchlist_table_id";
	private static final String WATCHLIST_ITEM_KEY_THEORY_ID = "theory_id";
	private static final String WATCHLIST_ITEM_KEY_EXERCISE_ID = "exercise_id";

	/**
	 * Records which meta source a user picked for an exercise within a group, plus whether that
	 * validation was sent.
	 */
	private static final String TABLE_META_GROUP_FEEDBACK_FOR_EXERCISE = "meta_group_feedback_for_exercise";
	private static final String META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_EXERCISE_ID = "exercise_id";
	private static final String META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_META_ID = "meta_id";
	private static final String META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_GROUP_ID = "group_id";
	private static final String META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_IS_VALIDATION_SENT = "is_validation_sent";

	/**
	 * Exams per content target. A row is offered only while the current time lies between
	 * begin_date and end_date.
	 */
	private static final String TABLE_EXAM = "exam";
	private static final String EXAM_EXAM_ID = "exam_id";
	private static final String EXAM_EXAM_TYPE = "exam_type";
	private static final String EXAM_NAME = "name";
	private static final String EXAM_INSTRUCTIONS = "instructions";
	private static final String EXAM_DURATION = "duration";
	/**
	 * insertExam carries used_count over a replace, and increaseUsedCountForExamId raises it.
	 * Mandatory exams are listed only while it is 0.
	 */
	private static final String EXAM_USED_COUNT = "used_count";
	private static final String EXAM_DATE_UPDATED = "date_updated";
	private static final String EXAM_CONTENT_TARGET_ID = "content_target_id";
	private static final String EXAM_BEGIN_DATE = "begin_date";
	private static final String EXAM_END_DATE = "end_date";
	/**
	 * Added by upgrade step 3, with defaults 1 and 0.
	 */
	private static final String EXAM_SHOW_ANSWER_DIRECTLY = "show_answer_directly";
	private static final String EXAM_DUMMY_ANSWER = "dummy_answer";

	/**
	 * Orders questions inside an exam and keeps per-question progress (chosen solution, solve
	 * state, date solved), which insertQuestionBelongsToExam(Order) preserves across replaces.
	 */
	private static final String TABLE_QUESTION_BELONGS_TO_EXAM = "question_belongs_to_exam";
	private static final String QUESTION_BELONGS_TO_EXAM_QUESTION_ID = "question_id";
	private static final String QUESTION_BELONGS_TO_EXAM_EXAM_ID = "exam_id";
	private static final String QUESTION_BELONGS_TO_EXAM_CHOSEN_SOLUTION_ID = "chosen_solution_id";
	private static final String QUESTION_BELONGS_TO_EXAM_SOLVE_STATE = "solve_state";
	private static final String QUESTION_BELONGS_TO_EXAM_HIDES_SOLUTIONS = "hides_solutions";
	private static final String QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER = "display_order";
	private static final String QUESTION_BELONGS_TO_EXAM_SHOW_MC = "show_mc";
	private static final String QUESTION_BELONGS_TO_EXAM_DATE_SOLVED = "date_solved";


	/**
	 * Answer options of a question. logical_value is stored as text.
	 */
	private static final String TABLE_SOLUTION_FOR_QUESTION = "solution_for_question";
	private static final String SOLUTION_FOR_QUESTION_SOLUTION_ID = "solution_id";
	private static final String SOLUTION_FOR_QUESTION_QUESTION_ID = "question_id";
	private static final String SOLUTION_FOR_QUESTION_SOLUTION = "solution";
	private static final String SOLUTION_FOR_QUESTION_EXPLANATION = "explanation";
	private static final String SOLUTION_FOR_QUESTION_LOGICAL_VALUE = "logical_value";
	private static final String SOLUTION_FOR_QUESTION_DATE_UPDATED = "date_updated";

	/**
	 * Maps a question to related exercises, structures or theory articles, with a display order.
	 */
	private static final String TABLE_BELONGS_TO_MAPPING = "belongs_to_mapping";
	private static final String BELONGS_TO_MAPPING_MAPPING_ID = "mapping_id";
	private static final String BELONGS_TO_MAPPING_EXERCISE_ID = "exercise_id";
	private static final String BELONGS_TO_MAPPING_QUESTION_ID = "question_id";
	private static final String BELONGS_TO_MAPPING_STRUCTURE_ID = "structure_id";
	private static final String BELONGS_TO_MAPPING_THEORY_ID = "theory_id";
	private static final String BELONGS_TO_MAPPING_DISPLAY_ORDER = "display_order";

	/**
	 * Exam questions. exercise_problem and problem are separate text fields that are written and
	 * read side by side.
	 */
	private static final String TABLE_QUESTION = "question";
	private static final String QUESTION_QUESTION_ID = "question_id";
	private static final String QUESTION_EXERCISE_PROBLEM = "exercise_problem";
	private static final String QUESTION_PROBLEM = "problem";
	private static final String QUESTION_BEHAVIOR = "behavior";
	private static final String QUESTION_DIFFICULTY = "difficulty";
	private static final String QUESTION_DURATION = "duration";
	private static final String QUESTION_DATE_UPDATED = "date_updated";

	private static final String TABLE_MC_QUESTION = "mc_question";
	private static final String MC_QUESTION_KEY_MC_QUESTION_ID = "mc_question_id";
	private static final String MC_QUESTION_KEY_EXERCISE_ID = "exercise_id";
	private static final String MC_QUESTION_KEY_QUESTION = "question";
	private static final String MC_QUESTION_KEY_THEORY_ID = "theory_id";

	private static final String TABLE_MC_ANSWER = "mc_answer";
	private static final String MC_ANSWER_KEY_MC_ANSWER_ID = "mc_answer_id";
	private static final String MC_ANSWER_KEY_MC_QUESTION_ID = "mc_question_id";
	private static final String MC_ANSWER_KEY_ANSWER = "answer";
	private static final String MC_ANSWER_KEY_EXPLANATION = "explanation";
	private static final String MC_ANSWER_KEY_IS_CORRECT = "is_correct";

	/**
	 * Created by upgrade step 4. Its three-column primary key makes insertMetaTheory's replace a
	 * no-op for an existing triple.
	 */
	private static final String TABLE_META_THEORY = "meta_theory";
	private static final String META_THEORY_THEORY_ID = "theory_id";
	private static final String META_THEORY_CONTENT_TARGET_ID = "content_target_id";
	private static final String META_THEORY_META_ID = "meta_id";

	/**
	 * No cursor factory is passed. DB_VERSION is handed to the helper so that the blank file it
	 * makes during createDatabaseByCopy already carries the target version.
	 */
	public MassMaticsDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.myContext = context;
	}

	/**
	 * On an existing file it checks for the content_target table as proof of a full copy, recopies
	 * when the table is missing, and runs onUpgrade when the stored version differs. Without a
	 * file it copies the asset. IOException is declared, but copy failures surface as Error from
	 * createDatabaseByCopy.
	 */
	public void createDataBase() throws IOException {
		boolean dbExist = doesDatabaseExist();
		if (dbExist) { // database already exists, check version
			openDataBase();
			// An empty file made by the helper has no tables. Finding content_target is taken as
			// the sign that the asset was copied completely.
			Cursor c = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='content_target'", null);
			int rowsCount = c.getCount();
			c.close();
			if (rowsCount <= 0) { // no table means bad db
				// The file is deleted next, so the open handle and the helper's internal handle
				// must both be released first.
				close(); // the copy must open the fresh file, not reuse this handle
				myContext.deleteDatabase(DB_NAME); // remove bad db
				createDatabaseByCopy(); // copy new one with correct version
				openDataBase();
			}
			// After a recopy this reads DB_VERSION, because createDatabaseByCopy stamps it. In
			// that case no upgrade follows.
			int oldVersion = mDb.getVersion();
			int newVersion = DB_VERSION;
			// The version is read before closing. The upgrade then runs on a freshly opened handle
			// that is closed again afterwards, leaving no handle open when this method returns.
			close();
			if (newVersion != oldVersion) {
				openDataBase();
				// Example: a stored version of 2 with DB_VERSION 4 runs steps 3 and 4, and
				// onUpgrade then stamps version 4.
				onUpgrade(mDb, mDb.getVersion(), newVersion);
				close();
			}
			Log.i(TAG, "Current Database Version . . . " + oldVersion);
		} else { // Database does not exist. It needs to be created by copy
			// First launch. The whole database comes from the asset, so onCreate builds nothing.
			createDatabaseByCopy();
		}
	}

	/**
	 * Materialises the asset copy and stamps it with DB_VERSION so the next createDataBase sees no
	 * version gap. An IOException is turned into an Error, which callers catching Exception do not
	 * catch.
	 */
	private void createDatabaseByCopy() {
		// Makes the helper create the databases directory and a placeholder file, which
		// copyDataBase then overwrites byte for byte.
		this.getReadableDatabase();
		try {
			copyDataBase();
			openDataBase();
			// The asset's own user_version is replaced, so an asset built at any version is
			// treated as current.
			mDb.setVersion(DB_VERSION);
			close();
		} catch (IOException e) {
			throw new Error("Error copying database");
		}
	}

	/**
	 * Checks only that the file exists. Whether its content is usable is decided by the table
	 * probe in createDataBase.
	 */
	private boolean doesDatabaseExist() {
		File dbFile = myContext.getDatabasePath(DB_NAME);
		return dbFile.exists();
	}

	/**
	 * Streams the asset over the placeholder file at the helper's database path. It needs
	 * createDatabaseByCopy's prior getReadableDatabase call, or the path's directory may not exist
	 * yet.
	 */
	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		SQLiteDatabase checkDB = this.getReadableDatabase(); // creates an empty database in /data/data/
		String outFileName = checkDB.getPath();
		// The placeholder is released before it is overwritten, so no handle keeps reading the old
		// blank pages.
		checkDB.close();

		OutputStream myOutput = new FileOutputStream(outFileName);

		// Copies in 1024-byte chunks until read reports end of stream with a negative count.
		byte[] buffer = new byte[1024]; // Transfer bytes from inputfile to outputfile
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Flushed and closed before openDataBase reads the file, so every byte is on disk by then.
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Opens read-write because OPEN_READONLY is not set, and NO_LOCALIZED_COLLATORS skips the
	 * locale metadata setup. The helper's onUpgrade is bypassed, so createDataBase must have
	 * brought the version up to date. A no-op while mDb is already open.
	 */
	public void openDataBase() throws SQLException {
		String myPath = myContext.getDatabasePath(DB_NAME).getPath();
		if (mDb == null || !isDBOpen()) {
			mDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
	}

	/**
	 * Same effect as openDataBase but logs whether it reused or opened the handle. Call it before
	 * any query method on a fresh or closed instance.
	 */
	public void openDB() {
		if (mDb != null && isDBOpen()) {
			Log.i(TAG, "DB Open Already");
		} else {
			String myPath = myContext.getDatabasePath(DB_NAME).getPath();
			mDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Log.i(TAG, "DB Open");
		}
	}

	/**
	 * The three transaction methods wrap mDb and must run as begin, an optional success mark, then
	 * end, on the same thread. Ending without successfulTransaction rolls back every write made
	 * since startTransaction.
	 */
	public void startTransaction() {
		mDb.beginTransaction();
	}

	public void successfulTransaction() {
		mDb.setTransactionSuccessful();
	}

	public void completeTransaction() {
		mDb.endTransaction();
	}

	/**
	 * Closes only mDb, not the helper's internal handle that close() also releases. The field
	 * keeps the closed object, so a later openDB opens a new handle.
	 */
	public void closeDB() {
		if (mDb != null && isDBOpen()) {
			mDb.close();
			Log.i(TAG, "DB Close");
		} else {
			Log.i(TAG, "DB Do not Close.");
		}
	}

	/**
	 * Null-safe, so callers can test before any open has happened.
	 */
	public boolean isDBOpen() {
		return (mDb != null) ? mDb.isOpen() : false;
	}

	/**
	 * Releases both mDb and whatever handle the helper opened through getReadableDatabase.
	 * createDataBase relies on this before deleting or upgrading the file.
	 */
	@Override
	public synchronized void close() {
		if (mDb != null)
			mDb.close();
		super.close();
	}

	/**
	 * Left empty because the schema arrives with the asset copy. The helper calls it only for the
	 * blank placeholder, which is overwritten straight away.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Database ON Upgarade called. . . . " + oldVersion + " . . . . " + newVersion);
		if (oldVersion < 2 && newVersion >= 2) {
			// Adds the column read as last_info_update by the content-target getters. Existing
			// rows get an empty string.
			db.execSQL("ALTER TABLE " + TABLE_CONTENT_TARGET + " ADD COLUMN \"last_info_update\" VARCHAR DEFAULT \"\"");
		}
		if (oldVersion < 3 && newVersion >= 3) {
			// allows_custom_validations is read only by getContentTargetById. The two exam columns
			// give older exams show_answer_directly 1 and dummy_answer 0.
			db.execSQL("ALTER TABLE " + TABLE_CONTENT_TARGET + " ADD COLUMN allows_custom_validations INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_EXAM + " ADD COLUMN show_answer_directly INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE " + TABLE_EXAM + " ADD COLUMN dummy_answer INTEGER DEFAULT 0");
		}
		if (oldVersion < 4 && newVersion >= 4) {
			// Composite key of theory, content target and meta id, so each triple is stored once.
			db.execSQL("CREATE TABLE " + TABLE_META_THEORY + " (" + META_THEORY_THEORY_ID + " INTEGER, " + META_THEORY_CONTENT_TARGET_ID
					+ " INTEGER, " + META_THEORY_META_ID + " INTEGER, PRIMARY KEY(" + META_THEORY_THEORY_ID + ", " + META_THEORY_CONTENT_TARGET_ID
					+ ", " + META_THEORY_META_ID + "))");
		}

		// Set here because createDataBase calls onUpgrade directly on a handle opened outside the
		// helper, which does not stamp the version itself.
		db.setVersion(newVersion);
	}

	/**
	 * Copies the single structure_id of each exercise into the link table with display order 0,
	 * through the given handle so it can run inside an upgrade transaction.
	 */
	private void migrateExerciseBelongsToStructureTable(SQLiteDatabase db) {
		Cursor exercisesCursor = db.rawQuery("SELECT * FROM " + TABLE_EXERCISES, null);
		// An empty exercises table leaves the link table untouched.
		if (exercisesCursor.moveToFirst()) {
			do {
				insertExerciseBelongsToStructure(exercisesCursor.getInt(exercisesCursor.getColumnIndex(EXERCISES_KEY_EXERCISE_ID)),
						exercisesCursor.getInt(exercisesCursor.getColumnIndex(EXERCISES_KEY_STRUCTURE_ID)), 0, db);
			} while (exercisesCursor.moveToNext());
		}
		exercisesCursor.close();
	}

	/**
	 * Overload that writes through an explicit handle instead of mDb. All four values are bound as
	 * strings, so the parent id is stored in text form.
	 */
	public void insertIntoStructuresBelongsToContentTarget(int structureId, int contentTargetId, int parentStructureId, int displayOrder,
			SQLiteDatabase db) {
		db.execSQL("INSERT INTO " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " (" + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + ", "
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + ", " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID
				+ ", " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_DISPLAY_ORDER + ") VALUES(?,?,?,?)", new String[] { String.valueOf(structureId),
				String.valueOf(contentTargetId), String.valueOf(parentStructureId), String.valueOf(displayOrder) });
	}

	/**
	 * Overload of insertExerciseBelongsToStructure for an explicit handle, used by
	 * migrateExerciseBelongsToStructureTable.
	 */
	public void insertExerciseBelongsToStructure(int exerciseId, int structureId, int displayOrder, SQLiteDatabase db) {
		db.execSQL("INSERT INTO " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " (" + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + ", "
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + ", " + EXERCISE_BELONGS_TO_STRUCTURE_KEY_DISPLAY_ORDER + ") VALUES(?,?,?)",
				new String[] { String.valueOf(exerciseId), String.valueOf(structureId), String.valueOf(displayOrder) });
	}

	/**
	 * Writes a new structure with 20 bound values. is_purchased, is_loaded and is_sampled start at
	 * 0, loaded_html is empty, and processed_count, solved_count and price take column defaults.
	 * The column list and the argument array are positional, so a new column needs a placeholder
	 * and a value at the same index.
	 */
	public void insertStructure(Structure structureModel) {
		mDb.execSQL(
				"INSERT INTO "
						+ TABLE_STRUCTURE
						+ " ("
						+ STRUCTURE_KEY_STRUCTURE_ID
						+ "," + STRUCTURE_KEY_PARENT_ID
						+ "," + STRUCTURE_KEY_PRODUCT_ID
						+ "," + STRUCTURE_KEY_NAME
						+ "," + STRUCTURE_KEY_SUBTITLE
						+ "," + STRUCTURE_KEY_MULTI_PROBLEM_BLOB
						+ "," + STRUCTURE_KEY_DESCRIPTION
						+ "," + STRUCTURE_KEY_LANGUAGE
						+ "," + STRUCTURE_KEY_EXERCISE_COUNT
						+ "," + STRUCTURE_KEY_PACKAGE_SIZE
						+ "," + STRUCTURE_KEY_IS_AVAILABLE
						+ "," + STRUCTURE_KEY_IS_BUYABLE
						+ "," + STRUCTURE_KEY_IS_PURCHASED
						+ "," + STRUCTURE_KEY_IS_PAID_CONTENT
						+ "," + STRUCTURE_KEY_IS_START_PACKAGE
						+ "," + STRUCTURE_KEY_IS_PROMOTION
						+ "," + STRUCTURE_KEY_DATE_UPDATED
						+ "," + STRUCTURE_KEY_IS_LOADED
						+ "," + STRUCTURE_KEY_LOADED_HTML
						+ "," + STRUCTURE_KEY_IS_SAMPLED
						+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[] { String.valueOf(structureModel.id),
						structureModel.parent_id == -1 ? "null" : String.valueOf(structureModel.parent_id),
						structureModel.product_id,
						structureModel.name,
						structureModel.subTitle,
						"null",
						structureModel.description,
						structureModel.language,
						String.valueOf(structureModel.exerciseCount),
						String.valueOf(structureModel.packageSize),
						structureModel.is_available ? "1" : "0",
						structureModel.is_buyable ? "1" : "0",
						"0",
						structureModel.is_paidContent ? "1" : "0",
						structureModel.is_startPackage ? "1" : "0",
						structureModel.is_promotion ? "1" : "0",
						structureModel.lastUpdated, "0", "",
						"0" });
	}

	/**
	 * Overwrites the catalogue fields of an existing row while keeping multi_problem_blob,
	 * is_purchased, is_sampled and the counts. It clears the cached render as setStructureUpdated
	 * does. The structure id is bound last, for the WHERE clause.
	 */
	public void updateStructure(Structure structureModel) {
		mDb.execSQL(
				"UPDATE "
						+ TABLE_STRUCTURE
						+ " SET " + STRUCTURE_KEY_PARENT_ID + "=?" + ","
						+ STRUCTURE_KEY_PRODUCT_ID + "=?" + ","
						+ STRUCTURE_KEY_NAME + "=?" + ","
						+ STRUCTURE_KEY_SUBTITLE + "=?" + ","
						+ STRUCTURE_KEY_DESCRIPTION + "=?" + ","
						+ STRUCTURE_KEY_LANGUAGE + "=?" + ","
						+ STRUCTURE_KEY_EXERCISE_COUNT + "=?" + ","
						+ STRUCTURE_KEY_PACKAGE_SIZE + "=?" + ","
						+ STRUCTURE_KEY_IS_AVAILABLE + "=?" + ","
						+ STRUCTURE_KEY_IS_BUYABLE + "=?" + ","
						+ STRUCTURE_KEY_IS_PAID_CONTENT + "=?" + ","
						+ STRUCTURE_KEY_IS_START_PACKAGE + "=?" + ","
						+ STRUCTURE_KEY_IS_PROMOTION + "=?" + ","
						+ STRUCTURE_KEY_DATE_UPDATED + "=?" + ","
						+ STRUCTURE_KEY_IS_LOADED + "=?" + ","
						+ STRUCTURE_KEY_LOADED_HTML + "=?"
						+ " WHERE " + STRUCTURE_KEY_STRUCTURE_ID + "=?",
				new String[] { structureModel.parent_id == -1 ? "null" : String.valueOf(structureModel.parent_id),
						structureModel.product_id,
						structureModel.name,
						structureModel.subTitle,
						structureModel.description,
						structureModel.language,
						String.valueOf(structureModel.exerciseCount),
						String.valueOf(structureModel.packageSize),
						structureModel.is_available ? "1" : "0",
						structureModel.is_buyable ? "1" : "0",
						structureModel.is_paidContent ? "1" : "0",
						structureModel.is_startPackage ? "1" : "0",
						structureModel.is_promotion ? "1" : "0",
						structureModel.lastUpdated, "0", "",
						String.valueOf(structureModel.id) });
	}

	/**
	 * Overwrites the stored total only. Ancestors keep their own value.
	 */
	public void updateStructureExerciseCount(int structureId, int exerciseCount) {
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_EXERCISE_COUNT + " = ?" + " WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " = ?",
				new String[] { String.valueOf(exerciseCount), String.valueOf(structureId) });
	}

	/**
	 * Returns the ids of structures linked to the content target that are missing from
	 * structureIds. The list is spliced into the SQL, so it must be comma-separated integers.
	 * Example: links 3, 5 and 7 with structureIds "3,5" return [7].
	 */
	public ArrayList<Integer> deletedExerciseCountsStructures(int contentTargetId, String structureIds) {
		ArrayList<Integer> structures = new ArrayList<Integer>();
		Cursor rs = mDb.rawQuery("SELECT " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " FROM "
				+ TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " WHERE " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ?"
				+ " AND " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " NOT IN (" + structureIds + ")",
				new String[] { String.valueOf(contentTargetId) });
		if (rs.moveToFirst()) {
			do {
				structures.add(rs.getInt(0));
			} while (rs.moveToNext());
		}
		rs.close();
		return structures;
	}

	/**
	 * LIMIT 1 keeps the check cheap; any match gives true.
	 */
	public boolean structureExists(int id) {
		Cursor rs = mDb.rawQuery("SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_STRUCTURE_ID
				+ "=? LIMIT 1", new String[] { String.valueOf(id) });
		boolean exists = (rs.getCount() > 0);
		rs.close();
		return exists;
	}

	/**
	 * Returns leaf structures: rows that have a parent (parent_id is not the text "null") and are
	 * nobody's parent. Example: 1 as root, 2 under 1 and 3 under 2 yields [3].
	 */
	public ArrayList<Integer> getChildStructures() {
		ArrayList<Integer> structures = new ArrayList<Integer>();
		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " <> 'null' AND "
				+ STRUCTURE_KEY_STRUCTURE_ID + " NOT IN (SELECT " + STRUCTURE_KEY_PARENT_ID + " FROM " + TABLE_STRUCTURE + ")";
		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				structures.add(rs.getInt(0));
			} while (rs.moveToNext());
		}
		rs.close();
		return structures;
	}

	/**
	 * True when the structure has at least one exercise link. The selected columns are never read;
	 * only the row count decides.
	 */
	public boolean isDisplayStructure(int structureId) {
		String query = "SELECT s." + STRUCTURE_KEY_STRUCTURE_ID + ", s." + STRUCTURE_KEY_NAME + ", s." + STRUCTURE_KEY_DESCRIPTION + ", s."
				+ STRUCTURE_KEY_IS_START_PACKAGE + ", s." + STRUCTURE_KEY_IS_PAID_CONTENT + ", s." + STRUCTURE_KEY_PARENT_ID + ", s."
				+ STRUCTURE_KEY_IS_PURCHASED + ", s." + STRUCTURE_KEY_IS_BUYABLE + ", s." + STRUCTURE_KEY_EXERCISE_COUNT + ", s."
				+ STRUCTURE_KEY_PRODUCT_ID + ", s." + STRUCTURE_KEY_SOLVED_COUNT + ", s." + STRUCTURE_KEY_PROCESSED_COUNT + ", s."
				+ STRUCTURE_KEY_SUBTITLE + ", s." + STRUCTURE_KEY_IS_PROMOTION + ", s." + STRUCTURE_KEY_IS_SAMPLED + ", s." + STRUCTURE_KEY_PRICE
				+ " FROM " + TABLE_STRUCTURE + " s INNER JOIN " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs ON s." + STRUCTURE_KEY_STRUCTURE_ID
				+ " = ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " WHERE s." + STRUCTURE_KEY_STRUCTURE_ID + " = ?";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(structureId) });
		boolean exists = (rs.getCount() > 0);
		rs.close();
		return exists;
	}

	/**
	 * Flags every buyable, paid structure linked to the content target as purchased. Ids are
	 * gathered and the cursor is closed before the updates run. Unlike setStructurePurchase,
	 * children are not flagged.
	 */
	public void setStructurePurchaseByContentTargetId(int contentTargetId) {
		String query = "SELECT * FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_IS_BUYABLE + " = 1 AND " + STRUCTURE_KEY_IS_PAID_CONTENT
				+ " = 1" + " AND " + STRUCTURE_KEY_STRUCTURE_ID + " IN (SELECT " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " FROM "
				+ TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " WHERE " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " =  ?)";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });
		ArrayList<Integer> structureIds = new ArrayList<Integer>();
		if (rs.getCount() > 0) {
			if (rs.moveToFirst()) {
				do {
					structureIds.add(rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID)));
				} while (rs.moveToNext());
			}
			rs.close();
		}

		for (int i = 0; i < structureIds.size(); i++) {
			query = "UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_IS_PURCHASED + " = 1 WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " = ?";
			mDb.execSQL(query, new String[] { String.valueOf(structureIds.get(i)) });
		}
	}

	/**
	 * Marks the structure purchased and then recurses depth-first through children found by
	 * structure.parent_id, so the whole subtree ends flagged. Example: 10 with children 11 and 12,
	 * and 13 under 11, flags all four. parent_id must form a tree, because a cycle would recurse
	 * without end.
	 */
	public void setStructurePurchase(int structureId) {
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_IS_PURCHASED + " = 1 WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " = ?",
				new String[] { String.valueOf(structureId) });
		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " = ?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(structureId) });
		// Children are collected and the cursor released before recursing, so each level holds no
		// open cursor during the deeper calls.
		ArrayList<Integer> structureIds = new ArrayList<Integer>();
		if (rs.getCount() > 0) {
			if (rs.moveToFirst()) {
				do {
					structureIds.add(rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID)));
				} while (rs.moveToNext());
			}
			rs.close();
		}
		if (structureIds.size() > 0) {
			for (int i = 0; i < structureIds.size(); i++) {
				setStructurePurchase(structureIds.get(i));
			}
		}
	}

	/**
	 * Same subtree walk as setStructurePurchase(int), but every read and write goes through the
	 * passed handle and the recursion keeps using it.
	 */
	public void setStructurePurchase(int structureId, SQLiteDatabase db) {
		db.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_IS_PURCHASED + " = 1 WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " = ?",
				new String[] { String.valueOf(structureId) });
		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " = ?";
		Cursor rs = db.rawQuery(query, new String[] { String.valueOf(structureId) });
		ArrayList<Integer> structureIds = new ArrayList<Integer>();
		if (rs.getCount() > 0) {
			if (rs.moveToFirst()) {
				do {
					structureIds.add(rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID)));
				} while (rs.moveToNext());
			}
			rs.close();
		}
		if (structureIds.size() > 0) {
			for (int i = 0; i < structureIds.size(); i++) {
				setStructurePurchase(structureIds.get(i), db);
			}
		}
	}

	/**
	 * Sets is_sampled on the structure and all of its descendants, following structure.parent_id
	 * in the same depth-first way as setStructurePurchase.
	 */
	public void setStructureSampled(int structureId) {
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_IS_SAMPLED + " = 1 WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " = ?",
				new String[] { String.valueOf(structureId) });
		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " = ?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(structureId) });
		ArrayList<Integer> structureIds = new ArrayList<Integer>();
		if (rs.getCount() > 0) {
			if (rs.moveToFirst()) {
				do {
					structureIds.add(rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID)));
				} while (rs.moveToNext());
			}
			rs.close();
		}
		if (structureIds.size() > 0) {
			for (int i = 0; i < structureIds.size(); i++) {
				setStructureSampled(structureIds.get(i));
			}
		}
	}

	/**
	 * Handle-passing twin of setStructureSampled, which keeps the whole walk on the given
	 * database.
	 */
	public void setStructureSampled(int structureId, SQLiteDatabase db) {
		db.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_IS_SAMPLED + " = 1 WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " = ?",
				new String[] { String.valueOf(structureId) });
		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " = ?";
		Cursor rs = db.rawQuery(query, new String[] { String.valueOf(structureId) });
		ArrayList<Integer> structureIds = new ArrayList<Integer>();
		if (rs.getCount() > 0) {
			if (rs.moveToFirst()) {
				do {
					structureIds.add(rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID)));
				} while (rs.moveToNext());
			}
			rs.close();
		}
		if (structureIds.size() > 0) {
			for (int i = 0; i < structureIds.size(); i++) {
				setStructureSampled(structureIds.get(i), db);
			}
		}
	}

	/**
	 * True when some direct child is either free (not buyable) or buyable and already purchased.
	 */
	public boolean containsFreeOrPurchasedStructure(int parentId) {
		boolean freePurchasedStructure = false;
		String query = "SELECT * FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " = ?" + " AND ((" + STRUCTURE_KEY_IS_PURCHASED
				+ " =1 AND  " + STRUCTURE_KEY_IS_BUYABLE + " =1) OR " + STRUCTURE_KEY_IS_BUYABLE + "=0)";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(parentId) });
		freePurchasedStructure = (rs.getCount() > 0);
		rs.close();
		return freePurchasedStructure;
	}

	/**
	 * Stores the multi-problem text that insertStructure initialised to the text "null".
	 */
	public void updateStructureContent(int id, String content) {
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_MULTI_PROBLEM_BLOB + "=? WHERE " + STRUCTURE_KEY_STRUCTURE_ID + "=?",
				new String[] { content, String.valueOf(id) });
	}

	/**
	 * Loads every structure, purchased ones first and then by name. Columns are read by name, so
	 * SELECT * column order does not matter. The text "null" in parent_id becomes -1.
	 */
	public ArrayList<Structure> getAllStructures() {
		ArrayList<Structure> structureList = new ArrayList<Structure>();

		String query = "SELECT * FROM " + TABLE_STRUCTURE + " ORDER BY " + STRUCTURE_KEY_IS_PURCHASED + " DESC," + STRUCTURE_KEY_NAME;
		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structure.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structure.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structure.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structure.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structure.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structure.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structure.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
				structureList.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureList;
	}

	/**
	 * Reads through the passed handle. Returns buyable structures that are purchased, the same set
	 * whose ids getPurchasedPackageIds returns.
	 */
	public ArrayList<Structure> getAllPurchasedStructures(SQLiteDatabase db) {
		ArrayList<Structure> structureList = new ArrayList<Structure>();

		String query = "SELECT * FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_IS_PURCHASED + "=1 AND " + STRUCTURE_KEY_IS_BUYABLE + " = 1";
		Cursor rs = db.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structure.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structure.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structure.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structure.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structure.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structure.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structure.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
				structureList.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureList;
	}

	/**
	 * Returns buyable structures flagged as sampled by setStructureSampled, through the given
	 * handle.
	 */
	public ArrayList<Structure> getAllSampleStructures(SQLiteDatabase db) {
		ArrayList<Structure> structureList = new ArrayList<Structure>();

		String query = "SELECT * FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_IS_SAMPLED + "=1 AND " + STRUCTURE_KEY_IS_BUYABLE + " = 1";
		Cursor rs = db.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structure.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structure.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structure.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structure.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structure.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structure.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structure.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
				structureList.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureList;
	}

	/**
	 * Start packages of one content target. Free packages come first because is_paid_content 0
	 * sorts before 1, then names ascend case-insensitively. Both joined tables have structure_id,
	 * but the join makes the two values equal.
	 */
	public ArrayList<Structure> getParentStructures(int contentTargetId) {
		ArrayList<Structure> structureList = new ArrayList<Structure>();

		String query = "SELECT * FROM " + TABLE_STRUCTURE + " s INNER JOIN " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " sbct ON "
				+ "s." + STRUCTURE_KEY_STRUCTURE_ID + " = sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " WHERE sbct."
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ?" + " AND s." + STRUCTURE_KEY_IS_START_PACKAGE + " = 1" + " ORDER BY "
				+ "s." + STRUCTURE_KEY_IS_PAID_CONTENT + ", UPPER(s." + STRUCTURE_KEY_NAME + ") ASC";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });

		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structure.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structure.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structure.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structure.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structure.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structure.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structure.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
				structureList.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureList;
	}

	/**
	 * Children of a structure according to the link table. Its parent_structure_id is aliased to
	 * parent_id so the shared "null" to -1 mapping still applies. Purchased children come first,
	 * then display_order. space is copied into each model unchanged, and columns not selected keep
	 * the model's defaults.
	 */
	public ArrayList<Structure> childStructuresForStructureId(int id, String space) {
		ArrayList<Structure> structureList = new ArrayList<Structure>();

		String query = "SELECT s." + STRUCTURE_KEY_STRUCTURE_ID + ", s." + STRUCTURE_KEY_NAME + ", s." + STRUCTURE_KEY_DESCRIPTION + ", s."
				+ STRUCTURE_KEY_IS_START_PACKAGE + ", s." + STRUCTURE_KEY_IS_PAID_CONTENT + ", sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID
				+ " AS " + STRUCTURE_KEY_PARENT_ID + ", s." + STRUCTURE_KEY_IS_PURCHASED + ", s." + STRUCTURE_KEY_IS_BUYABLE + ", s."
				+ STRUCTURE_KEY_EXERCISE_COUNT + ", s." + STRUCTURE_KEY_PRODUCT_ID + ", s." + STRUCTURE_KEY_SOLVED_COUNT + ", s."
				+ STRUCTURE_KEY_PROCESSED_COUNT + ", s." + STRUCTURE_KEY_SUBTITLE + ", s." + STRUCTURE_KEY_LOADED_HTML + ", s."
				+ STRUCTURE_KEY_IS_PROMOTION + ", s." + STRUCTURE_KEY_IS_SAMPLED + ", s." + STRUCTURE_KEY_PRICE + " FROM " + TABLE_STRUCTURE
				+ " s INNER JOIN " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " sbct ON sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID
				+ " = s." + STRUCTURE_KEY_STRUCTURE_ID + " WHERE sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID + " = ?"
				+ " ORDER BY s." + STRUCTURE_KEY_IS_PURCHASED + " DESC, sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_DISPLAY_ORDER + " ASC";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });

		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structure.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.space = space;
				structureList.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureList;
	}

	/**
	 * Purchased buyable structures plus structure 1, whatever its flags, in id order.
	 */
	public ArrayList<Structure> getParentExamStructures() {
		ArrayList<Structure> structureList = new ArrayList<Structure>();
		String query = "SELECT * FROM " + TABLE_STRUCTURE + " WHERE (" + STRUCTURE_KEY_IS_PURCHASED + " = 1 AND " + STRUCTURE_KEY_IS_BUYABLE + " = 1)"
				+ " OR " + STRUCTURE_KEY_STRUCTURE_ID + " = 1" + " ORDER BY " + STRUCTURE_KEY_STRUCTURE_ID;
		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structure.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structure.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structure.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structure.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structure.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structure.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structure.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
				structureList.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureList;
	}

	/**
	 * Direct children by structure.parent_id that are free or purchased, the rows
	 * containsFreeOrPurchasedStructure counts. Purchased ones come first, then names.
	 */
	public ArrayList<Structure> getFreePurchasedStructures(int parentId) {
		ArrayList<Structure> structureList = new ArrayList<Structure>();
		String query = "SELECT * FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + "=? " + " AND " + " ((" + STRUCTURE_KEY_IS_PURCHASED
				+ " = 1 AND " + STRUCTURE_KEY_IS_BUYABLE + " =1)" + "  OR " + " " + STRUCTURE_KEY_IS_BUYABLE + " =0) ORDER BY "
				+ STRUCTURE_KEY_IS_PURCHASED + " DESC," + STRUCTURE_KEY_NAME;
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(parentId) });
		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structure.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structure.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structure.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structure.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structure.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structure.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structure.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
				structureList.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureList;
	}

	/**
	 * Like childStructuresForStructureId but limited to one content target. GROUP BY keeps one row
	 * per structure when it is linked twice under the same parent.
	 */
	public ArrayList<Structure> getChildStructures(int parentId, int contentTargetId) {
		ArrayList<Structure> structures = new ArrayList<Structure>();
		String query = "SELECT s." + STRUCTURE_KEY_STRUCTURE_ID + ", s." + STRUCTURE_KEY_NAME + ", s." + STRUCTURE_KEY_DESCRIPTION + ", s."
				+ STRUCTURE_KEY_IS_START_PACKAGE + ", s." + STRUCTURE_KEY_IS_PAID_CONTENT + ", sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID
				+ " AS " + STRUCTURE_KEY_PARENT_ID + ", s." + STRUCTURE_KEY_IS_PURCHASED + ", s." + STRUCTURE_KEY_IS_BUYABLE + ", s."
				+ STRUCTURE_KEY_EXERCISE_COUNT + ", s." + STRUCTURE_KEY_PRODUCT_ID + ", s." + STRUCTURE_KEY_SOLVED_COUNT + ", s."
				+ STRUCTURE_KEY_PROCESSED_COUNT + ", s." + STRUCTURE_KEY_SUBTITLE + ", s." + STRUCTURE_KEY_LOADED_HTML + ", s."
				+ STRUCTURE_KEY_IS_PROMOTION + ", s." + STRUCTURE_KEY_IS_SAMPLED + ", s." + STRUCTURE_KEY_PRICE + " FROM " + TABLE_STRUCTURE
				+ " s INNER JOIN " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " sbct ON sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID
				+ " = s." + STRUCTURE_KEY_STRUCTURE_ID + " WHERE sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID + " = ?" + " AND "
				+ "sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ?" + " GROUP BY " + "s." + STRUCTURE_KEY_STRUCTURE_ID
				+ " ORDER BY s." + STRUCTURE_KEY_IS_PURCHASED + " DESC, sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_DISPLAY_ORDER + " ASC";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(parentId), String.valueOf(contentTargetId) });

		if (rs.moveToFirst()) {
			do {
				Structure structure = new Structure();
				structure.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structure.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structure.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structure.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structure.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structure.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structure.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structure.is_buyable = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1;
				structure.is_paidContent = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1;
				structure.is_startPackage = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1;
				structure.is_promotion = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1;
				structure.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structure.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structure.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structure.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structure.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structure.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
				structures.add(structure);
			} while (rs.moveToNext());
		}
		rs.close();
		return structures;
	}

	/**
	 * Loads one structure with its parent taken from the content-target link. The inner join means
	 * a structure with no link yields the unfilled model. With several links, LIMIT 1 picks one of
	 * them.
	 */
	public Structure getStructureByid(int id) {
		Structure structureModel = new Structure();
		String query = "SELECT s." + STRUCTURE_KEY_STRUCTURE_ID + ", s." + STRUCTURE_KEY_NAME + ", s." + STRUCTURE_KEY_DESCRIPTION + ", s."
				+ STRUCTURE_KEY_IS_START_PACKAGE + ", s." + STRUCTURE_KEY_LANGUAGE + ", s." + STRUCTURE_KEY_PACKAGE_SIZE + ", s."
				+ STRUCTURE_KEY_IS_AVAILABLE + ", s." + STRUCTURE_KEY_MULTI_PROBLEM_BLOB + ", s." + STRUCTURE_KEY_IS_LOADED + ", s."
				+ STRUCTURE_KEY_LOADED_HTML + ", s." + STRUCTURE_KEY_IS_PAID_CONTENT + ", sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID
				+ " AS " + STRUCTURE_KEY_PARENT_ID + ", s." + STRUCTURE_KEY_IS_PURCHASED + ", s." + STRUCTURE_KEY_IS_BUYABLE + ", s."
				+ STRUCTURE_KEY_EXERCISE_COUNT + ", s." + STRUCTURE_KEY_PRODUCT_ID + ", s." + STRUCTURE_KEY_SOLVED_COUNT + ", s."
				+ STRUCTURE_KEY_PROCESSED_COUNT + ", s." + STRUCTURE_KEY_SUBTITLE + ", s." + STRUCTURE_KEY_IS_PROMOTION + ", s."
				+ STRUCTURE_KEY_IS_SAMPLED + ", s." + STRUCTURE_KEY_PRICE + " FROM " + TABLE_STRUCTURE + " s INNER JOIN "
				+ TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " sbct ON sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " = s."
				+ STRUCTURE_KEY_STRUCTURE_ID + " WHERE s." + STRUCTURE_KEY_STRUCTURE_ID + " = ? LIMIT 1";

		// LIMIT 1 makes the do-while run at most once. It fills the pre-made model, which a caller
		// receives unchanged when nothing matches.
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		if (rs.moveToFirst()) {
			do {
				structureModel.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structureModel.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structureModel.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structureModel.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structureModel.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structureModel.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structureModel.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structureModel.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structureModel.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structureModel.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structureModel.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structureModel.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structureModel.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structureModel.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structureModel.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structureModel.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structureModel.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structureModel.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structureModel.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structureModel.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structureModel.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structureModel.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
			} while (rs.moveToNext());
		}
		rs.close();
		return structureModel;
	}

	/**
	 * Looks the structure up by store product id. Unlike getStructureByid it reads parent_id from
	 * the structure row itself and needs no link row.
	 */
	public Structure getStructureByProductId(String productId) {
		Structure structureModel = new Structure();
		String query = "SELECT * FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PRODUCT_ID + "= ? LIMIT 1";

		Cursor rs = mDb.rawQuery(query, new String[] { productId });
		if (rs.moveToFirst()) {
			do {
				structureModel.id = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
				structureModel.parent_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PARENT_ID)).equals("null") ? -1 : rs.getInt(rs
						.getColumnIndex(STRUCTURE_KEY_PARENT_ID));
				structureModel.product_id = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRODUCT_ID));
				structureModel.name = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_NAME));
				structureModel.subTitle = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_SUBTITLE));
				structureModel.description = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_DESCRIPTION));
				structureModel.language = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LANGUAGE));
				structureModel.exerciseCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_EXERCISE_COUNT));
				structureModel.packageSize = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PACKAGE_SIZE));
				structureModel.is_available = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_AVAILABLE)) == 1);
				structureModel.is_buyable = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_BUYABLE)) == 1);
				structureModel.is_paidContent = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PAID_CONTENT)) == 1);
				structureModel.is_startPackage = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_START_PACKAGE)) == 1);
				structureModel.is_promotion = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PROMOTION)) == 1);
				structureModel.is_purchased = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_PURCHASED)) == 1);
				structureModel.problem_blob = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_MULTI_PROBLEM_BLOB));
				structureModel.is_loaded = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_LOADED)) == 1);
				structureModel.loadedHtml = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_LOADED_HTML));
				structureModel.processedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_PROCESSED_COUNT));
				structureModel.solvedCount = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_SOLVED_COUNT));
				structureModel.isSampled = (rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_IS_SAMPLED)) == 1);
				structureModel.price = rs.getString(rs.getColumnIndex(STRUCTURE_KEY_PRICE));
			} while (rs.moveToNext());
		}
		rs.close();
		return structureModel;
	}

	/**
	 * Keyed by product id, so every structure sharing that product id receives the same price
	 * string.
	 */
	public void setStructurePrice(String productId, String price) {
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_PRICE + " = ?" + " WHERE " + STRUCTURE_KEY_PRODUCT_ID + " =?",
				new String[] { price, productId });
	}

	/**
	 * Caches the rendered HTML and sets is_loaded to 1. Inserts, updates and setStructureUpdated
	 * clear the pair again.
	 */
	public void setStructureLoaded(int structureId, String loadedHtml) {
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_IS_LOADED + "=? ," + STRUCTURE_KEY_LOADED_HTML + "=?" + "WHERE "
				+ STRUCTURE_KEY_STRUCTURE_ID + "=?", new String[] { "1", loadedHtml, String.valueOf(structureId) });
	}

	/**
	 * Invalidates the cached render so the next display rebuilds it.
	 */
	public void setStructureUpdated(int structureId) {
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_IS_LOADED + "=? ," + STRUCTURE_KEY_LOADED_HTML + "=?" + "WHERE "
				+ STRUCTURE_KEY_STRUCTURE_ID + "=?", new String[] { "0", "", String.valueOf(structureId) });
	}

	/**
	 * Recomputes processed_count for a structure and then its ancestors. The start node counts
	 * linked exercises with is_processed 1, and each parent then becomes the sum of its children's
	 * counts by structure.parent_id. Example: leaf 7 with 3 processed under parent 4, whose other
	 * child 8 holds 2, gives 4 the value 5. The id is concatenated into the first statement as an
	 * int.
	 */
	public void updateProcessCount(int structureId) {
		Log.i(TAG, "process update : " + structureId);
		String query = "UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_PROCESSED_COUNT + " = ( SELECT COUNT(*) FROM " + TABLE_EXERCISES + " e"
				+ " INNER JOIN " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs ON e." + EXERCISES_KEY_EXERCISE_ID + " = ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " WHERE e." + EXERCISES_KEY_IS_PROCESSED + " = 1 AND ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " = " + structureId + ") WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " =  "
				+ structureId;

		mDb.execSQL(query);

		// Each pass moves structureId to the current node's parent, so the loop runs once per
		// ancestor.
		do {
			String parentQuery = "SELECT " + STRUCTURE_KEY_PARENT_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_STRUCTURE_ID
					+ "=? LIMIT 1";
			Cursor rs = mDb.rawQuery(parentQuery, new String[] { String.valueOf(structureId) });

			if (rs.moveToFirst()) {
				// The text "null" marks a root, and a missing row also ends the climb.
				if (rs.getString(0).equals("null")) {
					structureId = -1;
				} else {
					structureId = rs.getInt(0);
				}
			} else {
				structureId = -1;
			}
			rs.close();
			Log.i(TAG, "process update : " + structureId);
			if (structureId != -1) {
				// Sums the children's totals, so siblings must already hold current values.
				String updateProcessCount = "UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_PROCESSED_COUNT + " = ( SELECT SUM("
						+ STRUCTURE_KEY_PROCESSED_COUNT + ") FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " =? ) " + "WHERE "
						+ STRUCTURE_KEY_STRUCTURE_ID + "=?";

				mDb.execSQL(updateProcessCount, new String[] { String.valueOf(structureId), String.valueOf(structureId) });
			}
		} while (structureId != -1);
	}

	/**
	 * Same bottom-up recomputation as updateProcessCount, but for solved_count and exercises with
	 * is_solved 1.
	 */
	public void updateSolvedCount(int structureId) {
		Log.i(TAG, "process update : " + structureId);
		String query = "UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_SOLVED_COUNT + " = ( SELECT COUNT(*) FROM " + TABLE_EXERCISES + " e"
				+ " INNER JOIN " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs ON e." + EXERCISES_KEY_EXERCISE_ID + " = ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " WHERE e." + EXERCISES_KEY_IS_SOLVED + " = 1 AND ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " = " + structureId + ") WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " =  "
				+ structureId;

		mDb.execSQL(query);

		do {
			String parentQuery = "SELECT " + STRUCTURE_KEY_PARENT_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_STRUCTURE_ID
					+ "=? LIMIT 1";
			Cursor rs = mDb.rawQuery(parentQuery, new String[] { String.valueOf(structureId) });

			if (rs.moveToFirst()) {
				if (rs.getString(0).equals("null")) {
					structureId = -1;
				} else {
					structureId = rs.getInt(0);
				}
			} else {
				structureId = -1;
			}
			rs.close();
			Log.i(TAG, "process update : " + structureId);
			if (structureId != -1) {
				// Each ancestor receives the sum of its direct children's solved_count.
				String updateSolvedCount = "UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_SOLVED_COUNT + " = ( SELECT SUM("
						+ STRUCTURE_KEY_SOLVED_COUNT + ") FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_PARENT_ID + " =? ) " + "WHERE "
						+ STRUCTURE_KEY_STRUCTURE_ID + "=?";

				mDb.execSQL(updateSolvedCount, new String[] { String.valueOf(structureId), String.valueOf(structureId) });
			}
		} while (structureId != -1);
	}

	/**
	 * Climbs through getStructureByid, which follows link-table parents, until it reaches a
	 * structure with a non-empty product_id, and returns that id. Any exception during the climb
	 * is printed and 0 is returned.
	 */
	public int getBuyableParentStructure(int structureId) {
		int parentId = 0;
		try {
			Structure structureModel = getStructureByid(structureId);
			while (structureModel.product_id.equals("")) {
				structureModel = getStructureByid(structureModel.parent_id);
			}
			parentId = structureModel.id;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parentId;
	}

	/**
	 * INSERT OR REPLACE lets a re-sync overwrite the whole article. Cached HTML is reset, and
	 * topic -1 is stored as the text "null".
	 */
	public void insertTheory(Theory theoryModel) {
		mDb.execSQL("INSERT OR REPLACE INTO " + TABLE_THEORY + " (" + THEORY_KEY_THEORY_ID + ", " + THEORY_KEY_TOPIC_ID + ", " + THEORY_KEY_NAME
				+ ", " + THEORY_KEY_CONTENT + ", " + THEORY_KEY_IS_AVAILABLE + ", " + THEORY_KEY_IS_PAID_CONTENT + ", " + THEORY_KEY_DATE_UPDATED + ", "
				+ THEORY_KEY_IS_LOADED + ", " + THEORY_KEY_LOADED_HTML + ") VALUES(?,?,?,?,?,?,?,?,?)", new String[] { String.valueOf(theoryModel.id),
				theoryModel.topic_id == -1 ? "null" : String.valueOf(theoryModel.topic_id), theoryModel.name, theoryModel.content,
				theoryModel.is_available ? "1" : "0", theoryModel.is_paidContent ? "1" : "0", theoryModel.lastUpdate, "0", "" });
	}

	/**
	 * Rewrites the article fields in place and clears the cached render. The theory id is bound
	 * last, for the WHERE clause.
	 */
	public void updateTheory(Theory theoryModel) {
		mDb.execSQL("UPDATE " + TABLE_THEORY + " SET " + THEORY_KEY_TOPIC_ID + "=?" + "," + THEORY_KEY_NAME + "=?" + "," + THEORY_KEY_CONTENT + "=?"
				+ "," + THEORY_KEY_IS_AVAILABLE + "=?" + "," + THEORY_KEY_IS_PAID_CONTENT + "=?" + "," + THEORY_KEY_DATE_UPDATED + "=? " + ","
				+ THEORY_KEY_IS_LOADED + "=?" + "," + THEORY_KEY_LOADED_HTML + "=?" + " WHERE " + THEORY_KEY_THEORY_ID + "=?",
				new String[] { theoryModel.topic_id == -1 ? "null" : String.valueOf(theoryModel.topic_id), theoryModel.name, theoryModel.content,
						theoryModel.is_available ? "1" : "0", theoryModel.is_paidContent ? "1" : "0", theoryModel.lastUpdate, "0", "",
						String.valueOf(theoryModel.id) });
	}

	/**
	 * True only if the article is placed in a theory structure that itself belongs to some content
	 * target. A bare row in theory counts as absent.
	 */
	public boolean theoryExists(int id) {
		String query = "SELECT th." + THEORY_KEY_THEORY_ID + " FROM " + TABLE_THEORY + " th" + " INNER JOIN "
				+ TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE + " tbts ON tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_THEORY_ID + " = th." + THEORY_KEY_THEORY_ID + " AND th." + THEORY_KEY_THEORY_ID + " = ?"
				+ " INNER JOIN  " + TABLE_THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " tsbtct ON tsbtct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_STRUCTURE_ID
				+ " = tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		boolean exists = (rs.getCount() > 0);
		rs.close();
		return exists;
	}

	/**
	 * The LEFT JOIN keeps the structure id even when the theory_structure row is missing, leaving
	 * name null. With several placements the last row read wins.
	 */
	public TheoryStructure getTheoryStructureForTheory(int theoryId) {
		TheoryStructure theoryStructureModel = new TheoryStructure();
		String query = "SELECT t." + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID + ", ts." + THEORY_STRUCTURE_NAME + " FROM " + TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE
				+ " t" + " LEFT JOIN " + TABLE_THEORY_STRUCTURE + " ts ON t." + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID + " = ts."
				+ THEORY_STRUCTURE_ID + " WHERE t." + THEORY_BELONGS_TO_THEORY_STRUCTURE_THEORY_ID + " = ?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(theoryId) });
		if (rs.moveToFirst()) {
			do {
				Log.i(TAG, "rs.getInt(0) : " + rs.getInt(0));
				theoryStructureModel.id = rs.getInt(0);
				theoryStructureModel.name = rs.getString(1);
			} while (rs.moveToNext());
		}
		rs.close();

		return theoryStructureModel;
	}

	/**
	 * Returns the article or an unfilled model. Exceptions, such as a null topic_id string, are
	 * printed instead of thrown. The "null" test ignores case.
	 */
	public Theory getTheoryByID(int id) {
		Theory theoryModel = new Theory();
		try {
			String query = "SELECT * FROM " + TABLE_THEORY + " WHERE " + THEORY_KEY_THEORY_ID + "=? LIMIT 1";

			Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
			if (rs.moveToFirst()) {
				theoryModel.id = rs.getInt(rs.getColumnIndex(THEORY_KEY_THEORY_ID));
				theoryModel.topic_id = rs.getString(rs.getColumnIndex(THEORY_KEY_TOPIC_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs
						.getColumnIndex(THEORY_KEY_TOPIC_ID));
				theoryModel.name = rs.getString(rs.getColumnIndex(THEORY_KEY_NAME));
				theoryModel.content = rs.getString(rs.getColumnIndex(THEORY_KEY_CONTENT));
				theoryModel.is_available = rs.getInt(rs.getColumnIndex(THEORY_KEY_IS_AVAILABLE)) != 0;
				theoryModel.is_paidContent = rs.getInt(rs.getColumnIndex(THEORY_KEY_IS_PAID_CONTENT)) != 0;
				theoryModel.lastUpdate = rs.getString(rs.getColumnIndex(THEORY_KEY_DATE_UPDATED));
				theoryModel.is_loaded = (rs.getInt(rs.getColumnIndex(THEORY_KEY_IS_LOADED)) == 1);
				theoryModel.loadedHtml = rs.getString(rs.getColumnIndex(THEORY_KEY_LOADED_HTML));
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return theoryModel;
	}

	public ArrayList<Theory> getTheorySearchByName(String theoryName) {
		// Wrapped in % for a substring match. SQLite's LIKE ignores ASCII case, and % or _ typed
		// by the user act as wildcards.
		String name = "%" + theoryName + "%";
		ArrayList<Theory> theoryList = new ArrayList<Theory>();
		try {
			// The unqualified name resolves to th.name because neither link table has that column.
			// An article linked several times appears once per link.
			String query = "SELECT * FROM " + TABLE_THEORY + " th INNER JOIN " + TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE + " tbts ON tbts."
					+ THEORY_BELONGS_TO_THEORY_STRUCTURE_THEORY_ID + " = th." + THEORY_KEY_THEORY_ID + " AND name LIKE ?" + " INNER JOIN "
					+ TABLE_THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " tsbtct ON tsbtct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_STRUCTURE_ID
					+ " = tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID + " ORDER BY th." + THEORY_KEY_NAME;

			Cursor rs = mDb.rawQuery(query, new String[] { name });
			if (rs.moveToFirst()) {
				do {
					Theory theoryModel = new Theory();
					theoryModel.id = rs.getInt(rs.getColumnIndex(THEORY_KEY_THEORY_ID));
					theoryModel.topic_id = rs.getString(rs.getColumnIndex(THEORY_KEY_TOPIC_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs
							.getColumnIndex(THEORY_KEY_TOPIC_ID));
					theoryModel.name = rs.getString(rs.getColumnIndex(THEORY_KEY_NAME));
					theoryModel.content = rs.getString(rs.getColumnIndex(THEORY_KEY_CONTENT));
					theoryModel.is_available = rs.getInt(rs.getColumnIndex(THEORY_KEY_IS_AVAILABLE)) != 0;
					theoryModel.is_paidContent = rs.getInt(rs.getColumnIndex(THEORY_KEY_IS_PAID_CONTENT)) != 0;
					theoryModel.lastUpdate = rs.getString(rs.getColumnIndex(THEORY_KEY_DATE_UPDATED));
					theoryModel.is_loaded = (rs.getInt(rs.getColumnIndex(THEORY_KEY_IS_LOADED)) == 1);
					theoryModel.loadedHtml = rs.getString(rs.getColumnIndex(THEORY_KEY_LOADED_HTML));
					theoryList.add(theoryModel);
				} while (rs.moveToNext());
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return theoryList;
	}

	/**
	 * Stores rendered HTML for the article and sets is_loaded to 1, mirroring setStructureLoaded.
	 */
	public void setTheoryLoaded(int theoryId, String loadedHtml) {
		mDb.execSQL("UPDATE " + TABLE_THEORY + " SET " + THEORY_KEY_IS_LOADED + "=? ," + THEORY_KEY_LOADED_HTML + "=?" + "WHERE " + THEORY_KEY_THEORY_ID
				+ "=?", new String[] { "1", loadedHtml, String.valueOf(theoryId) });
	}

	/**
	 * Replaces on conflict, so re-syncing the same id renames the structure.
	 */
	public void insertIntoTheoryStructure(int theoryStructureId, String name) {
		String query = "INSERT OR REPLACE INTO " + TABLE_THEORY_STRUCTURE + " (" + THEORY_STRUCTURE_ID + ", " + THEORY_STRUCTURE_NAME
				+ ") VALUES (?, ?)";
		mDb.execSQL(query, new String[] { String.valueOf(theoryStructureId), name });
	}

	/**
	 * Clears every article placement so a sync can rebuild them with
	 * insertIntoTheoryBelongsToTheoryStructure.
	 */
	public void deleteTheoryBelongsToTheoryStructure() {
		String query = "DELETE FROM " + TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE;
		mDb.execSQL(query);
	}

	public void insertIntoTheoryBelongsToTheoryStructure(int theoryStructureId, int theoryId, int displayorder) {
		String query = "INSERT OR REPLACE INTO " + TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE + " (" + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID + ", "
				+ THEORY_BELONGS_TO_THEORY_STRUCTURE_THEORY_ID + ", " + THEORY_BELONGS_TO_THEORY_STRUCTURE_DISPLAY_ORDER + ") " + "VALUES (?, ?, ?)";
		mDb.execSQL(query, new String[] { String.valueOf(theoryStructureId), String.valueOf(theoryId), String.valueOf(displayorder) });
	}

	/**
	 * Clears every theory-structure placement before a sync re-inserts them.
	 */
	public void deleteTheoryStructureBelongsToContentTarget() {
		String query = "DELETE FROM " + TABLE_THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET;
		mDb.execSQL(query);
	}

	public void insertIntoTheoryStructureBelongsToContentTarget(int theoryStructureId, Integer parentTheoryStructureId, int contentTargetId,
			int displayOrder) {
		String query = "INSERT OR REPLACE INTO " + TABLE_THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " (" + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_STRUCTURE_ID
				+ ", " + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_PARENT_THEORY_STRC_ID + ", "
				+ THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_ID + ", " + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_DISPLAY_ORDER
				+ ") VALUES (?, ?, ?, ?)";
		// String.valueOf on a null Integer gives "null", which is the root marker that the
		// first-level query matches.
		mDb.execSQL(query, new String[] { String.valueOf(theoryStructureId), String.valueOf(parentTheoryStructureId), String.valueOf(contentTargetId),
				String.valueOf(displayOrder) });
	}

	/**
	 * Top-level theory structures of a content target, recognised by the text "null" as parent, in
	 * display order.
	 */
	public ArrayList<TheoryStructure> getTheoryStructuresForFirstLevelInContentTarget(int contentTargetId) {
		ArrayList<TheoryStructure> theoryStructureList = new ArrayList<TheoryStructure>();

		String query = "SELECT ts." + THEORY_STRUCTURE_ID + ", ts." + THEORY_STRUCTURE_NAME + " FROM " + TABLE_THEORY_STRUCTURE + " ts INNER JOIN "
				+ TABLE_THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " tsbct ON ts." + THEORY_STRUCTURE_ID + " = tsbct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_STRUCTURE_ID
				+ " WHERE tsbct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_PARENT_THEORY_STRC_ID + " = 'null' AND tsbct."
				+ THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_ID + " = ? ORDER BY tsbct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_DISPLAY_ORDER;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });
		if (rs.moveToFirst()) {
			do {
				TheoryStructure theoryStructure = new TheoryStructure();
				theoryStructure.id = rs.getInt(rs.getColumnIndex(THEORY_STRUCTURE_ID));
				theoryStructure.name = rs.getString(rs.getColumnIndex(THEORY_STRUCTURE_NAME));
				theoryStructureList.add(theoryStructure);
			} while (rs.moveToNext());
		}
		rs.close();

		return theoryStructureList;
	}

	/**
	 * True when at least one article is placed in the structure.
	 */
	public boolean isTheoryStructureHasTheoryArticles(TheoryStructure theoryStructure) {
		boolean hasArticles = false;
		String query = "SELECT ts.* FROM " + TABLE_THEORY_STRUCTURE + " ts INNER JOIN " + TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE + " tbts ON "
				+ "ts." + THEORY_STRUCTURE_ID + " = tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID + " WHERE ts." + THEORY_STRUCTURE_ID + " = ?";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(theoryStructure.id) });

		hasArticles = (rs.getCount() > 0);
		rs.close();

		return hasArticles;
	}

	/**
	 * Articles of one theory structure in display order. Only id, name, content and date are
	 * filled, and exceptions while reading are printed.
	 */
	public ArrayList<Theory> getTheoryArticlesForTheoryStructureId(int id) {
		ArrayList<Theory> theoryList = new ArrayList<Theory>();

		String query = "SELECT DISTINCT t." + THEORY_KEY_THEORY_ID + ", tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID + ", t."
				+ THEORY_KEY_CONTENT + ", t." + THEORY_KEY_NAME + ", t." + THEORY_KEY_DATE_UPDATED + " FROM " + TABLE_THEORY + " t INNER JOIN "
				+ TABLE_THEORY_BELONGSTO_THEORY_STRUCTURE + " tbts ON t." + THEORY_KEY_THEORY_ID + " = tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_THEORY_ID
				+ " WHERE tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_ID + " = ?" + " ORDER BY tbts." + THEORY_BELONGS_TO_THEORY_STRUCTURE_DISPLAY_ORDER;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });

		try {
			if (rs.moveToFirst()) {
				do {
					Theory theory = new Theory();
					theory.id = rs.getInt(rs.getColumnIndex(THEORY_KEY_THEORY_ID));
					theory.name = rs.getString(rs.getColumnIndex(THEORY_KEY_NAME));
					theory.content = rs.getString(rs.getColumnIndex(THEORY_KEY_CONTENT));
					theory.lastUpdate = rs.getString(rs.getColumnIndex(THEORY_KEY_DATE_UPDATED));
					theoryList.add(theory);
				} while (rs.moveToNext());
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return theoryList;
	}

	/**
	 * Direct children of a theory structure within one content target, in display order. The logs
	 * record the inputs and the row count.
	 */
	public ArrayList<TheoryStructure> getChildTheoryStructuresForTheoryStructureId(int contentTargetId, int parentTheoryStructureId) {
		ArrayList<TheoryStructure> theoryStructureList = new ArrayList<TheoryStructure>();

		String query = "SELECT ts." + THEORY_STRUCTURE_ID + ", ts." + THEORY_STRUCTURE_NAME + " FROM " + TABLE_THEORY_STRUCTURE + " ts INNER JOIN "
				+ TABLE_THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " tsbct ON ts." + THEORY_STRUCTURE_ID + " = tsbct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_STRUCTURE_ID
				+ " WHERE tsbct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_PARENT_THEORY_STRC_ID + " = ?" + " AND tsbct."
				+ THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_ID + " = ?" + " ORDER BY tsbct." + THEORY_STRUCTURE_BELONGS_TO_CONTENT_TARGET_DISPLAY_ORDER;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(parentTheoryStructureId), String.valueOf(contentTargetId) });
		Log.i(TAG, "parentStructureId : " + parentTheoryStructureId);
		Log.i(TAG, "contentTargetId : " + contentTargetId);
		Log.i(TAG, "row count : " + rs.getCount());
		if (rs.moveToFirst()) {
			do {
				TheoryStructure theoryStructure = new TheoryStructure();
				theoryStructure.id = rs.getInt(rs.getColumnIndex(THEORY_STRUCTURE_ID));
				theoryStructure.name = rs.getString(rs.getColumnIndex(THEORY_STRUCTURE_NAME));
				theoryStructureList.add(theoryStructure);
			} while (rs.moveToNext());
		}
		rs.close();

		return theoryStructureList;
	}

	/**
	 * Plain INSERT. deleteMetaGroup is expected to empty the table before a full reload.
	 */
	public void insertIntoMetaGroups(int groupId, int contentTargetId, String text, int position) {
		String query = "INSERT INTO " + TABLE_META_GROUP + " (" + META_GROUP_KEY_GROUP_ID + ", " + META_GROUP_KEY_CONTENT_TARGET_ID + ", "
				+ META_GROUP_KEY_GROUP_TEXT + ", " + META_GROUP_KEY_GROUP_POSITION + ") VALUES(?,?,?,?)";

		mDb.execSQL(
				query,
				new String[] { String.valueOf(groupId), String.valueOf(contentTargetId), text, String.valueOf(position) });
	}

	public void deleteMetaGroup() {
		String query = "DELETE FROM " + TABLE_META_GROUP;
		mDb.execSQL(query);
	}

	/**
	 * Adds one selectable source under a group and content target, ordered later by position.
	 */
	public void insertIntoMetaSource(int id, int contentTargetId, String text, int position, int groupId) {
		String query = "INSERT INTO " + TABLE_META_SOURCE + " (" + META_SOURCE_KEY_META_ID + ", " + META_SOURCE_KEY_CONTENT_TARGET_ID + ", "
				+ META_SOURCE_KEY_TEXT + ", " + META_SOURCE_KEY_POSITION + ", " + META_SOURCE_KEY_GROUP_ID + ")" + " VALUES(?,?,?,?,?)";

		mDb.execSQL(
				query,
				new String[] { String.valueOf(id), String.valueOf(contentTargetId), text, String.valueOf(position), String.valueOf(groupId) });
	}

	public void deleteMetaSource() {
		String query = "DELETE FROM " + TABLE_META_SOURCE;
		mDb.execSQL(query);
	}

	/**
	 * Top-level targets (parent "null") except id 1, sorted by order_by_name. parent_id holds
	 * "null" text here, which getInt reads as 0.
	 */
	public ArrayList<ContentTargets> getAllContentTargets() {
		ArrayList<ContentTargets> targets = new ArrayList<ContentTargets>();

		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " <> 1"
				+ " AND " + CONTENT_TARGET_KEY_PARENT_ID + " = 'null' ORDER BY " + CONTENT_TARGET_KEY_ORDER_BY_NAME;
		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				ContentTargets contentTarget = new ContentTargets();
				contentTarget.contentTargetId = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ID));
				contentTarget.name = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_NAME));
				contentTarget.allowsValidation = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_ALLOWS_VALIDATION));
				contentTarget.iconURL = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_ICON_URL));
				contentTarget.contentTargetActive = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ACTIVE));
				contentTarget.parentId = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_PARENT_ID));
				contentTarget.orderByName = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_ORDER_BY_NAME));
				contentTarget.isActive = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED));
				contentTarget.lastInfoUpdate = rs.getString(rs.getColumnIndex("last_info_update"));
				Log.i(TAG, "rs.getInt(rs.getColumnIndex(is_activated)) : " + rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED)));
				targets.add(contentTarget);
			} while (rs.moveToNext());
		}
		rs.close();

		return targets;
	}

	/**
	 * Direct sub-targets of one parent, unsorted, filled the same way as getAllContentTargets.
	 */
	public ArrayList<ContentTargets> getAllSubContentTargets(int parentId) {
		ArrayList<ContentTargets> targets = new ArrayList<ContentTargets>();

		String subQuery = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE parent_id = ?";
		Cursor subRs = mDb.rawQuery(subQuery, new String[] { String.valueOf(parentId) });
		if (subRs.moveToFirst()) {
			do {
				ContentTargets contentTargetSub = new ContentTargets();
				contentTargetSub.contentTargetId = subRs.getInt(subRs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ID));
				contentTargetSub.name = subRs.getString(subRs.getColumnIndex(CONTENT_TARGET_KEY_NAME));
				contentTargetSub.allowsValidation = subRs.getInt(subRs.getColumnIndex(CONTENT_TARGET_KEY_ALLOWS_VALIDATION));
				contentTargetSub.iconURL = subRs.getString(subRs.getColumnIndex(CONTENT_TARGET_KEY_ICON_URL));
				contentTargetSub.contentTargetActive = subRs.getInt(subRs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ACTIVE));
				contentTargetSub.parentId = subRs.getInt(subRs.getColumnIndex(CONTENT_TARGET_KEY_PARENT_ID));
				contentTargetSub.orderByName = subRs.getString(subRs.getColumnIndex(CONTENT_TARGET_KEY_ORDER_BY_NAME));
				contentTargetSub.isActive = subRs.getInt(subRs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED));
				contentTargetSub.lastInfoUpdate = subRs.getString(subRs.getColumnIndex("last_info_update"));
				Log.i(TAG, "rs.getInt(rs.getColumnIndex(is_activated)) : " + subRs.getString(subRs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED)));
				targets.add(contentTargetSub);
			} while (subRs.moveToNext());
		}
		subRs.close();

		return targets;
	}

	/**
	 * The only getter that also reads allows_custom_validations. An unknown id returns the
	 * unfilled model.
	 */
	public ContentTargets getContentTargetById(int id) {
		ContentTargets contentTarget = new ContentTargets();

		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " == ?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		if (rs.moveToFirst()) {
			do {
				contentTarget.contentTargetId = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ID));
				contentTarget.name = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_NAME));
				contentTarget.allowsValidation = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_ALLOWS_VALIDATION));
				contentTarget.iconURL = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_ICON_URL));
				contentTarget.contentTargetActive = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ACTIVE));
				contentTarget.parentId = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_PARENT_ID));
				contentTarget.orderByName = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_ORDER_BY_NAME));
				contentTarget.isActive = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED));
				contentTarget.allowsCustomValidations = rs.getInt(rs.getColumnIndex("allows_custom_validations"));
				contentTarget.lastInfoUpdate = rs.getString(rs.getColumnIndex("last_info_update"));
				Log.i(TAG, "rs.getInt(rs.getColumnIndex(is_activated)) : " + rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED)));
			} while (rs.moveToNext());
		}
		rs.close();
		return contentTarget;
	}

	/**
	 * True when at least one target has is_activated set by setContentTargetActive.
	 */
	public boolean isAnyContentTargetActive() {
		boolean isAnyActive = false;
		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_IS_ACTIVATED + " = 1";
		Cursor rs = mDb.rawQuery(query, null);
		isAnyActive = (rs.getCount() > 0);
		rs.close();
		return isAnyActive;
	}

	/**
	 * Checks content_target_active, the value passed to insertIntoContentTarget.
	 * isContentTargetActivated checks is_activated, which only setContentTargetActive raises.
	 */
	public boolean isContentTargetActive(int contentTargetId) {
		boolean isActive = false;
		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ? AND "
				+ CONTENT_TARGET_KEY_CONTENT_TARGET_ACTIVE + " = 1";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });
		isActive = (rs.getCount() > 0);
		Log.i(TAG, "rs.getCount(): " + rs.getCount() + " : " + contentTargetId);
		rs.close();
		return isActive;
	}

	/**
	 * Checks the locally raised is_activated flag for one target.
	 */
	public boolean isContentTargetActivated(int contentTargetId) {
		boolean isActive = false;
		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ? AND "
				+ CONTENT_TARGET_KEY_IS_ACTIVATED + " = 1";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });
		isActive = (rs.getCount() > 0);
		Log.i(TAG, "rs.getCount(): " + rs.getCount() + " : " + contentTargetId);
		rs.close();
		return isActive;
	}

	/**
	 * Needs at least one activated target. moveToFirst's result is not checked, so an empty result
	 * makes the first getter throw, and with several active targets the first returned row is
	 * used.
	 */
	public ContentTargets getActiveContentTarget() {

		ContentTargets contentTarget = new ContentTargets();

		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_IS_ACTIVATED + " = 1";
		Cursor rs = mDb.rawQuery(query, null);
		rs.moveToFirst();
		contentTarget.contentTargetId = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ID));
		contentTarget.name = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_NAME));
		contentTarget.allowsValidation = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_ALLOWS_VALIDATION));
		contentTarget.iconURL = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_ICON_URL));
		contentTarget.contentTargetActive = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ACTIVE));
		contentTarget.parentId = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_PARENT_ID));
		contentTarget.orderByName = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_ORDER_BY_NAME));
		contentTarget.isActive = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED));
		contentTarget.lastInfoUpdate = rs.getString(rs.getColumnIndex("last_info_update"));
		rs.close();

		return contentTarget;
	}

	/**
	 * Activation never clears other rows, so this can return several ids.
	 */
	public ArrayList<Integer> getAllActiveContentTargetIds() {
		ArrayList<Integer> targetIds = new ArrayList<Integer>();
		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_IS_ACTIVATED + " = 1";

		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				targetIds.add(rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ID)));
			} while (rs.moveToNext());
		}
		rs.close();
		return targetIds;
	}

	/**
	 * Returns every content target id missing from the comma-separated list, with no is_activated
	 * condition. The list is spliced into the SQL.
	 */
	public ArrayList<Integer> getAllActiveContentTargetIdsNotIn(String ids) {
		ArrayList<Integer> targetIds = new ArrayList<Integer>();
		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " NOT IN (" + ids + ")";

		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				targetIds.add(rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ID)));
			} while (rs.moveToNext());
		}
		rs.close();
		return targetIds;
	}

	/**
	 * Upsert that keeps a target's local activation: the COALESCE subquery reads is_activated from
	 * the row about to be replaced, and a new id gets 0. Because REPLACE deletes and reinserts,
	 * last_info_update, which is not listed, goes back to its column default. A null parentId is
	 * written as the text "null", the root marker.
	 */
	public void insertIntoContentTarget(int id, String name, int allowsValidation, String iconUrl, int contentTargetActive, Integer parentId,
			String orderByName, int allowsCustomValidations) {
		String query = "INSERT OR REPLACE INTO " + TABLE_CONTENT_TARGET + " (" + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + ", "
				+ CONTENT_TARGET_KEY_NAME + ", " + CONTENT_TARGET_KEY_ALLOWS_VALIDATION + ", " + "allows_custom_validations, "
				+ CONTENT_TARGET_KEY_ICON_URL + ", " + CONTENT_TARGET_KEY_CONTENT_TARGET_ACTIVE + ", " + CONTENT_TARGET_KEY_PARENT_ID + ", "
				+ CONTENT_TARGET_KEY_ORDER_BY_NAME + ", " + CONTENT_TARGET_KEY_IS_ACTIVATED + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, COALESCE("
				+ "(SELECT " + CONTENT_TARGET_KEY_IS_ACTIVATED + " FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID
				+ " = ?), 0))";

		// Argument order follows the column list: allows_custom_validations sits fourth, before
		// icon_url, and id appears again last for the subquery.
		mDb.execSQL(query, new String[] { String.valueOf(id), name, String.valueOf(allowsValidation), String.valueOf(allowsCustomValidations),
				iconUrl, String.valueOf(contentTargetActive), String.valueOf(parentId), orderByName, String.valueOf(id) });
	}

	/**
	 * True when any target names this id as its parent.
	 */
	public boolean contentTargetHasChildren(int parentId) {
		boolean hasChildren = false;
		String query = "SELECT * FROM " + TABLE_CONTENT_TARGET + " ct WHERE ct." + CONTENT_TARGET_KEY_PARENT_ID + " = ?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(parentId) });
		hasChildren = (rs.getCount() > 0);
		rs.close();
		return hasChildren;
	}

	public void deleteContentTarget() {
		String query = "DELETE FROM " + TABLE_CONTENT_TARGET;
		mDb.execSQL(query);
	}

	public void deleteContentTargetById(int contentTargetId) {
		String query = "DELETE FROM " + TABLE_CONTENT_TARGET + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ?";
		mDb.execSQL(query, new String[] { String.valueOf(contentTargetId) });
	}

	/**
	 * Raises is_activated for one target without clearing the others.
	 */
	public void setContentTargetActive(int contentTargetId) {
		String query = "UPDATE " + TABLE_CONTENT_TARGET + " SET " + CONTENT_TARGET_KEY_IS_ACTIVATED + " = 1" + " WHERE "
				+ CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " =?";
		mDb.execSQL(query, new String[] { String.valueOf(contentTargetId) });

	}

	/**
	 * Writes the column that upgrade step 2 added.
	 */
	public void updateLastUpdateInfo(String lastUpdateInfo, int contentTargetId) {
		String query = "UPDATE " + TABLE_CONTENT_TARGET + " SET last_info_update = ?" + " WHERE " + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " =?";
		mDb.execSQL(query, new String[] { lastUpdateInfo, String.valueOf(contentTargetId) });
	}

	/**
	 * Buyable structures with a product id for one content target. Only structureId is filled in
	 * each model.
	 */
	public ArrayList<StructureBelongsToContentTarget> getStructuresBelongsToContentTarget(int contentTargetId) {
		ArrayList<StructureBelongsToContentTarget> structureBelongsToContentTargets = new ArrayList<StructureBelongsToContentTarget>();

		String query = "SELECT s." + STRUCTURE_KEY_STRUCTURE_ID + ", s." + STRUCTURE_KEY_NAME + ", s." + STRUCTURE_KEY_DESCRIPTION + ", s."
				+ STRUCTURE_KEY_IS_START_PACKAGE + ", s." + STRUCTURE_KEY_IS_PAID_CONTENT + ", s." + STRUCTURE_KEY_PARENT_ID + ", s."
				+ STRUCTURE_KEY_IS_PURCHASED + ", s." + STRUCTURE_KEY_IS_BUYABLE + ", s." + STRUCTURE_KEY_EXERCISE_COUNT + ", s."
				+ STRUCTURE_KEY_PRODUCT_ID + ", s." + STRUCTURE_KEY_SOLVED_COUNT + ", s." + STRUCTURE_KEY_PROCESSED_COUNT + ", s."
				+ STRUCTURE_KEY_SUBTITLE + " FROM " + TABLE_STRUCTURE + " s INNER JOIN " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " sbct ON sbct."
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " = s." + STRUCTURE_KEY_STRUCTURE_ID + " WHERE sbct."
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ? AND s." + STRUCTURE_KEY_IS_BUYABLE + " = 1" + " AND s."
				+ STRUCTURE_KEY_PRODUCT_ID + " IS NOT NULL";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });

		if (rs.moveToFirst()) {
			do {
				StructureBelongsToContentTarget belongsToContentTarget = new StructureBelongsToContentTarget();
				belongsToContentTarget.structureId = rs.getInt(rs.getColumnIndex(STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID));
				structureBelongsToContentTargets.add(belongsToContentTarget);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureBelongsToContentTargets;
	}

	/**
	 * A null parentStructureId becomes the text "null", the root marker that the structure readers
	 * turn into -1.
	 */
	public void insertIntoStructuresBelongsToContentTarget(int structureId, int contentTargetId, Integer parentStructureId, int displayOrder) {
		String query = "INSERT INTO " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " (" + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + ", "
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + ", " + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_PARENT_STRUCTURE_ID + ", "
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_DISPLAY_ORDER + ") VALUES(?,?,?,?)";

		mDb.execSQL(query, new String[] { String.valueOf(structureId), String.valueOf(contentTargetId), String.valueOf(parentStructureId),
				String.valueOf(displayOrder) });
	}

	/**
	 * Empties every structure to content-target link before a sync rebuilds them.
	 */
	public void deleteStructuresBelongsToContentTarget() {
		String query = "DELETE FROM " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET;
		mDb.execSQL(query);
	}

	/**
	 * Links an exercise to a structure with its display order, writing through mDb.
	 */
	public void insertExerciseBelongsToStructure(int exerciseId, int structureId, int displayOrder) {
		String query = "INSERT INTO " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " (" + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + ", "
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + ", " + EXERCISE_BELONGS_TO_STRUCTURE_KEY_DISPLAY_ORDER + ") VALUES(?,?,?)";

		mDb.execSQL(query, new String[] { String.valueOf(exerciseId), String.valueOf(structureId), String.valueOf(displayOrder) });
	}

	/**
	 * Deletes every exercise link except those to structures that are sampled, unpurchased and not
	 * buyable. The kept ids are joined as "4,9," and the trailing comma is trimmed.
	 */
	public void deleteExerciseBelongsStructure() {
		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_IS_SAMPLED + " = 1 AND "
				+ STRUCTURE_KEY_IS_PURCHASED + " = 0 AND " + STRUCTURE_KEY_IS_BUYABLE + " != 1";
		Cursor rs = mDb.rawQuery(query, null);
		String structureIds = "";
		if (rs.moveToFirst()) {
			do {
				structureIds += rs.getInt(0) + ",";
			} while (rs.moveToNext());
		}
		rs.close();
		Log.i(TAG, "structureIds : " + structureIds);
		if (structureIds.length() > 1) {
			structureIds = structureIds.substring(0, structureIds.length() - 1);
		}

		Log.i(TAG, "structureIds : " + structureIds);
		// NOT binds to the whole IN test. With no kept ids the list is empty, and SQLite treats IN
		// () as false, so all links go.
		query = "DELETE FROM " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " WHERE NOT " + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " IN ("
				+ structureIds + ")";
		mDb.execSQL(query);
	}

	/**
	 * Removes one exercise's links except those to sampled, unpurchased structures. Unlike the
	 * no-argument version, buyable is not checked.
	 */
	public void deleteExerciseBelongsStructure(int exerciseId, int structureId) {
		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_IS_SAMPLED + " = 1 AND "
				+ STRUCTURE_KEY_IS_PURCHASED + " = 0";
		Cursor rs = mDb.rawQuery(query, null);
		String structureIds = "";
		if (rs.moveToFirst()) {
			do {
				structureIds += rs.getInt(0) + ",";
			} while (rs.moveToNext());
		}
		rs.close();

		query = "DELETE FROM " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " WHERE " + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " = ? AND NOT "
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " IN (" + (structureIds.length() > 1 ? structureIds.substring(0, structureIds.length() - 1) : structureIds) + ")";
		mDb.execSQL(query, new String[]{ String.valueOf(exerciseId) });
	}

	/**
	 * Adds an exercise with is_solved and is_processed 0 and an empty cache. A parent of -1 is
	 * stored as the text "null". The fifteen values follow the column list in order.
	 */
	public void insertExercise(Exercise exerciseModel) {
		mDb.execSQL("INSERT INTO " + TABLE_EXERCISES + " (" + EXERCISES_KEY_EXERCISE_ID + "," + EXERCISES_KEY_STRUCTURE_ID + ","
				+ EXERCISES_KEY_TEXT_PROBLEM_SINGLE + " , " + EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE + "," + EXERCISES_KEY_PROBLEM + " , "
				+ EXERCISES_KEY_SOLUTION + " , " + EXERCISES_KEY_DIFFICULTY + " , " + EXERCISES_KEY_DURATION + " , " + EXERCISES_KEY_PARENT_ID + " , "
				+ EXERCISES_KEY_IS_SOLVED + " , " + EXERCISES_KEY_IS_PROCESSED + " ," + EXERCISES_KEY_HAS_MANY_SOLUTIONS + " , "
				+ EXERCISES_KEY_DATE_UPDATED + "," + EXERCISES_KEY_IS_LOADED + "," + EXERCISES_KEY_LOADED_HTML + " ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[] { String.valueOf(exerciseModel.id), String.valueOf(exerciseModel.structure_id), exerciseModel.problemSingle,
						exerciseModel.problemMultiple, exerciseModel.problem, exerciseModel.solution, String.valueOf(exerciseModel.difficulty),
						String.valueOf(exerciseModel.duration), exerciseModel.parent_id == -1 ? "null" : String.valueOf(exerciseModel.parent_id), "0",
						"0", exerciseModel.hasManySolutions ? "1" : "0", exerciseModel.lastUpdate, "0", "" });
	}

	/**
	 * Refreshes content fields and clears the cache but keeps is_solved and is_processed. The
	 * exercise id is bound last, for the WHERE clause.
	 */
	public void updateExercise(Exercise exerciseModel) {
		mDb.execSQL(
				"UPDATE " + TABLE_EXERCISES + " SET " + EXERCISES_KEY_STRUCTURE_ID + " =?, " + EXERCISES_KEY_TEXT_PROBLEM_SINGLE + "=? , "
						+ EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE + "=?," + EXERCISES_KEY_PROBLEM + " =?, " + EXERCISES_KEY_SOLUTION + " =?, "
						+ EXERCISES_KEY_DIFFICULTY + " =?, " + EXERCISES_KEY_DURATION + " =?, " + EXERCISES_KEY_PARENT_ID + " =?, "
						+ EXERCISES_KEY_HAS_MANY_SOLUTIONS + " =?, " + EXERCISES_KEY_DATE_UPDATED + " =?," + EXERCISES_KEY_IS_LOADED + " =?,"
						+ EXERCISES_KEY_LOADED_HTML + "=?" + " WHERE " + EXERCISES_KEY_EXERCISE_ID + "=?",
				new String[] { String.valueOf(exerciseModel.structure_id), exerciseModel.problemSingle, exerciseModel.problemMultiple,
						exerciseModel.problem, exerciseModel.solution, String.valueOf(exerciseModel.difficulty),
						String.valueOf(exerciseModel.duration), exerciseModel.parent_id == -1 ? "null" : String.valueOf(exerciseModel.parent_id),
						exerciseModel.hasManySolutions ? "1" : "0", exerciseModel.lastUpdate, "0", "", String.valueOf(exerciseModel.id) });
	}

	/**
	 * Existence test on the exercises table alone, without looking at links.
	 */
	public boolean exerciseExists(int id) {
		String query = "SELECT " + EXERCISES_KEY_EXERCISE_ID + " FROM " + TABLE_EXERCISES + " WHERE " + EXERCISES_KEY_EXERCISE_ID + "=? LIMIT 1";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		boolean exists = (rs.getCount() > 0);
		rs.close();
		return exists;
	}

	/**
	 * Loads one exercise with structure_id from the exercise row, not the link table. An unknown
	 * id returns the unfilled model.
	 */
	public Exercise getExerciseById(int id) {
		Exercise exerciseModel = new Exercise();
		String query = "SELECT * FROM " + TABLE_EXERCISES + " WHERE " + EXERCISES_KEY_EXERCISE_ID + "=? LIMIT 1";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		if (rs.moveToFirst()) {
			do {
				exerciseModel.id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_EXERCISE_ID));
				exerciseModel.structure_id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_STRUCTURE_ID));
				exerciseModel.problem = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PROBLEM));
				exerciseModel.solution = rs.getString(rs.getColumnIndex(EXERCISES_KEY_SOLUTION));
				exerciseModel.difficulty = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_DIFFICULTY));
				exerciseModel.parent_id = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs
						.getColumnIndex(EXERCISES_KEY_PARENT_ID));
				exerciseModel.isSolved = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_SOLVED)) != 0;
				exerciseModel.isProcessed = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_PROCESSED)) != 0;
				exerciseModel.hasManySolutions = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_HAS_MANY_SOLUTIONS)) != 0;
				exerciseModel.problemSingle = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_SINGLE));
				exerciseModel.problemMultiple = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE));
				exerciseModel.lastUpdate = rs.getString(rs.getColumnIndex(EXERCISES_KEY_DATE_UPDATED));
				exerciseModel.is_loaded = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_LOADED)) == 1;
				exerciseModel.loadedHtml = rs.getString(rs.getColumnIndex(EXERCISES_KEY_LOADED_HTML));
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseModel;
	}

	/**
	 * Loads the exercises whose ids appear in the comma-separated list, which is spliced into the
	 * SQL. GROUP BY yields one row per exercise, taking structure_id from one of its links, and
	 * exercises without any link are dropped.
	 */
	public ArrayList<Exercise> exercisesWithStructuresForWatchList(String ids) {
		ArrayList<Exercise> exercises = new ArrayList<Exercise>();

		String query = "SELECT e." + EXERCISES_KEY_EXERCISE_ID + ", ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + ", e."
				+ EXERCISES_KEY_PROBLEM + ", e." + EXERCISES_KEY_SOLUTION + ", e." + EXERCISES_KEY_DIFFICULTY + ", e." + EXERCISES_KEY_DURATION + ", e."
				+ EXERCISES_KEY_IS_SOLVED + ", e." + EXERCISES_KEY_IS_PROCESSED + ", e." + EXERCISES_KEY_TEXT_PROBLEM_SINGLE + ", e."
				+ EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE + ", e." + EXERCISES_KEY_HAS_MANY_SOLUTIONS + ", e." + EXERCISES_KEY_IS_LOADED + ", e."
				+ EXERCISES_KEY_PARENT_ID + ", e." + EXERCISES_KEY_DATE_UPDATED + ", e." + EXERCISES_KEY_LOADED_HTML + " FROM " + TABLE_EXERCISES
				+ " e INNER JOIN " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs ON e." + EXERCISES_KEY_EXERCISE_ID + " = ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " WHERE e." + EXERCISES_KEY_EXERCISE_ID + " IN (" + ids + ")" + " GROUP BY e."
				+ EXERCISES_KEY_EXERCISE_ID;

		Cursor rs = mDb.rawQuery(query, null);
		Log.i(TAG, "rs.getCount() : " + rs.getCount());
		if (rs.moveToFirst()) {
			do {
				Exercise exercise = new Exercise();
				exercise.id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_EXERCISE_ID));
				exercise.structure_id = rs.getInt(rs.getColumnIndex(EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID));
				exercise.problem = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PROBLEM));
				exercise.solution = rs.getString(rs.getColumnIndex(EXERCISES_KEY_SOLUTION));
				exercise.difficulty = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_DIFFICULTY));
				exercise.parent_id = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID));
				exercise.isSolved = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_SOLVED)) != 0;
				exercise.isProcessed = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_PROCESSED)) != 0;
				exercise.hasManySolutions = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_HAS_MANY_SOLUTIONS)) != 0;
				exercise.problemSingle = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_SINGLE));
				exercise.problemMultiple = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE));
				exercise.lastUpdate = rs.getString(rs.getColumnIndex(EXERCISES_KEY_DATE_UPDATED));
				exercise.is_loaded = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_LOADED)) == 1;
				exercise.loadedHtml = rs.getString(rs.getColumnIndex(EXERCISES_KEY_LOADED_HTML));
				exercises.add(exercise);
			} while (rs.moveToNext());
		}
		rs.close();

		return exercises;
	}

	/**
	 * Top-level exercises (parent_id is the text "null", bound as a parameter) linked to the
	 * structure, in the link's display order.
	 */
	public ArrayList<Exercise> getExerciseByStructureId(int id) {
		ArrayList<Exercise> exerciseList = new ArrayList<Exercise>();

		String query = "SELECT DISTINCT e." + EXERCISES_KEY_EXERCISE_ID + ", ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + ", e."
				+ EXERCISES_KEY_PROBLEM + ", e." + EXERCISES_KEY_SOLUTION + ", e." + EXERCISES_KEY_DIFFICULTY + ", e." + EXERCISES_KEY_DURATION + ", e."
				+ EXERCISES_KEY_IS_SOLVED + ", e." + EXERCISES_KEY_IS_PROCESSED + ", e." + EXERCISES_KEY_HAS_MANY_SOLUTIONS + ", e."
				+ EXERCISES_KEY_TEXT_PROBLEM_SINGLE + ", e." + EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE + ", e." + EXERCISES_KEY_PARENT_ID + ", e."
				+ EXERCISES_KEY_DATE_UPDATED + ", e." + EXERCISES_KEY_IS_LOADED + ", e." + EXERCISES_KEY_LOADED_HTML + " FROM " + TABLE_EXERCISES
				+ " e" + " INNER JOIN " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs ON e." + EXERCISES_KEY_EXERCISE_ID + " = ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " WHERE ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " = ?" + " AND e."
				+ EXERCISES_KEY_PARENT_ID + " = ?" + " ORDER BY ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_DISPLAY_ORDER;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id), "null" });
		Log.i(TAG, "rs.getCount() : " + rs.getCount());
		if (rs.moveToFirst()) {
			do {
				Exercise exercise = new Exercise();
				exercise.id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_EXERCISE_ID));
				exercise.structure_id = rs.getInt(rs.getColumnIndex(EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID));
				exercise.problem = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PROBLEM));
				exercise.solution = rs.getString(rs.getColumnIndex(EXERCISES_KEY_SOLUTION));
				exercise.difficulty = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_DIFFICULTY));
				exercise.parent_id = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID));
				exercise.isSolved = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_SOLVED)) != 0;
				exercise.isProcessed = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_PROCESSED)) != 0;
				exercise.hasManySolutions = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_HAS_MANY_SOLUTIONS)) != 0;
				exercise.problemSingle = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_SINGLE));
				exercise.problemMultiple = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE));
				exercise.lastUpdate = rs.getString(rs.getColumnIndex(EXERCISES_KEY_DATE_UPDATED));
				exercise.is_loaded = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_LOADED)) == 1;
				exercise.loadedHtml = rs.getString(rs.getColumnIndex(EXERCISES_KEY_LOADED_HTML));
				exerciseList.add(exercise);
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseList;
	}

	/**
	 * Returns a list of at most one exercise: the given one, if it is linked to some structure
	 * with is_sampled 0.
	 */
	public ArrayList<Exercise> getExerciseByIdNotSampled(int id) {
		ArrayList<Exercise> exerciseList = new ArrayList<Exercise>();

		String query = "SELECT * FROM " + TABLE_EXERCISES + " e, " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs, " + " " + TABLE_STRUCTURE + " s "
				+ "WHERE e." + EXERCISES_KEY_EXERCISE_ID + " = ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " AND " + "ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " == s." + STRUCTURE_KEY_STRUCTURE_ID + " AND " + "e." + EXERCISES_KEY_EXERCISE_ID
				+ " = ? AND s." + STRUCTURE_KEY_IS_SAMPLED + " = 0 GROUP BY e." + EXERCISES_KEY_EXERCISE_ID;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		Log.i(TAG, "rs.getCount() : " + rs.getCount());
		if (rs.moveToFirst()) {
			do {
				Exercise exercise = new Exercise();
				exercise.id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_EXERCISE_ID));
				exercise.structure_id = rs.getInt(rs.getColumnIndex(EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID));
				exercise.problem = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PROBLEM));
				exercise.solution = rs.getString(rs.getColumnIndex(EXERCISES_KEY_SOLUTION));
				exercise.difficulty = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_DIFFICULTY));
				exercise.parent_id = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID));
				exercise.isSolved = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_SOLVED)) != 0;
				exercise.isProcessed = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_PROCESSED)) != 0;
				exercise.hasManySolutions = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_HAS_MANY_SOLUTIONS)) != 0;
				exercise.problemSingle = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_SINGLE));
				exercise.problemMultiple = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE));
				exercise.lastUpdate = rs.getString(rs.getColumnIndex(EXERCISES_KEY_DATE_UPDATED));
				exercise.is_loaded = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_LOADED)) == 1;
				exercise.loadedHtml = rs.getString(rs.getColumnIndex(EXERCISES_KEY_LOADED_HTML));
				exerciseList.add(exercise);
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseList;
	}

	/**
	 * Sub-exercises whose parent_id equals the given id. The cache fields are not read.
	 */
	public ArrayList<Exercise> getChildExercises(int parentId) {
		ArrayList<Exercise> exerciseList = new ArrayList<Exercise>();

		String query = "SELECT * FROM " + TABLE_EXERCISES + " WHERE " + EXERCISES_KEY_PARENT_ID + "=?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(parentId) });
		if (rs.moveToFirst()) {
			do {
				Exercise exerciseModel = new Exercise();
				exerciseModel.id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_EXERCISE_ID));
				exerciseModel.structure_id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_STRUCTURE_ID));
				exerciseModel.problem = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PROBLEM));
				exerciseModel.solution = rs.getString(rs.getColumnIndex(EXERCISES_KEY_SOLUTION));
				exerciseModel.difficulty = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_DIFFICULTY));
				exerciseModel.parent_id = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID));
				exerciseModel.isSolved = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_SOLVED)) != 0;
				exerciseModel.isProcessed = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_PROCESSED)) != 0;
				exerciseModel.hasManySolutions = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_HAS_MANY_SOLUTIONS)) != 0;
				exerciseModel.problemSingle = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_SINGLE));
				exerciseModel.problemMultiple = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE));
				exerciseModel.lastUpdate = rs.getString(rs.getColumnIndex(EXERCISES_KEY_DATE_UPDATED));
				exerciseList.add(exerciseModel);
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseList;
	}

	/**
	 * Marks the exercise processed and adds one to processed_count on its structure and each
	 * ancestor. The chain follows link-table parents via getStructureByid and stops at a parent id
	 * of 0 or less. Example: structure 7 under 4, with 4 at the root, gives the id list "7,4".
	 */
	public void setExerciseProcessed(int exerciseId) {
		mDb.execSQL("UPDATE " + TABLE_EXERCISES + " SET " + EXERCISES_KEY_IS_PROCESSED + " = ? WHERE " + EXERCISES_KEY_EXERCISE_ID + "=?",
				new String[] { "1", String.valueOf(exerciseId) });
		int id = getParentStructureIdForExercise(exerciseId);
		String parents = id + ",";
		Structure structure = getStructureByid(id);
		Log.i(TAG, "structure.parent_id : " + structure.parent_id);
		while (structure.parent_id > 0) {
			structure = getStructureByid(structure.parent_id);
			parents += structure.id + ",";
		}
		parents = parents.substring(0, parents.length() - 1);
		Log.i(TAG, "parentStructureIds : " + parents);
		// CASE treats a NULL or 0 count as false and writes 1; any other count goes up by one.
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_PROCESSED_COUNT + " = (CASE WHEN " + STRUCTURE_KEY_PROCESSED_COUNT
				+ " THEN " + STRUCTURE_KEY_PROCESSED_COUNT + " + 1" + " ELSE 1" + " END) WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " IN (" + parents + ")");
	}

	/**
	 * Same chain update as setExerciseProcessed, applied to is_solved and solved_count.
	 */
	public void setExerciseSolved(int exerciseId) {
		mDb.execSQL("UPDATE " + TABLE_EXERCISES + " SET " + EXERCISES_KEY_IS_SOLVED + " = ? WHERE " + EXERCISES_KEY_EXERCISE_ID + "=?",
				new String[] { "1", String.valueOf(exerciseId) });
		int id = getParentStructureIdForExercise(exerciseId);
		String parents = id + ",";
		Structure structure = getStructureByid(id);
		Log.i(TAG, "structure.parent_id : " + structure.parent_id);
		while (structure.parent_id > 0) {
			structure = getStructureByid(structure.parent_id);
			parents += structure.id + ",";
		}
		parents = parents.substring(0, parents.length() - 1);
		Log.i(TAG, "parentStructureIds : " + parents);
		mDb.execSQL("UPDATE " + TABLE_STRUCTURE + " SET " + STRUCTURE_KEY_SOLVED_COUNT + " = (CASE WHEN " + STRUCTURE_KEY_SOLVED_COUNT + " THEN "
				+ STRUCTURE_KEY_SOLVED_COUNT + " + 1" + " ELSE 1" + " END) WHERE " + STRUCTURE_KEY_STRUCTURE_ID + " IN (" + parents + ")");
	}

	/**
	 * Returns the id of a structure that links the exercise and belongs to a content target. With
	 * several, the last row read wins, and 0 means none.
	 */
	public int getParentStructureIdForExercise(int id) {
		int parentId = 0;
		String query = "SELECT s." + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " s " + "INNER JOIN "
				+ TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs ON s." + STRUCTURE_KEY_STRUCTURE_ID + " = ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " " + "INNER JOIN " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " sbct ON sbct."
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " = s." + STRUCTURE_KEY_STRUCTURE_ID + " " + "WHERE ebs."
				+ EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " = ?" + " GROUP BY s." + STRUCTURE_KEY_STRUCTURE_ID;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		if (rs.moveToFirst()) {
			do {
				parentId = rs.getInt(rs.getColumnIndex(STRUCTURE_KEY_STRUCTURE_ID));
			} while (rs.moveToNext());
		}
		rs.close();
		return parentId;
	}

	/**
	 * Caches rendered HTML for the exercise and sets is_loaded to 1.
	 */
	public void setExerciseLoaded(int exerciseId, String loadedHtml) {
		mDb.execSQL("UPDATE " + TABLE_EXERCISES + " SET " + EXERCISES_KEY_IS_LOADED + "=? ," + EXERCISES_KEY_LOADED_HTML + "=?" + "WHERE " + EXERCISES_KEY_EXERCISE_ID + "=?",
				new String[] { "1", loadedHtml, String.valueOf(exerciseId) });
	}

	/**
	 * Looks at the exercises.structure_id column, not the link table.
	 */
	public boolean structureHasExercise(int structureId) {
		String query = "SELECT " + EXERCISES_KEY_EXERCISE_ID + " FROM " + TABLE_EXERCISES + " WHERE " + EXERCISES_KEY_STRUCTURE_ID + "=?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(structureId) });
		boolean isExists = rs.moveToFirst();
		rs.close();
		Log.i(TAG, "structureHasExercise : " + isExists);
		return isExists;
	}

	/**
	 * A group of -1 is stored as the text "null", which getTipsByExerciseId turns back into -1.
	 */
	public void insertTips(Tip tipModel) {
		mDb.execSQL("INSERT INTO " + TABLE_TIPS + " (" + TIPS_KEY_TIP_ID + " , " + TIPS_KEY_EXERCISE_ID + " , " + TIPS_KEY_TEXT + " , "
				+ TIPS_KEY_SOLUTION + ", " + TIPS_KEY_SORT_ORDER + ", " + TIPS_KEY_TIP_GROUP + ", " + TIPS_KEY_TIP_GROUP_NAME + ") VALUES(?,?,?,?,?,?,?)",
				new String[] { String.valueOf(tipModel.id), String.valueOf(tipModel.exerciseId), tipModel.text, tipModel.solution,
						String.valueOf(tipModel.sortOrder), tipModel.group == -1 ? "null" : String.valueOf(tipModel.group), tipModel.groupName });
	}

	/**
	 * Rewrites a tip in place, keyed by tip id, which is bound last.
	 */
	public void updateTip(Tip tipModel) {
		mDb.execSQL(
				"UPDATE " + TABLE_TIPS + "  SET " + TIPS_KEY_EXERCISE_ID + " =? , " + TIPS_KEY_TEXT + " =?, " + TIPS_KEY_SOLUTION + " =?, "
						+ TIPS_KEY_SORT_ORDER + " =?, " + TIPS_KEY_TIP_GROUP + " =?, " + TIPS_KEY_TIP_GROUP_NAME + "=? " + "WHERE " + TIPS_KEY_TIP_ID
						+ "=?",
				new String[] { String.valueOf(tipModel.exerciseId), tipModel.text, tipModel.solution, String.valueOf(tipModel.sortOrder),
						String.valueOf(tipModel.group), tipModel.groupName, String.valueOf(tipModel.id) });
	}

	public boolean tipExists(int id) {
		String query = "SELECT " + TIPS_KEY_TIP_ID + " FROM " + TABLE_TIPS + " WHERE " + TIPS_KEY_TIP_ID + "=? LIMIT 1";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		boolean exists = rs.getCount() > 0;
		rs.close();
		return exists;
	}

	/**
	 * Tips of one exercise in sort order.
	 */
	public ArrayList<Tip> getTipsByExerciseId(int exerciseId) {

		ArrayList<Tip> tipList = new ArrayList<Tip>();
		String selectQuery = "SELECT * FROM " + TABLE_TIPS + " WHERE " + TIPS_KEY_EXERCISE_ID + "=? ORDER BY " + TIPS_KEY_SORT_ORDER;

		Cursor rs = mDb.rawQuery(selectQuery, new String[] { String.valueOf(exerciseId) });
		if (rs.moveToFirst()) {
			do {
				Tip tipModel = new Tip();
				tipModel.id = rs.getInt(rs.getColumnIndex(TIPS_KEY_TIP_ID));
				tipModel.exerciseId = rs.getInt(rs.getColumnIndex(TIPS_KEY_EXERCISE_ID));
				tipModel.text = rs.getString(rs.getColumnIndex(TIPS_KEY_TEXT));
				tipModel.solution = rs.getString(rs.getColumnIndex(TIPS_KEY_SOLUTION));
				tipModel.group = rs.getString(rs.getColumnIndex(TIPS_KEY_TIP_GROUP)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs.getColumnIndex(TIPS_KEY_TIP_GROUP));
				tipModel.groupName = rs.getString(rs.getColumnIndex(TIPS_KEY_TIP_GROUP_NAME));
				tipList.add(tipModel);
			} while (rs.moveToNext());
		}
		rs.close();

		return tipList;
	}

	/**
	 * Looks up by tip_group_name. The list holds at most one
	 * tip.
	 */
	public ArrayList<Tip> getTipGroups(String groupName) {
		Log.i(TAG, "get Tip Group by id : " + groupName);
		ArrayList<Tip> tipList = new ArrayList<Tip>();
		String selectQuery = "SELECT * FROM " + TABLE_TIPS + " WHERE " + TIPS_KEY_TIP_GROUP_NAME + "=? ORDER BY " + TIPS_KEY_SORT_ORDER;

		Cursor rs = mDb.rawQuery(selectQuery, new String[] { groupName });
		// only the first tip of the group is returned
		if (rs.moveToFirst()) {
			Tip tipModel = new Tip();
			tipModel.id = rs.getInt(rs.getColumnIndex(TIPS_KEY_TIP_ID));
			tipModel.exerciseId = rs.getInt(rs.getColumnIndex(TIPS_KEY_EXERCISE_ID));
			tipModel.text = rs.getString(rs.getColumnIndex(TIPS_KEY_TEXT));
			tipModel.solution = rs.getString(rs.getColumnIndex(TIPS_KEY_SOLUTION));
			tipModel.group = rs.getString(rs.getColumnIndex(TIPS_KEY_TIP_GROUP)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs.getColumnIndex(TIPS_KEY_TIP_GROUP));
			tipModel.groupName = rs.getString(rs.getColumnIndex(TIPS_KEY_TIP_GROUP_NAME));
			tipList.add(tipModel);
		}
		rs.close();
		Log.i(TAG, "tips size : " + tipList.size());
		return tipList;
	}

	/**
	 * A topic of -1 is stored as the text "null", which getAllTags maps back to -1.
	 */
	public void insertTag(Tag tagModel) {
		String insertQuery = "INSERT INTO " + TABLE_TAGS + " (" + TAGS_KEY_TAG_ID + " , " + TAGS_KEY_TOPIC_ID + " , " + TAGS_KEY_NAME + " ) VALUES(?,?,?)";

		mDb.execSQL(insertQuery, new String[] { String.valueOf(tagModel.id), tagModel.topicId == -1 ? "null" : String.valueOf(tagModel.topicId),
				tagModel.name });

	}

	public void updateTag(Tag tagModel) {
		mDb.execSQL("UPDATE " + TABLE_TAGS + "  SET " + TAGS_KEY_TOPIC_ID + " =?, " + TAGS_KEY_NAME + " =? " + "WHERE " + TAGS_KEY_TAG_ID + "=?",
				new String[] { String.valueOf(tagModel.topicId), tagModel.name, String.valueOf(tagModel.id) });
	}

	public boolean tagExists(int id) {
		String query = "SELECT " + TAGS_KEY_TAG_ID + " FROM " + TABLE_TAGS + " WHERE " + TAGS_KEY_TAG_ID + "=? LIMIT 1";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		boolean exists = rs.getCount() > 0;
		rs.close();
		return exists;
	}

	/**
	 * All tags sorted by name.
	 */
	public ArrayList<Tag> getAllTags() {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		String selectAll = "SELECT * FROM " + TABLE_TAGS + " ORDER BY " + TAGS_KEY_NAME;
		Cursor rs = mDb.rawQuery(selectAll, null);
		if (rs.moveToFirst()) {
			do {
				Tag tag = new Tag();
				tag.name = rs.getString(rs.getColumnIndex(TAGS_KEY_NAME));
				tag.id = rs.getInt(rs.getColumnIndex(TAGS_KEY_TAG_ID));
				tag.topicId = rs.getString(rs.getColumnIndex(TAGS_KEY_TOPIC_ID)).equals("null") ? -1 : rs.getInt(rs.getColumnIndex(TAGS_KEY_TOPIC_ID));
				tags.add(tag);
			} while (rs.moveToNext());
		}
		rs.close();

		return tags;
	}

	/**
	 * Plain INSERT. exercisehastagExists is the check available before calling it.
	 */
	public void insertIntoExercisehastag(int exerciseId, int tagId) {
		String insertQuery = "INSERT INTO " + TABLE_EXERCISE_TAGS + " (" + EXERCISES_HASTAG_KEY_EXERCISE_ID + " ," + EXERCISES_HASTAG_KEY_TAG_ID
				+ " ) VALUES (?,?)";
		mDb.execSQL(insertQuery, new String[] { String.valueOf(exerciseId), String.valueOf(tagId) });
	}

	/**
	 * Parameters are bound tag first, matching the WHERE order.
	 */
	public boolean exercisehastagExists(int exerciseId, int tagId) {
		String query = "SELECT " + EXERCISES_HASTAG_KEY_TAG_ID + " FROM " + TABLE_EXERCISE_TAGS + " WHERE " + EXERCISES_HASTAG_KEY_TAG_ID
				+ "=? AND " + EXERCISES_HASTAG_KEY_EXERCISE_ID + "=? LIMIT 1";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(tagId), String.valueOf(exerciseId) });
		boolean exists = rs.getCount() > 0;
		rs.close();
		return exists;
	}

	/**
	 * Returns "" for a missing key, so callers cannot tell it apart from a stored empty value.
	 */
	public String getSettingsValue(String key) {
		String value = "";
		String query = "SELECT " + SETTINGS_KEY_SETTINGS_VALUE + " FROM " + TABLE_SETTINGS + " WHERE " + SETTINGS_KEY_SETTINGS_KEY + "=? LIMIT 1";
		Cursor rs = mDb.rawQuery(query, new String[] { key });
		if (rs.moveToFirst()) {
			value = rs.getString(0);
		}
		rs.close();
		return value;
	}

	public void updateSettings(String key, String value) {
		Log.i(TAG, "Setting Update : Key - " + key + " Value - " + value);
		// INSERT OR REPLACE acts as an upsert as long as settings_key is unique in the bundled
		// schema.
		mDb.execSQL("INSERT OR REPLACE INTO " + TABLE_SETTINGS + " (" + SETTINGS_KEY_SETTINGS_KEY + ", " + SETTINGS_KEY_SETTINGS_VALUE
				+ ") VALUES (?,?)", new String[] { key, value });
	}

	/**
	 * Inserts a list and returns the highest watchlist_table_id, which equals the new row's id as
	 * long as ids ascend.
	 */
	public int insertWatchList(String name) {
		mDb.execSQL("INSERT INTO " + TABLE_WATCHLIST + " (" + WATCHLIST_KEY_NAME + ") VALUES(?)", new String[] { name });

		int id = -1;
		String query = "SELECT " + WATCHLIST_KEY_WATCHLIST_TABLE_ID + " from " + TABLE_WATCHLIST + " order by " + WATCHLIST_KEY_WATCHLIST_TABLE_ID + " DESC limit 1";
		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			id = rs.getInt(0);
		}
		rs.close();

		return id;
	}

	/**
	 * True if any list already has this exact name.
	 */
	public boolean watchlistExists(String name) {
		String query = "SELECT * FROM " + TABLE_WATCHLIST + " WHERE " + WATCHLIST_KEY_NAME + "=?";

		Cursor rs = mDb.rawQuery(query, new String[] { name });
		boolean exists = rs.moveToFirst();
		rs.close();
		return exists;
	}

	/**
	 * Returns the list, or an unfilled model for an unknown id.
	 */
	public WatchList getWatchlistByID(int id) {
		WatchList list = new WatchList();
		String query = "SELECT * FROM " + TABLE_WATCHLIST + " WHERE " + WATCHLIST_KEY_WATCHLIST_TABLE_ID + " = ? LIMIT 1";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(id) });
		if (rs.moveToFirst()) {
			list.id = rs.getInt(rs.getColumnIndex(WATCHLIST_KEY_WATCHLIST_TABLE_ID));
			list.name = rs.getString(rs.getColumnIndex(WATCHLIST_KEY_NAME));
		}
		rs.close();
		return list;
	}

	/**
	 * Adds an item only if the same list, theory and exercise combination is absent. -1 becomes
	 * the text "null" in both the lookup and the insert, so text equality finds existing rows.
	 */
	public void insertWatchListItem(int tableId, int theoryId, int exerciseId) {

		String query = "SELECT * FROM " + TABLE_WATCHLIST_ITEM + " WHERE " + WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID + "=?" + " AND "
				+ WATCHLIST_ITEM_KEY_THEORY_ID + "=?" + " AND " + WATCHLIST_ITEM_KEY_EXERCISE_ID + "=?";
		Cursor rs = mDb.rawQuery(query,
				new String[] { String.valueOf(tableId), theoryId == -1 ? "null" : String.valueOf(theoryId),
						exerciseId == -1 ? "null" : String.valueOf(exerciseId) });
		boolean exists = rs.moveToFirst();
		if (!exists) {
			mDb.execSQL(
					"INSERT INTO " + TABLE_WATCHLIST_ITEM + " (" + WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID + "," + WATCHLIST_ITEM_KEY_THEORY_ID + ","
							+ WATCHLIST_ITEM_KEY_EXERCISE_ID + ") VALUES(?,?,?)",
					new String[] { String.valueOf(tableId), theoryId == -1 ? "null" : String.valueOf(theoryId),
							exerciseId == -1 ? "null" : String.valueOf(exerciseId) });
		}
		// The cursor stays open across the insert and is closed afterwards.
		rs.close();
	}

	/**
	 * All lists sorted by name.
	 */
	public ArrayList<WatchList> getAllWatchList() {
		ArrayList<WatchList> watchLists = new ArrayList<WatchList>();
		String selectAll = "SELECT * FROM " + TABLE_WATCHLIST + " ORDER BY " + WATCHLIST_KEY_NAME;

		Cursor rs = mDb.rawQuery(selectAll, null);
		if (rs.moveToFirst()) {
			do {
				WatchList list = new WatchList();
				list.id = rs.getInt(rs.getColumnIndex(WATCHLIST_KEY_WATCHLIST_TABLE_ID));
				list.name = rs.getString(rs.getColumnIndex(WATCHLIST_KEY_NAME));
				watchLists.add(list);
			} while (rs.moveToNext());
		}
		rs.close();

		return watchLists;
	}

	/**
	 * Items are deleted before their list, so no item is left pointing at a removed id.
	 */
	public void deleteWatchList(int id) {
		mDb.execSQL("DELETE FROM " + TABLE_WATCHLIST_ITEM + " WHERE " + WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID + "=?", new String[] { String.valueOf(id) });
		mDb.execSQL("DELETE FROM " + TABLE_WATCHLIST + " WHERE " + WATCHLIST_KEY_WATCHLIST_TABLE_ID + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Removes only exercise items of the given list that match this exercise id.
	 */
	public void deleteWatchListItemExercise(int tableId, int exerciseId) {
		Log.i(TAG, "table : " + tableId + " ex id : " + exerciseId);
		mDb.execSQL("DELETE FROM " + TABLE_WATCHLIST_ITEM + " WHERE " + WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID + "=?" + " AND "
				+ WATCHLIST_ITEM_KEY_EXERCISE_ID + "=?", new String[] { String.valueOf(tableId), String.valueOf(exerciseId) });
	}

	public void deleteWatchListItemTheory(int tableId, int theoryId) {
		Log.i(TAG, "table : " + tableId + " th id : " + theoryId);
		mDb.execSQL("DELETE FROM " + TABLE_WATCHLIST_ITEM + " WHERE " + WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID + "=?" + " AND "
				+ WATCHLIST_ITEM_KEY_THEORY_ID + "=?", new String[] { String.valueOf(tableId), String.valueOf(theoryId) });
	}

	/**
	 * Each row becomes an item whose "null" column sets the matching flag false and id -1, so one
	 * row yields either an exercise or a theory entry.
	 */
	public ArrayList<WatchListItems> getAllWatchListItems(int tableId) {
		ArrayList<WatchListItems> items = new ArrayList<WatchListItems>();
		String selectAll = "SELECT * FROM " + TABLE_WATCHLIST_ITEM + " WHERE " + WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID + "=?";

		Cursor rs = mDb.rawQuery(selectAll, new String[] { String.valueOf(tableId) });
		if (rs.moveToFirst()) {
			do {
				WatchListItems item = new WatchListItems();
				item.item_id = rs.getInt(rs.getColumnIndex(WATCHLIST_ITEM_KEY_WATCHLIST_ITEM_ID));
				item.table_id = rs.getInt(rs.getColumnIndex(WATCHLIST_ITEM_KEY_WATCHLIST_TABLE_ID));
				String exerciseId = rs.getString(rs.getColumnIndex(WATCHLIST_ITEM_KEY_EXERCISE_ID));
				if (exerciseId.equals("null")) {
					item.isExercise = false;
					item.exerciseId = -1;
				} else {
					item.isExercise = true;
					// Non-"null" text is parsed as an int. Anything else stored there would throw
					// NumberFormatException.
					item.exerciseId = Integer.parseInt(exerciseId);
				}

				String theoryId = rs.getString(rs.getColumnIndex(WATCHLIST_ITEM_KEY_THEORY_ID));
				if (theoryId.equals("null")) {
					item.isTheory = false;
					item.theoryId = -1;
				} else {
					item.isTheory = true;
					item.theoryId = Integer.parseInt(theoryId);
				}
				items.add(item);
			} while (rs.moveToNext());
		}
		rs.close();

		return items;
	}

	/**
	 * Sources of one meta group ordered by position. Values are read by index, matching the select
	 * list.
	 */
	public ArrayList<MetaSource> getMetaDataForMetaGroup(MetaGroup metaGroup) {
		ArrayList<MetaSource> metaData = new ArrayList<MetaSource>();
		String query = "SELECT ms." + META_SOURCE_KEY_META_ID + ", ms." + META_SOURCE_KEY_CONTENT_TARGET_ID + ", ms." + META_SOURCE_KEY_TEXT
				+ ", ms." + META_SOURCE_KEY_POSITION + ", ms." + META_SOURCE_KEY_GROUP_ID + " FROM " + TABLE_META_SOURCE + " ms" + " WHERE ms."
				+ META_SOURCE_KEY_GROUP_ID + " = ?" + " ORDER BY " + "ms." + META_SOURCE_KEY_POSITION;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(metaGroup.groupId) });

		if (rs.moveToFirst()) {
			do {
				MetaSource metaSource = new MetaSource();
				metaSource.metaId = rs.getInt(0);
				metaSource.contentTargetId = rs.getInt(1);
				metaSource.text = rs.getString(2);
				metaSource.position = rs.getInt(3);
				metaSource.groupId = rs.getInt(4);
				metaData.add(metaSource);
			} while (rs.moveToNext());
		}
		rs.close();

		return metaData;
	}

	/**
	 * Ids of purchased buyable structures, the same set as getAllPurchasedStructures.
	 */
	public ArrayList<Integer> getPurchasedPackageIds() {
		ArrayList<Integer> packageIds = new ArrayList<Integer>();

		String query = "SELECT " + STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_STRUCTURE + " WHERE " + STRUCTURE_KEY_IS_PURCHASED + " = 1" + " AND "
				+ STRUCTURE_KEY_IS_BUYABLE + " = 1";

		Cursor rs = mDb.rawQuery(query, null);

		if (rs.moveToFirst()) {
			do {
				packageIds.add(rs.getInt(0));
			} while (rs.moveToNext());
		}

		return packageIds;
	}

	/**
	 * Returns the text of the source the user picked for this exercise and group. A meta_id of 0
	 * or less is ignored, and "" means no feedback.
	 */
	public String getFeedbackTextForExercise(int exerciseId, int metaGroupId) {
		String text = "";

		String query =
				"SELECT ms." + META_SOURCE_KEY_TEXT + " FROM " + TABLE_META_GROUP_FEEDBACK_FOR_EXERCISE + " mgf INNER JOIN " + TABLE_META_SOURCE
						+ " ms ON ms." + META_SOURCE_KEY_GROUP_ID + " = mgf." + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_GROUP_ID + " WHERE mgf."
						+ META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_GROUP_ID + " = ?" + " AND mgf." + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_EXERCISE_ID
						+ " = ?" + " AND ms." + META_SOURCE_KEY_META_ID + " = mgf." + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_META_ID + " AND mgf."
						+ META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_META_ID + " > 0";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(metaGroupId), String.valueOf(exerciseId) });

		if (rs.getCount() > 0) {
			rs.moveToFirst();
			text = rs.getString(0);
		}
		rs.close();
		return text;
	}

	/**
	 * True when a feedback row exists for this exercise and meta id, whatever its group.
	 */
	public boolean isFeedbackGivenForExerciseOpened(int exerciseId, int metaId) {
		boolean result = false;

		String query = "SELECT * FROM " + TABLE_META_GROUP_FEEDBACK_FOR_EXERCISE + " WHERE " + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_EXERCISE_ID
				+ " = ?" + " AND " + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_META_ID + " = ?";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(exerciseId), String.valueOf(metaId) });

		if (rs.getCount() > 0) {
			rs.moveToFirst();
			result = true;
		}
		rs.close();
		return result;
	}

	/**
	 * Groups of one content target ordered by position, read by column index.
	 */
	public ArrayList<MetaGroup> getMetaGroupsForContentTarget(ContentTargets contentTarget) {
		ArrayList<MetaGroup> metaGroups = new ArrayList<MetaGroup>();

		String query = "SELECT mg." + META_GROUP_KEY_GROUP_ID + ", mg." + META_GROUP_KEY_CONTENT_TARGET_ID + ", mg." + META_GROUP_KEY_GROUP_TEXT
				+ ", mg." + META_GROUP_KEY_GROUP_POSITION + " FROM " + TABLE_META_GROUP + " mg WHERE mg." + META_GROUP_KEY_CONTENT_TARGET_ID
				+ " = ? ORDER BY mg." + META_GROUP_KEY_GROUP_POSITION;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTarget.contentTargetId) });

		if (rs.moveToFirst()) {
			do {
				MetaGroup metaGroup = new MetaGroup();
				metaGroup.groupId = rs.getInt(0);
				metaGroup.contentTargetId = rs.getInt(1);
				metaGroup.groupText = rs.getString(2);
				metaGroup.groupPosition = rs.getInt(3);
				metaGroups.add(metaGroup);
			} while (rs.moveToNext());
		}
		rs.close();

		return metaGroups;
	}

	/**
	 * When the row replaces an existing one, is_validation_sent is not carried over and takes its
	 * column default.
	 */
	public void insertMetaGroupFeedBack(int exerciseId, int metaGroupId, int metaId) {
		String query = "INSERT OR REPLACE INTO " + TABLE_META_GROUP_FEEDBACK_FOR_EXERCISE + " (" + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_EXERCISE_ID
				+ ", " + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_GROUP_ID + ", " + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_META_ID + ")" + " VALUES(?,?,?)";

		mDb.execSQL(query, new String[] { String.valueOf(exerciseId), String.valueOf(metaGroupId), String.valueOf(metaId) });
	}

	/**
	 * Marks every feedback row of this exercise and group with the given sent flag.
	 */
	public void updateMetaGroupFeedBackValidation(int exerciseId, int groupId, int isValidationSent) {
		String query = "UPDATE " + TABLE_META_GROUP_FEEDBACK_FOR_EXERCISE + " SET " + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_IS_VALIDATION_SENT + "=?"
				+ " WHERE " + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_EXERCISE_ID + " = ?" + " AND " + META_GROUP_FEEDBACK_FOR_EXERCISE_KEY_GROUP_ID + " = ?";

		mDb.execSQL(query, new String[] { String.valueOf(isValidationSent), String.valueOf(exerciseId), String.valueOf(groupId) });
	}

	/**
	 * Returns the activated content target that the structure is linked to. contentTargetId starts
	 * at 0 so callers can detect none, and with several matches the last row read wins.
	 */
	public ContentTargets contentTargetForStructure(int structureId) {
		ContentTargets contentTarget = new ContentTargets();
		contentTarget.contentTargetId = 0;
		Log.i(TAG, "contentTarget.contentTargetId : " + contentTarget.contentTargetId);
		String query = "SELECT ct." + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + ", ct." + CONTENT_TARGET_KEY_NAME + ", ct."
				+ CONTENT_TARGET_KEY_ALLOWS_VALIDATION + ", ct." + CONTENT_TARGET_KEY_ICON_URL + ", ct." + CONTENT_TARGET_KEY_IS_ACTIVATED
				+ " FROM " + TABLE_CONTENT_TARGET + " ct" + " INNER JOIN " + TABLE_STRUCTURE_BELONGS_TO_CONTENT_TARGET + " sbct ON sbct."
				+ STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " = ct." + CONTENT_TARGET_KEY_CONTENT_TARGET_ID + " WHERE ct."
				+ CONTENT_TARGET_KEY_IS_ACTIVATED + " = 1" + " AND sbct." + STRUCTURE_BELONGS_TO_CONTENT_TARGET_KEY_STRUCTURE_ID + " = ?";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(structureId) });

		if (rs.moveToFirst()) {
			do {
				Log.i(TAG, "contentTarget.contentTargetId : IN Loop : " + rs.getInt(0));
				contentTarget.contentTargetId = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_CONTENT_TARGET_ID));
				contentTarget.name = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_NAME));
				contentTarget.allowsValidation = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_ALLOWS_VALIDATION));
				contentTarget.iconURL = rs.getString(rs.getColumnIndex(CONTENT_TARGET_KEY_ICON_URL));
				contentTarget.isActive = rs.getInt(rs.getColumnIndex(CONTENT_TARGET_KEY_IS_ACTIVATED));
			} while (rs.moveToNext());
		}
		rs.close();
		Log.i(TAG, "contentTarget.contentTargetId : " + contentTarget.contentTargetId);
		return contentTarget;
	}

	/**
	 * Returns a structure linked to the exercise, the last of the distinct ids read, or 0 when it
	 * has no link.
	 */
	public int getStructureIdForExercise(int exerciseId) {
		int structureId = 0;

		String query = "SELECT DISTINCT e." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " FROM " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " e"
				+ " WHERE e." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " = ?";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(exerciseId) });

		if (rs.moveToFirst()) {
			do {
				Log.i(TAG, "rs.getInt(0) : " + rs.getInt(0));
				structureId = rs.getInt(0);
			} while (rs.moveToNext());
		}
		rs.close();

		return structureId;
	}

	/**
	 * Distinct exercise ids linked to any structure in the comma-separated list, which is spliced
	 * into the SQL.
	 */
	public ArrayList<Integer> getExerciseIDFromStructures(String ids) {
		ArrayList<Integer> exerciseIDs = new ArrayList<Integer>();

		String query = "SELECT DISTINCT e." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " FROM " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " e"
				+ " WHERE e." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID + " IN (" + ids + ")";

		Cursor rs = mDb.rawQuery(query, null);

		if (rs.moveToFirst()) {
			do {
				exerciseIDs.add(rs.getInt(0));
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseIDs;
	}

	/**
	 * Every exercise id that has at least one structure link.
	 */
	public ArrayList<Integer> getAllExerciseIdFromExerciseBelongsToStructures() {
		ArrayList<Integer> exerciseIds = new ArrayList<Integer>();

		String query = "SELECT DISTINCT e." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " FROM " + TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " e";

		Cursor rs = mDb.rawQuery(query, null);

		if (rs.moveToFirst()) {
			do {
				exerciseIds.add(rs.getInt(0));
			} while (rs.moveToNext());
		}
		rs.close();
		return exerciseIds;
	}

	/**
	 * Keeps the listed ids that are linked to at least one non-sampled structure, one row each
	 * through GROUP BY.
	 */
	public ArrayList<Integer> getAllAvailableExerciseIdFromExercises(String ids) {
		ArrayList<Integer> exerciseIds = new ArrayList<Integer>();

		String query = "SELECT e." + EXERCISES_KEY_EXERCISE_ID + " FROM " + TABLE_EXERCISES + " e " + "INNER JOIN "
				+ TABLE_EXERCISE_BELONGS_TO_STRUCTURE + " ebs ON ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_EXERCISE_ID + " = e."
				+ EXERCISES_KEY_EXERCISE_ID + " " + "INNER JOIN " + TABLE_STRUCTURE + " s ON ebs." + EXERCISE_BELONGS_TO_STRUCTURE_KEY_STRUCTURE_ID
				+ " = s." + STRUCTURE_KEY_STRUCTURE_ID + " WHERE s." + STRUCTURE_KEY_IS_SAMPLED + " = 0" + " AND e." + EXERCISES_KEY_EXERCISE_ID
				+ " IN (" + ids + ")" + " GROUP BY e." + EXERCISES_KEY_EXERCISE_ID;

		Log.i(TAG, "query : " + query);
		Cursor rs = mDb.rawQuery(query, null);
		Log.i(TAG, "rs.getCount() : " + rs.getCount());
		if (rs.moveToFirst()) {
			do {
				exerciseIds.add(rs.getInt(0));
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseIds;
	}

	/**
	 * Exercises carrying any of the tags. The ids are joined as "3,8," and the last comma is cut
	 * off, so an empty list makes substring throw; callers must pass at least one tag.
	 */
	public ArrayList<Integer> getExerciseIDFromTags(ArrayList<Integer> tagIds) {
		ArrayList<Integer> exerciseIDs = new ArrayList<Integer>();

		String ids = "";

		for (int i = 0; i < tagIds.size(); i++) {
			ids += String.valueOf(tagIds.get(i)) + ",";
		}

		String query = "SELECT DISTINCT e." + EXERCISES_KEY_EXERCISE_ID + " FROM " + TABLE_EXERCISES + " e " + "INNER JOIN " + TABLE_EXERCISE_TAGS
				+ " etg ON etg." + EXERCISES_HASTAG_KEY_EXERCISE_ID + " = e." + EXERCISES_KEY_EXERCISE_ID + " " + "WHERE etg."
				+ EXERCISES_HASTAG_KEY_TAG_ID + " IN (" + ids.substring(0, ids.length() - 1) + ")";

		Cursor rs = mDb.rawQuery(query, null);

		if (rs.moveToFirst()) {
			do {
				exerciseIDs.add(rs.getInt(0));
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseIDs;
	}

	/**
	 * Runs caller-built SQL. The result must expose the exercise columns by their plain names,
	 * because getColumnIndex returns -1 for a missing one and the getter then throws.
	 */
	public ArrayList<Exercise> getExerciseFromQuery(String query) {
		ArrayList<Exercise> exerciseList = new ArrayList<Exercise>();

		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				Exercise exerciseModel = new Exercise();
				exerciseModel.id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_EXERCISE_ID));
				exerciseModel.structure_id = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_STRUCTURE_ID));
				exerciseModel.problem = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PROBLEM));
				exerciseModel.solution = rs.getString(rs.getColumnIndex(EXERCISES_KEY_SOLUTION));
				exerciseModel.difficulty = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_DIFFICULTY));
				exerciseModel.duration = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_DURATION));
				exerciseModel.parent_id = rs.getString(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID)).equalsIgnoreCase("null") ? -1 : rs.getInt(rs.getColumnIndex(EXERCISES_KEY_PARENT_ID));
				exerciseModel.isSolved = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_SOLVED)) != 0;
				exerciseModel.isProcessed = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_IS_PROCESSED)) != 0;
				exerciseModel.hasManySolutions = rs.getInt(rs.getColumnIndex(EXERCISES_KEY_HAS_MANY_SOLUTIONS)) != 0;
				exerciseModel.problemSingle = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_SINGLE));
				exerciseModel.problemMultiple = rs.getString(rs.getColumnIndex(EXERCISES_KEY_TEXT_PROBLEM_MULTIPLE));
				exerciseModel.lastUpdate = rs.getString(rs.getColumnIndex(EXERCISES_KEY_DATE_UPDATED));
				exerciseList.add(exerciseModel);
			} while (rs.moveToNext());
		}
		rs.close();

		return exerciseList;
	}

	/**
	 * Numbered placeholders let examId appear twice. ?7 feeds a subquery that keeps the stored
	 * used_count across the replace, with 0 for a new exam, and date_updated is stamped with local
	 * current time. The array's eleven values map to ?1 through ?11 in order.
	 */
	public void insertExam(Exam exam) {
		String query = "INSERT OR REPLACE INTO " + TABLE_EXAM + " (" + EXAM_EXAM_ID + ", " + EXAM_EXAM_TYPE + ", " + EXAM_CONTENT_TARGET_ID
				+ ", " + EXAM_NAME + ", " + EXAM_INSTRUCTIONS + ", " + EXAM_DURATION + ", " + EXAM_USED_COUNT + ", " + EXAM_BEGIN_DATE
				+ ", " + EXAM_END_DATE + ", " + EXAM_SHOW_ANSWER_DIRECTLY + ", " + EXAM_DUMMY_ANSWER + ", "
				+ EXAM_DATE_UPDATED + ") VALUES (?1, ?2, ?3, ?4, ?5, ?6, " + "COALESCE((SELECT " + EXAM_USED_COUNT + " FROM " + TABLE_EXAM + " WHERE "
				+ EXAM_EXAM_ID + " = ?7), 0), ?8, ?9, ?10, ?11, datetime(CURRENT_TIMESTAMP, 'localtime'))";

		mDb.execSQL(query, new String[] { String.valueOf(exam.examId), String.valueOf(exam.examType), String.valueOf(exam.contentTargetId), exam.info,
				exam.comment, String.valueOf(exam.duration), String.valueOf(exam.examId), exam.beginDate, exam.endDate,
				String.valueOf(exam.showAnswerDirectly), String.valueOf(exam.dummyAnswer) });
	}

	/**
	 * Replaces on conflict. The seven values follow ?1 to ?7 in the column order.
	 */
	public void insertQuestion(Question question) {
		String query = "INSERT OR REPLACE INTO " + TABLE_QUESTION + " (" + QUESTION_QUESTION_ID + ", " + QUESTION_PROBLEM + ", " + QUESTION_BEHAVIOR
				+ ", " + QUESTION_DIFFICULTY + ", " + QUESTION_DURATION + ", " + QUESTION_DATE_UPDATED + ", " + QUESTION_EXERCISE_PROBLEM + ") VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)";

		mDb.execSQL(query, new String[] { String.valueOf(question.questionId), question.problem, question.behavior, String.valueOf(question.difficulty), String.valueOf(question.duration),
				question.dateUpdated,question.exerciseProblem });
	}

	/**
	 * Returns the new row id cast to int. SQLiteDatabase.insert reports a failed insert as -1.
	 */
	public int insertSolutionForQuestion(QuestionSolution questionSolution, int questionId) {
		ContentValues cv = new ContentValues();
		cv.put(SOLUTION_FOR_QUESTION_SOLUTION_ID, questionSolution.solutionId);
		cv.put(SOLUTION_FOR_QUESTION_QUESTION_ID, questionId);
		cv.put(SOLUTION_FOR_QUESTION_SOLUTION, questionSolution.solution);
		cv.put(SOLUTION_FOR_QUESTION_EXPLANATION, questionSolution.explanation);
		cv.put(SOLUTION_FOR_QUESTION_LOGICAL_VALUE, questionSolution.logicalValue);
		cv.put(SOLUTION_FOR_QUESTION_DATE_UPDATED, questionSolution.dateUpdated);

		return (int) mDb.insert(TABLE_SOLUTION_FOR_QUESTION, null, cv);
	}

	/**
	 * Plain insert with hides_solutions 0. chosen_solution_id, solve_state and date_solved start
	 * at their column defaults.
	 */
	public int insertQuestionBelongsToExam(int examId, int questionId, int orderNumber) {
		ContentValues cv = new ContentValues();
		cv.put(QUESTION_BELONGS_TO_EXAM_EXAM_ID, examId);
		cv.put(QUESTION_BELONGS_TO_EXAM_QUESTION_ID, questionId);
		cv.put(QUESTION_BELONGS_TO_EXAM_HIDES_SOLUTIONS, 0);
		cv.put(QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER, orderNumber);

		return (int) mDb.insert(TABLE_QUESTION_BELONGS_TO_EXAM, null, cv);
	}

	/**
	 * Replaces the exam and question row while carrying over chosen_solution_id, solve_state and
	 * date_solved from the existing pair through three subqueries, or NULL for a new pair.
	 * hides_solutions is reset to 0, and display_order and show_mc come from the order.
	 */
	public void insertQuestionBelongsToExam(Order order) {
		String query = "INSERT OR REPLACE INTO " + TABLE_QUESTION_BELONGS_TO_EXAM + " (" + QUESTION_BELONGS_TO_EXAM_EXAM_ID + ", "
				+ QUESTION_BELONGS_TO_EXAM_QUESTION_ID + ", " + QUESTION_BELONGS_TO_EXAM_CHOSEN_SOLUTION_ID + ", " +
				QUESTION_BELONGS_TO_EXAM_SOLVE_STATE + ", " + QUESTION_BELONGS_TO_EXAM_HIDES_SOLUTIONS + ", " +
				QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER + ", " + QUESTION_BELONGS_TO_EXAM_SHOW_MC + ", " +
				QUESTION_BELONGS_TO_EXAM_DATE_SOLVED + ") VALUES (?1, ?2, " +
				"COALESCE((SELECT " + QUESTION_BELONGS_TO_EXAM_CHOSEN_SOLUTION_ID + " FROM " + TABLE_QUESTION_BELONGS_TO_EXAM + " WHERE " +
				QUESTION_BELONGS_TO_EXAM_EXAM_ID + " = ?3 AND " + QUESTION_BELONGS_TO_EXAM_QUESTION_ID + " = ?4), null), " +
				"COALESCE((SELECT " + QUESTION_BELONGS_TO_EXAM_SOLVE_STATE + " FROM " + TABLE_QUESTION_BELONGS_TO_EXAM + " WHERE " + QUESTION_BELONGS_TO_EXAM_EXAM_ID + " = ?5 AND " +
				QUESTION_BELONGS_TO_EXAM_QUESTION_ID + " = ?6), null), ?7, ?8, ?9, " +
				"COALESCE((SELECT " + QUESTION_BELONGS_TO_EXAM_DATE_SOLVED + " FROM " + TABLE_QUESTION_BELONGS_TO_EXAM + " WHERE " + QUESTION_BELONGS_TO_EXAM_EXAM_ID + " = ?10 AND " +
				QUESTION_BELONGS_TO_EXAM_QUESTION_ID + " = ?11), null))";

		// examId and questionId repeat for each subquery pair (?3 and ?4, ?5 and ?6, ?10 and ?11).
		// ?7 is the hides_solutions value 0.
		mDb.execSQL(query, new String[] { String.valueOf(order.examId), String.valueOf(order.questionId), String.valueOf(order.examId),
				String.valueOf(order.questionId), String.valueOf(order.examId), String.valueOf(order.questionId), String.valueOf(0),
				String.valueOf(order.displayOrder), String.valueOf(order.showMc), String.valueOf(order.examId), String.valueOf(order.questionId) });
	}

	/**
	 * mappingId is already a string and is bound as is. The other ids are converted to text.
	 */
	public void insertBelongsToMapping(BelongsToMapping belongsToMapping) {
		String query = "INSERT OR REPLACE INTO " + TABLE_BELONGS_TO_MAPPING + " (" + BELONGS_TO_MAPPING_MAPPING_ID + ", " + BELONGS_TO_MAPPING_EXERCISE_ID
				+ ", " + BELONGS_TO_MAPPING_QUESTION_ID + ", " + BELONGS_TO_MAPPING_STRUCTURE_ID + ", " + BELONGS_TO_MAPPING_THEORY_ID + ", "
				+ BELONGS_TO_MAPPING_DISPLAY_ORDER + ")" + " VALUES (?1, ?2, ?3, ?4, ?5, ?6)";

		mDb.execSQL(query, new String[] { belongsToMapping.mappingId, String.valueOf(belongsToMapping.exerciseId),
				String.valueOf(belongsToMapping.questionId), String.valueOf(belongsToMapping.structureId), String.valueOf(belongsToMapping.theoryId),
				String.valueOf(belongsToMapping.displayOrder) });
	}

	/**
	 * Loads one exam's settings. Begin date, end date and content target id are not read here.
	 */
	public Exam getExamById(int examId) {
		Exam exam = new Exam();

		String query = "SELECT * FROM " + TABLE_EXAM + " WHERE " + EXAM_EXAM_ID + " = ?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(examId) });
		if (rs.moveToFirst()) {
			do {
				exam.examId = rs.getInt(rs.getColumnIndex(EXAM_EXAM_ID));
				exam.examType = rs.getInt(rs.getColumnIndex(EXAM_EXAM_TYPE));
				exam.duration = rs.getInt(rs.getColumnIndex(EXAM_DURATION));
				exam.info = rs.getString(rs.getColumnIndex(EXAM_NAME));
				exam.comment = rs.getString(rs.getColumnIndex(EXAM_INSTRUCTIONS));
				exam.usedCount = rs.getInt(rs.getColumnIndex(EXAM_USED_COUNT));
				exam.showAnswerDirectly = rs.getInt(rs.getColumnIndex(EXAM_SHOW_ANSWER_DIRECTLY));
				exam.dummyAnswer = rs.getInt(rs.getColumnIndex(EXAM_DUMMY_ANSWER));
				exam.dateUpdated = rs.getString(rs.getColumnIndex(EXAM_DATE_UPDATED));
			} while (rs.moveToNext());
		}
		rs.close();

		return exam;
	}

	/**
	 * Clears questions, solutions and their mappings but leaves the exam table, so insertExam can
	 * keep each exam's used_count.
	 */
	public void deleteAllExamDetails() {
		String belongsToMappingQuery = "DELETE FROM " + TABLE_BELONGS_TO_MAPPING;
		String questionQuery = "DELETE FROM " + TABLE_QUESTION;
		String questionBelongsToExamQuery = "DELETE FROM " + TABLE_QUESTION_BELONGS_TO_EXAM;
		String solutionForQuestionQuery = "DELETE FROM " + TABLE_SOLUTION_FOR_QUESTION;

		mDb.execSQL(belongsToMappingQuery);
		mDb.execSQL(questionQuery);
		mDb.execSQL(questionBelongsToExamQuery);
		mDb.execSQL(solutionForQuestionQuery);
	}

	public void deleteAllSolutionsForQuestion(int questionId) {
		String query = "DELETE FROM " + TABLE_SOLUTION_FOR_QUESTION + " WHERE " + SOLUTION_FOR_QUESTION_QUESTION_ID + " = ?";
		mDb.execSQL(query, new String[] { String.valueOf(questionId) });
	}

	/**
	 * Questions of one exam in display order. Each one's solutions are loaded after the cursor is
	 * closed, one query per question.
	 */
	public ArrayList<Question> getQuestionsByExamId(int examId) {
		Log.i(TAG, "examId : " + examId);
		ArrayList<Question> questions = new ArrayList<Question>();

		String query = "SELECT q." + QUESTION_QUESTION_ID + ", q." + QUESTION_EXERCISE_PROBLEM + ", q." + QUESTION_PROBLEM + ", q." + QUESTION_BEHAVIOR + ", q."
				+ QUESTION_DIFFICULTY + ", q." + QUESTION_DURATION + ", qbx." + QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER + ", q." + QUESTION_DATE_UPDATED
				+ ", qbx." + QUESTION_BELONGS_TO_EXAM_SHOW_MC + " FROM " + TABLE_QUESTION + " q " + "INNER JOIN " + TABLE_QUESTION_BELONGS_TO_EXAM + " qbx "
				+ "ON qbx." + QUESTION_BELONGS_TO_EXAM_QUESTION_ID + " = q." + QUESTION_QUESTION_ID + " " + "WHERE qbx." + QUESTION_BELONGS_TO_EXAM_EXAM_ID
				+ " = ? " + "ORDER BY qbx." + QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER;

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(examId) });
		if (rs.moveToFirst()) {
			do {
				Question question = new Question();
				question.questionId = rs.getInt(rs.getColumnIndex(QUESTION_QUESTION_ID));
				question.exerciseProblem = rs.getString(rs.getColumnIndex(QUESTION_EXERCISE_PROBLEM));
				question.problem = rs.getString(rs.getColumnIndex(QUESTION_PROBLEM));
				question.behavior = rs.getString(rs.getColumnIndex(QUESTION_BEHAVIOR));
				question.difficulty = rs.getInt(rs.getColumnIndex(QUESTION_DIFFICULTY));
				question.duration = rs.getInt(rs.getColumnIndex(QUESTION_DURATION));
				question.displayOrder = rs.getInt(rs.getColumnIndex(QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER));
				question.dateUpdated = rs.getString(rs.getColumnIndex(QUESTION_DATE_UPDATED));
				question.showMc = rs.getInt(rs.getColumnIndex(QUESTION_BELONGS_TO_EXAM_SHOW_MC));
				Log.i(TAG, "rs.getInt(rs.getColumnIndex(QUESTION_BELONGS_TO_EXAM_SHOW_MC))");
				Log.i(TAG, "showMc : " + question.showMc);
				questions.add(question);
			} while (rs.moveToNext());
		}
		rs.close();

		for (int i = 0; i < questions.size(); i++) {
			questions.get(i).solutions = getSolutionByQuestionId(questions.get(i).questionId);
		}

		return questions;
	}

	/**
	 * Related exercise, theory and structure ids for a question. A NULL column reads as 0.
	 */
	public ArrayList<RelatedContentMapping> contentRelatedToQuestion(int questionId) {

		ArrayList<RelatedContentMapping> relatedContent = new ArrayList<RelatedContentMapping>();

		String query = "SELECT b." + BELONGS_TO_MAPPING_EXERCISE_ID + ", b." + BELONGS_TO_MAPPING_THEORY_ID + ", b." + BELONGS_TO_MAPPING_STRUCTURE_ID
				+ " FROM " + TABLE_BELONGS_TO_MAPPING + " b WHERE b." + BELONGS_TO_MAPPING_QUESTION_ID + " = ?";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(questionId) });
		if (rs.moveToFirst()) {
			do {
				RelatedContentMapping relatedContentMapping = new RelatedContentMapping();
				relatedContentMapping.exerciseId = rs.getInt(rs.getColumnIndex(BELONGS_TO_MAPPING_EXERCISE_ID));
				relatedContentMapping.theoryId = rs.getInt(rs.getColumnIndex(BELONGS_TO_MAPPING_THEORY_ID));
				relatedContentMapping.structureId = rs.getInt(rs.getColumnIndex(BELONGS_TO_MAPPING_STRUCTURE_ID));
				relatedContent.add(relatedContentMapping);
			} while (rs.moveToNext());
		}
		rs.close();
		return relatedContent;
	}

	/**
	 * Solutions of one question, in the order SQLite returns them.
	 */
	public ArrayList<QuestionSolution> getSolutionByQuestionId(int questionId) {
		ArrayList<QuestionSolution> solutions = new ArrayList<QuestionSolution>();

		String query = "SELECT * FROM " + TABLE_SOLUTION_FOR_QUESTION + " WHERE " + SOLUTION_FOR_QUESTION_QUESTION_ID + " = ?";
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(questionId) });
		if (rs.moveToFirst()) {
			do {
				QuestionSolution questionSolution = new QuestionSolution();
				questionSolution.solutionId = rs.getInt(rs.getColumnIndex(SOLUTION_FOR_QUESTION_SOLUTION_ID));
				questionSolution.questionId = rs.getInt(rs.getColumnIndex(SOLUTION_FOR_QUESTION_QUESTION_ID));
				questionSolution.solution = rs.getString(rs.getColumnIndex(SOLUTION_FOR_QUESTION_SOLUTION));
				questionSolution.explanation = rs.getString(rs.getColumnIndex(SOLUTION_FOR_QUESTION_EXPLANATION));
				questionSolution.logicalValue = rs.getString(rs.getColumnIndex(SOLUTION_FOR_QUESTION_LOGICAL_VALUE));
				questionSolution.dateUpdated = rs.getString(rs.getColumnIndex(SOLUTION_FOR_QUESTION_DATE_UPDATED));
				solutions.add(questionSolution);
			} while (rs.moveToNext());
		}
		rs.close();

		return solutions;
	}

	/**
	 * One row per listed question, via GROUP BY, with exerciseId from one of its mappings. The
	 * HAVING clause filters by the spliced comma-separated ids, and every question gets its
	 * solutions afterwards.
	 */
	public ArrayList<Question> belongsToMappedQuestionsToQuestionIds(String questionIds) {
		ArrayList<Question> questions = new ArrayList<Question>();

		String query = "SELECT bm." + BELONGS_TO_MAPPING_EXERCISE_ID + ", q." + QUESTION_QUESTION_ID + ", q." + QUESTION_EXERCISE_PROBLEM + ", q."
				+QUESTION_PROBLEM + ", q." + QUESTION_BEHAVIOR + ", q." + QUESTION_DIFFICULTY + ", q." + QUESTION_DURATION + ", qbx."
				+ QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER + ", qbx." + QUESTION_BELONGS_TO_EXAM_SHOW_MC + ", q." + QUESTION_DATE_UPDATED + " FROM "
				+ TABLE_QUESTION + " q " + "INNER JOIN " + TABLE_QUESTION_BELONGS_TO_EXAM + " qbx " + "ON qbx." + QUESTION_BELONGS_TO_EXAM_QUESTION_ID + " = q."
				+ QUESTION_QUESTION_ID + " " + "INNER JOIN " + TABLE_BELONGS_TO_MAPPING + " bm " + "ON bm." + BELONGS_TO_MAPPING_QUESTION_ID + " = q."
				+ QUESTION_QUESTION_ID + " " + "GROUP BY q." + QUESTION_QUESTION_ID + " " + "HAVING q." + QUESTION_QUESTION_ID + " IN (" + questionIds
				+ ") " + "ORDER BY qbx." + QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER + ", bm." + BELONGS_TO_MAPPING_EXERCISE_ID + ", bm."
				+ BELONGS_TO_MAPPING_DISPLAY_ORDER;
		Log.i(TAG, "query: " + query);
		Cursor rs = mDb.rawQuery(query, null);
		if (rs.moveToFirst()) {
			do {
				Question question = new Question();
				question.exerciseId = rs.getInt(rs.getColumnIndex(BELONGS_TO_MAPPING_EXERCISE_ID));
				question.questionId = rs.getInt(rs.getColumnIndex(QUESTION_QUESTION_ID));
				question.exerciseProblem = rs.getString(rs.getColumnIndex(QUESTION_EXERCISE_PROBLEM));
				question.problem = rs.getString(rs.getColumnIndex(QUESTION_PROBLEM));
				question.behavior = rs.getString(rs.getColumnIndex(QUESTION_BEHAVIOR));
				question.difficulty = rs.getInt(rs.getColumnIndex(QUESTION_DIFFICULTY));
				question.duration = rs.getInt(rs.getColumnIndex(QUESTION_DURATION));
				question.displayOrder = rs.getInt(rs.getColumnIndex(QUESTION_BELONGS_TO_EXAM_DISPLAY_ORDER));
				question.dateUpdated = rs.getString(rs.getColumnIndex(QUESTION_DATE_UPDATED));
				question.showMc = rs.getInt(rs.getColumnIndex(QUESTION_BELONGS_TO_EXAM_SHOW_MC));
				questions.add(question);
			} while (rs.moveToNext());
		}
		rs.close();

		for (int i = 0; i < questions.size(); i++) {
			questions.get(i).solutions = getSolutionByQuestionId(questions.get(i).questionId);
		}

		return questions;
	}

	/**
	 * Rewrites end_date for every exam of the content target. The listing and counting queries
	 * keep only rows where the current time lies between begin_date and end_date.
	 */
	public void updateAllExamToNotAvailable(int contentTargetId) {
		String query = "UPDATE " + TABLE_EXAM + " SET " + EXAM_END_DATE + " = (DATETIME('now') - 1) WHERE " + EXAM_CONTENT_TARGET_ID + " = ?";
		mDb.execSQL(query, new String[] { String.valueOf(contentTargetId) });
	}

	/**
	 * A mandatory exam with used_count above 0 drops out of getExamListForExamType and
	 * getExamCountForExamType.
	 */
	public void increaseUsedCountForExamId(int examId) {
		String query = "UPDATE " + TABLE_EXAM + " SET " + EXAM_USED_COUNT + " = " + EXAM_USED_COUNT + " + 1 WHERE " + EXAM_EXAM_ID + " = ?";
		mDb.execSQL(query, new String[] { String.valueOf(examId) });
	}

	/**
	 * Mandatory means type 1, unused and inside its window; optional means type 2 inside its
	 * window, used or not. Callers pass one of these two types, because any other leaves the query
	 * empty.
	 */
	public int getExamCountForExamType(int type, int contentTargetId) {
		int count = 0;
		String query = "";

		if (type == MassMatics.EXAM_TYPE_MANDATORY) {
			query = "SELECT " + EXAM_EXAM_ID + " FROM " + TABLE_EXAM + " WHERE " + EXAM_EXAM_TYPE + " = 1" + " AND "
					+ EXAM_USED_COUNT + " == 0" + " AND " + EXAM_CONTENT_TARGET_ID + " = ?" + " AND DATETIME('now') BETWEEN "
					+ EXAM_BEGIN_DATE + " AND " + EXAM_END_DATE;
		} else if (type == MassMatics.EXAM_TYPE_OPTIONAL) {
			query = "SELECT " + EXAM_EXAM_ID + " FROM " + TABLE_EXAM + " WHERE " + EXAM_EXAM_TYPE + " = 2"
					+ " AND " + EXAM_CONTENT_TARGET_ID + " = ?" + " AND DATETIME('now') BETWEEN " + EXAM_BEGIN_DATE
					+ " AND " + EXAM_END_DATE;
		}
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });
		count = rs.getCount();
		rs.close();
		return count;
	}

	/**
	 * Same filters as getExamCountForExamType, returning the exams ordered by begin date.
	 */
	public ArrayList<Exam> getExamListForExamType(int type, int contentTargetId) {
		ArrayList<Exam> exams = new ArrayList<Exam>();
		String query = "";

		if (type == MassMatics.EXAM_TYPE_MANDATORY) {
			query = "SELECT "
					+ EXAM_EXAM_ID
					+ ", " + EXAM_CONTENT_TARGET_ID
					+ ", " + EXAM_NAME
					+ ", " + EXAM_INSTRUCTIONS
					+ ", " + EXAM_DURATION
					+ ", " + EXAM_EXAM_TYPE
					+ ", " + EXAM_USED_COUNT
					+ ", " + EXAM_BEGIN_DATE
					+ ", " + EXAM_END_DATE
					+ ", " + EXAM_SHOW_ANSWER_DIRECTLY
					+ ", " + EXAM_DUMMY_ANSWER
					+ ", " + EXAM_DATE_UPDATED
					+ " FROM " + TABLE_EXAM
					+ " WHERE " + EXAM_EXAM_TYPE + " = 1"
					+ " AND " + EXAM_USED_COUNT + " == 0"
					+ " AND " + EXAM_CONTENT_TARGET_ID
					+ " = ?"
					+ " AND DATETIME('now') BETWEEN " + EXAM_BEGIN_DATE + " AND " + EXAM_END_DATE
					+ " ORDER BY " + EXAM_BEGIN_DATE;
		}
		else if (type == MassMatics.EXAM_TYPE_OPTIONAL) {
			query = "SELECT "
					+ EXAM_EXAM_ID
					+ ", " + EXAM_CONTENT_TARGET_ID
					+ ", " + EXAM_NAME
					+ ", " + EXAM_INSTRUCTIONS + ", " + EXAM_DURATION + ", " + EXAM_EXAM_TYPE + ", " + EXAM_USED_COUNT
					+ ", " + EXAM_BEGIN_DATE
					+ ", " + EXAM_END_DATE
					+ ", " + EXAM_SHOW_ANSWER_DIRECTLY
					+ ", " + EXAM_DUMMY_ANSWER
					+ ", " + EXAM_DATE_UPDATED
					+ " FROM " + TABLE_EXAM
					+ " WHERE " + EXAM_EXAM_TYPE + " = 2"
					+ " AND " + EXAM_CONTENT_TARGET_ID
					+ " = ?"
					+ " AND DATETIME('now') BETWEEN "
					+ EXAM_BEGIN_DATE
					+ " AND " + EXAM_END_DATE
					+ " ORDER BY " + EXAM_BEGIN_DATE;
		}
		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(contentTargetId) });
		if (rs.moveToFirst()) {
			do {
				Exam exam = new Exam();
				exam.examId = rs.getInt(rs.getColumnIndex(EXAM_EXAM_ID));
				exam.contentTargetId = rs.getInt(rs.getColumnIndex(EXAM_CONTENT_TARGET_ID));
				exam.info = rs.getString(rs.getColumnIndex(EXAM_NAME));
				exam.comment = rs.getString(rs.getColumnIndex(EXAM_INSTRUCTIONS));
				exam.duration = rs.getInt(rs.getColumnIndex(EXAM_DURATION));
				exam.examType = rs.getInt(rs.getColumnIndex(EXAM_EXAM_TYPE));
				exam.usedCount = rs.getInt(rs.getColumnIndex(EXAM_USED_COUNT));
				exam.beginDate = rs.getString(rs.getColumnIndex(EXAM_BEGIN_DATE));
				exam.endDate = rs.getString(rs.getColumnIndex(EXAM_END_DATE));
				exam.showAnswerDirectly = rs.getInt(rs.getColumnIndex(EXAM_SHOW_ANSWER_DIRECTLY));
				exam.dummyAnswer = rs.getInt(rs.getColumnIndex(EXAM_DUMMY_ANSWER));
				exam.dateUpdated = rs.getString(rs.getColumnIndex(EXAM_DATE_UPDATED));
				exams.add(exam);
			} while (rs.moveToNext());
		}
		rs.close();
		return exams;
	}

	/**
	 * replace keyed on the three-column primary key records a sent triple once, however often it
	 * is called.
	 */
	public void insertMetaTheory(int theoryId, int contentTargetId, int metaId) {
		ContentValues cv = new ContentValues();
		cv.put(META_THEORY_THEORY_ID, theoryId);
		cv.put(META_THEORY_CONTENT_TARGET_ID, contentTargetId);
		cv.put(META_THEORY_META_ID, metaId);

		mDb.replace(TABLE_META_THEORY, null, cv);
	}

	/**
	 * True once insertMetaTheory has stored this exact triple.
	 */
	public boolean isMetaTheoryAlreadySent(int theoryId, int contentTargetId, int metaId) {
		boolean isAlreadySent = false;

		String query = "SELECT * FROM " + TABLE_META_THEORY + " WHERE " + META_THEORY_THEORY_ID + " = ?" + " AND " + META_THEORY_CONTENT_TARGET_ID
				+ " = ?" + " AND " + META_THEORY_META_ID + " = ? ";

		Cursor rs = mDb.rawQuery(query, new String[] { String.valueOf(theoryId), String.valueOf(contentTargetId), String.valueOf(metaId) });
		isAlreadySent = (rs.getCount() > 0);

		rs.close();

		return isAlreadySent;
	}
}
