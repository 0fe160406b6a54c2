-- Schema of the bundled database asset src/main/assets/MassMaticsDB.sqlite (schema only, no rows).
-- Remake the asset from the project root with:
--   rm -f src/main/assets/MassMaticsDB.sqlite && sqlite3 src/main/assets/MassMaticsDB.sqlite < src/main/schema/MassMaticsDB.sql
--
-- It is the schema database/MassMaticsDB.java expects after its onUpgrade steps (last_info_update,
-- allows_custom_validations, show_answer_directly, dummy_answer and meta_theory are already here),
-- stamped user_version 4 = DB_VERSION, so a fresh install never runs onUpgrade.
-- Optional references hold the text 'null' (see the class comment): those columns are INTEGER
-- affinity without NOT NULL, which stores the text 'null' as text and ids as integers.
-- Primary keys on the tables written with INSERT OR REPLACE make REPLACE replace.

PRAGMA user_version = 4;

CREATE TABLE content_target (
	content_target_id INTEGER PRIMARY KEY,
	name TEXT,
	allows_validations INTEGER DEFAULT 0,
	icon_url TEXT,
	content_target_active INTEGER DEFAULT 0,
	parent_id INTEGER,
	order_by_name TEXT,
	is_activated INTEGER DEFAULT 0,
	last_info_update VARCHAR DEFAULT '',
	allows_custom_validations INTEGER DEFAULT 0
);

CREATE TABLE structure (
	structure_id INTEGER PRIMARY KEY,
	parent_id INTEGER,
	product_id TEXT,
	name TEXT,
	subtitle TEXT,
	multi_problem_blob TEXT,
	description TEXT,
	language TEXT,
	exercise_count INTEGER DEFAULT 0,
	package_size INTEGER DEFAULT 0,
	is_available INTEGER DEFAULT 0,
	is_buyable INTEGER DEFAULT 0,
	is_paid_content INTEGER DEFAULT 0,
	is_start_package INTEGER DEFAULT 0,
	is_promotion INTEGER DEFAULT 0,
	is_purchased INTEGER DEFAULT 0,
	date_updated TEXT,
	is_loaded INTEGER DEFAULT 0,
	loaded_html TEXT DEFAULT '',
	processed_count INTEGER DEFAULT 0,
	solved_count INTEGER DEFAULT 0,
	is_sampled INTEGER DEFAULT 0,
	price TEXT DEFAULT ''
);

CREATE TABLE structure_belongs_to_content_target (
	structure_id INTEGER,
	content_target_id INTEGER,
	parent_structure_id INTEGER,
	display_order INTEGER DEFAULT 0
);

CREATE TABLE exercises (
	exercise_id INTEGER PRIMARY KEY,
	structure_id INTEGER,
	problem TEXT,
	solution TEXT,
	difficulty INTEGER DEFAULT 0,
	duration INTEGER DEFAULT 0,
	parent_id INTEGER,
	is_solved INTEGER DEFAULT 0,
	is_processed INTEGER DEFAULT 0,
	has_many_solutions INTEGER DEFAULT 0,
	text_problem_single TEXT,
	text_problem_multiple TEXT,
	date_updated TEXT,
	is_loaded INTEGER DEFAULT 0,
	loaded_html TEXT DEFAULT ''
);

CREATE TABLE exercise_belongs_to_structure (
	exercise_id INTEGER,
	structure_id INTEGER,
	display_order INTEGER DEFAULT 0
);

CREATE TABLE tips (
	tip_id INTEGER PRIMARY KEY,
	exercise_id INTEGER,
	text TEXT,
	solution TEXT,
	sort_order INTEGER DEFAULT 0,
	tip_group INTEGER,
	tip_group_name TEXT
);

CREATE TABLE tags (
	tag_id INTEGER PRIMARY KEY,
	topic_id INTEGER,
	name TEXT
);

CREATE TABLE exercisehastag (
	exercise_id INTEGER,
	tag_id INTEGER,
	PRIMARY KEY (exercise_id, tag_id)
);

CREATE TABLE settings (
	settings_key TEXT PRIMARY KEY,
	settings_value TEXT
);

CREATE TABLE theory (
	theory_id INTEGER PRIMARY KEY,
	topic_id INTEGER,
	name TEXT,
	content TEXT,
	is_available INTEGER DEFAULT 0,
	is_paid_content INTEGER DEFAULT 0,
	date_updated TEXT,
	is_loaded INTEGER DEFAULT 0,
	loaded_html TEXT DEFAULT ''
);

CREATE TABLE theory_structure (
	theory_structure_id INTEGER PRIMARY KEY,
	name TEXT,
	parent_id INTEGER DEFAULT 'null',
	display_order INTEGER DEFAULT 0
);

-- No name column in either link table: getTheorySearchByName's unqualified "name" must resolve
-- to theory.name.
CREATE TABLE theory_belongs_to_theory_structure (
	theory_structure_id INTEGER,
	theory_id INTEGER,
	display_order INTEGER DEFAULT 0,
	PRIMARY KEY (theory_structure_id, theory_id)
);

CREATE TABLE theory_structure_belongs_to_content_target (
	theory_structure_id INTEGER,
	parent_theory_structure_id INTEGER,
	content_target_id INTEGER,
	display_order INTEGER DEFAULT 0,
	PRIMARY KEY (theory_structure_id, content_target_id)
);

CREATE TABLE meta_group (
	group_id INTEGER,
	content_target_id INTEGER,
	group_text TEXT,
	group_position INTEGER DEFAULT 0
);

CREATE TABLE meta_source (
	meta_id INTEGER,
	content_target_id INTEGER,
	text TEXT,
	position INTEGER DEFAULT 0,
	group_id INTEGER
);

CREATE TABLE meta_group_feedback_for_exercise (
	exercise_id INTEGER,
	meta_id INTEGER,
	group_id INTEGER,
	is_validation_sent INTEGER DEFAULT 0,
	PRIMARY KEY (exercise_id, group_id)
);

-- Same statement as onUpgrade's version-4 step.
CREATE TABLE meta_theory (theory_id INTEGER, content_target_id INTEGER, meta_id INTEGER, PRIMARY KEY(theory_id, content_target_id, meta_id));

CREATE TABLE watchlist (
	watchlist_table_id INTEGER PRIMARY KEY,
	name TEXT
);

CREATE TABLE watchlist_item (
	watchlist_item_id INTEGER PRIMARY KEY,
	watchlist_table_id INTEGER,
	theory_id INTEGER,
	exercise_id INTEGER
);

-- begin_date and end_date are TEXT: the exam queries compare them as text with DATETIME('now').
CREATE TABLE exam (
	exam_id INTEGER PRIMARY KEY,
	exam_type INTEGER,
	content_target_id INTEGER,
	name TEXT,
	instructions TEXT,
	duration INTEGER DEFAULT 0,
	used_count INTEGER DEFAULT 0,
	begin_date TEXT,
	end_date TEXT,
	show_answer_directly INTEGER DEFAULT 1,
	dummy_answer INTEGER DEFAULT 0,
	date_updated TEXT
);

CREATE TABLE question (
	question_id INTEGER PRIMARY KEY,
	exercise_problem TEXT,
	problem TEXT,
	behavior TEXT,
	difficulty INTEGER DEFAULT 0,
	duration INTEGER DEFAULT 0,
	date_updated TEXT
);

CREATE TABLE question_belongs_to_exam (
	question_id INTEGER,
	exam_id INTEGER,
	chosen_solution_id INTEGER,
	solve_state INTEGER,
	hides_solutions INTEGER DEFAULT 0,
	display_order INTEGER DEFAULT 0,
	show_mc INTEGER DEFAULT 0,
	date_solved TEXT,
	PRIMARY KEY (exam_id, question_id)
);

-- logical_value holds the text "true", "false" or "possible".
CREATE TABLE solution_for_question (
	solution_id INTEGER PRIMARY KEY,
	question_id INTEGER,
	solution TEXT,
	explanation TEXT,
	logical_value TEXT,
	date_updated TEXT
);

CREATE TABLE belongs_to_mapping (
	mapping_id TEXT PRIMARY KEY,
	exercise_id INTEGER,
	question_id INTEGER,
	structure_id INTEGER,
	theory_id INTEGER,
	display_order INTEGER DEFAULT 0
);
