package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.model.Theory;
import com.zenvavia.de.model.TheoryStructure;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database asset as createDataBase installs it, filled by the real sync of an unlocked
 * university, read back through the readers the screens use: every column and table those
 * queries name must be in the asset's schema.
 */
public class DatabaseTest extends AppTestBase {

	@Test
	public void installedSchemaServesTheWritersAndReaders() throws Exception {
		unlockTarget(2);
		MassMaticsDB db = new MassMaticsDB(RuntimeEnvironment.getApplication());
		// what every later start does: the installed file is kept (version 4, no upgrade)
		db.createDataBase();
		db.openDB();

		// content targets: top level, children, activation
		List<Integer> top = new ArrayList<Integer>();
		for (ContentTargets t : db.getAllContentTargets())
			top.add(t.contentTargetId);
		assertEquals(Arrays.asList(2, 5), top);
		List<Integer> children = new ArrayList<Integer>();
		for (ContentTargets t : db.getAllSubContentTargets(5))
			children.add(t.contentTargetId);
		assertEquals(Arrays.asList(3, 4), children);
		assertTrue(db.contentTargetHasChildren(5));
		assertFalse(db.contentTargetHasChildren(2));
		assertEquals(2, db.getActiveContentTarget().contentTargetId);
		assertEquals(Integer.valueOf(5), db.getContentTargetById(3).parentId);

		// structures and their links
		ArrayList<Structure> parents = db.getParentStructures(2);
		assertEquals(1, parents.size());
		assertEquals(10, parents.get(0).id);
		assertTrue(parents.get(0).is_purchased);
		ArrayList<Structure> childStructures = db.getChildStructures(10, 2);
		assertEquals(2, childStructures.size());
		assertEquals("Folgen", childStructures.get(0).name);
		assertEquals(12, childStructures.get(1).id);
		assertTrue(db.isDisplayStructure(11));
		assertFalse(db.isDisplayStructure(10));
		assertEquals(10, db.getStructureByid(12).parent_id);

		// exercises and tips
		ArrayList<Exercise> exercises = db.getExerciseByStructureId(11);
		assertEquals(2, exercises.size());
		assertEquals(101, exercises.get(0).id);
		assertEquals("Monotonie", db.getExerciseById(102).problemSingle);
		assertEquals(1, db.getTipsByExerciseId(101).size());

		// theories: two levels of structures, articles, search by name
		ArrayList<TheoryStructure> firstLevel = db.getTheoryStructuresForFirstLevelInContentTarget(2);
		assertEquals(1, firstLevel.size());
		assertEquals(20, firstLevel.get(0).id);
		ArrayList<TheoryStructure> secondLevel = db.getChildTheoryStructuresForTheoryStructureId(2, 20);
		assertEquals(2, secondLevel.size());
		assertEquals("Folgen", secondLevel.get(0).name);
		assertEquals(2, db.getTheoryArticlesForTheoryStructureId(21).size());
		ArrayList<Theory> found = db.getTheorySearchByName("reihe");
		assertEquals(1, found.size());
		assertEquals(203, found.get(0).id);
		assertEquals("Konvergenz", db.getTheoryByID(201).name);
		db.closeDB();
	}

	/** Copy and open name one file, the context's (the host has no /data/data of the app). */
	@Test
	public void opensTheFileItCopiedAtTheContextsDatabasePath() throws Exception {
		MassMaticsDB db = new MassMaticsDB(RuntimeEnvironment.getApplication());
		db.createDataBase();
		db.openDB();
		assertEquals(0, db.getAllContentTargets().size());
		db.closeDB();
	}

	/** An install at version 1 gets the columns and table of every later step. */
	@Test
	public void upgradeFromVersionOneRunsEveryStep() throws Exception {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("MassMaticsDB.sqlite");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE content_target (content_target_id INTEGER)");
		old.execSQL("CREATE TABLE exam (exam_id INTEGER)");
		old.setVersion(1);
		old.close();
		new MassMaticsDB(RuntimeEnvironment.getApplication()).createDataBase();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		assertEquals(4, db.getVersion());
		db.rawQuery("SELECT last_info_update, allows_custom_validations FROM content_target", null).close();
		db.rawQuery("SELECT show_answer_directly, dummy_answer FROM exam", null).close();
		db.rawQuery("SELECT * FROM meta_theory", null).close();
		db.close();
	}
}
