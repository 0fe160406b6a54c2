// Page side of an exam page (fragments/SingleQuestionFragment); the app reads the navigations
// below in its shouldOverrideUrlLoading. The page's state script
// (ExamQuestionState.printStateToJavascript) runs after this file and sets "state" again.
var state = [];

function send(url) {
	window.location.href = url;
}

function questionState(questionId) {
	for (var i = 0; i < state.length; i++) {
		if (state[i].questionId == questionId) {
			return state[i];
		}
	}
	return null;
}

function selectedIds(questionId) {
	var ids = [];
	jQuery("#question_" + questionId + " li.selected").each(function() {
		ids.push(this.id.substring(this.id.indexOf("_") + 1));
	});
	return ids;
}

function displayQuestion(q) {
	q.isDisplayed = true;
	jQuery("#question_" + q.questionId).show();
}

function updateShowButton() {
	for (var i = 0; i < state.length; i++) {
		if (!state[i].isDisplayed) {
			return;
		}
	}
	jQuery("#showMCButtonId").hide();
}

// Shows the next hidden question (answers shown directly).
function showNextQuestion() {
	for (var i = 0; i < state.length; i++) {
		if (!state[i].isDisplayed) {
			displayQuestion(state[i]);
			send("display_" + state[i].questionId);
			break;
		}
	}
	updateShowButton();
}

// Shows all questions at once; the app then marks all of them displayed.
function showAllQuestion() {
	for (var i = 0; i < state.length; i++) {
		displayQuestion(state[i]);
	}
	if (state.length > 0) {
		send("display_" + state[0].questionId);
	}
	updateShowButton();
}

function selectSolution(solutionId) {
	var li = jQuery("#solution_" + solutionId);
	var questionId = li.closest(".mc_question").attr("id").split("_")[1];
	var q = questionState(questionId);
	if (q && !q.allowMultipleAnswers) {
		li.siblings().removeClass("selected");
	}
	li.toggleClass("selected");
	var ids = selectedIds(questionId);
	if (ids.length > 0) {
		send("selectedSolution?_" + questionId + "_" + ids.join("|"));
	}
}

// Marks correct and wrongly chosen answers and shows the explanations.
function showAnswers(q) {
	for (var i = 0; i < q.solutions.length; i++) {
		var s = q.solutions[i];
		var li = jQuery("#solution_" + s.solutionId);
		var correct = s.logicalValue == "true" || s.logicalValue == "possible";
		li.toggleClass("correct", correct);
		li.toggleClass("wrong", !correct && li.hasClass("selected"));
	}
	jQuery("#question_" + q.questionId).addClass("checked");
}

function checkSolutions(questionId) {
	var ids = selectedIds(questionId);
	if (ids.length == 0) {
		send("alert_Hinweis_Keine Antwort");
		return;
	}
	var q = questionState(questionId);
	if (q) {
		q.isAnswered = true;
		if (q.showAnswersDirectly) {
			showAnswers(q);
		}
	}
	send("solve?_" + questionId + "_" + ids.join("|"));
}

function openExercise(id) {
	send("openExercise_" + id);
}

function playVideo(id, name) {
	send("playVideo_" + id + "_" + name);
}

// Toggles a "Rechenschritte" list made by SingleQuestionFragment.
function show(listId, headerId) {
	jQuery("#" + listId).toggleClass("hidden");
}

function loadComplete() {
	jQuery("#loading").hide();
}

jQuery(function() {
	// Restores what was shown, chosen and checked before the page was built again.
	for (var i = 0; i < state.length; i++) {
		var q = state[i];
		if (q.isDisplayed) {
			displayQuestion(q);
		}
		if (!q.showMC) {
			jQuery("#question_" + q.questionId + " a.check").hide();
		}
		for (var j = 0; j < q.solutions.length; j++) {
			if (q.solutions[j].isSelected) {
				jQuery("#solution_" + q.solutions[j].solutionId).addClass("selected");
			}
		}
		if (q.isAnswered && q.showAnswersDirectly) {
			showAnswers(q);
		}
	}
	updateShowButton();
	send("loadingDone");
});
