// Page side of the app's WebView pages: the app answers these navigations in
// shouldOverrideUrlLoading ("<method>|<argument>").
function openExercise(id) {
	window.location.href = "openExercise|" + id;
}

function openTheory(id) {
	window.location.href = "openTheory|" + id;
}

// Called by the app after "loadingDone": takes the loading text away and hands the page's HTML to the
// "loadingdone" bridge (utils/JavascriptInterface.sendToAndroid) when one is there.
function loadComplete() {
	jQuery("#loading").hide();
	if (window.loadingdone && window.loadingdone.sendToAndroid) {
		window.loadingdone.sendToAndroid(jQuery("#content").html());
	}
}

jQuery(function() {
	window.location.href = "loadingDone";
});
