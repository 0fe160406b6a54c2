/*
 * Builds one exam page in a WebView and reacts to what the user does in it. It reads HTML
 * templates from assets and fills their placeholders with the multiple-choice questions, answer
 * options, evaluation text and related-content links of the page's ExamQuestionState, then loads
 * the result. The page's scripts report back by navigating to command URLs. The inner
 * WebViewClient intercepts these to record displayed questions and selected answers, evaluate a
 * submission, show alerts, open a stored exercise or move to the next page. The state object is
 * taken from ExamActivity by page number in onCreate and shared with it, so onCreateView, which
 * renders from it, must follow onCreate. Related content is revealed only when the exam type is
 * optional or the activity reports the exam as finished.
 */
package com.zenvavia.de.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.zenvavia.de.ExamActivity;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.MCQuestion;
import com.zenvavia.de.model.QuestionSolution;
import com.zenvavia.de.model.RelatedContentMapping;
import com.zenvavia.de.utils.ExamQuestionState;
import com.zenvavia.de.utils.ExamQuestionState.MCExerciseSolvedState;
import com.zenvavia.de.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description For each page of ViewPager Display an individual question.
 *              Each Fragment contains one page for views of ViewPager
 */

@SuppressLint({"ValidFragment", "JavascriptInterface", "SetJavaScriptEnabled"})
public class SingleQuestionFragment extends Fragment
{

    // Bundle key for the page index, used both in the creation arguments and in
    // onSaveInstanceState.
    public static final String ARG_PAGE = "SingleQuestionFragment";
    public static final String ARG_TOTAL_PAGES = "TotalPages";

    // Read from the arguments in onCreate; until then it is 0, which is why the constructor logs
    // always print 0.
    private int mPageNumber;
    // Set to true only when the page reports loadingDone; setMenuVisibility relies on it so it
    // does not run scripts before the page exists.
    private boolean isPageLoaded = false;
    // When this is greater than 1, the next-page button is revealed after a submission is
    // evaluated.
    private int mTotalPages;
    // Null until onCreateView runs; showSimilarContent checks for null because it can be called
    // from outside.
    WebView engine;
    // Opened and closed around each single query rather than held open.
    MassMaticsDB db;

    // These constants must be same as defined in template web pages
    static String ReplaceMCQuestion = "__MC_QUESTION__";
    static String ReplaceMCQuestionID = "__MC_QUESTION_ID__";
    static String ReplaceMCQuestions = "__MULTIPLE_CHOICE_QUESTIONS__";
    static String ReplaceMCSolutions = "__MC_SOLUTIONS__";
    static String ReplaceMCSolution = "__MC_SOLUTION__";
    static String ReplaceMCSolutionID = "__MC_SOLUTION_ID__";
    static String ReplaceMCSolutionExplanation = "__MC_SOLUTION_EXPLANATION__";
    static String ReplaceMCButtonCaption = "__SHOW_MC_BUTTON_CAPTION__";
    static String ReplaceMCExerciseEvaluationText = "__EVALUATION_RESULT__";
    static String ReplaceMCQuestionCheckSolutionCaption = "__CHECK_SOLUTION_CAPTION__";
    static String ReplaceMCExerciseNextButtonTitle = "__GO_TO_NEXT_EXERCISE__";
    static String ReplaceMCDummyAnswerClass = "__MC_DUMMY_ANSWER_CLASS__";
    static String ReplaceMCQuestionTitle = "__MC_QUESTION_HEADER__";
    static String ReplaceMCQuestionHint = "__QUESTION_HINT__";
    static String ReplaceMCSimilarContent = "__SIMILAR_CONTENT_LIST__";

    // Outer page shell; the generated exercise HTML is later substituted into its __PLACEHOLDER__.
    String template = "";

    ViewGroup rootView;
    // Whatever the constructor received is overwritten in onCreate by the activity's state for
    // this page.
    ExamQuestionState currentState;

    // Used by create and by the framework when it recreates the fragment, so all data must come
    // from the arguments bundle.
    public SingleQuestionFragment()
    {
        Log.i("SingleQuestionFragment", " . . . ON CONSTRUCTOR . WITHOUT ARGS. . : " + mPageNumber );
    }

    // onCreate still replaces the stored state with the activity's state for the page number.
    public SingleQuestionFragment(ExamQuestionState currentState)
    {
        this.currentState = currentState;
        Log.i("SingleQuestionFragment", " . . . ON CONSTRUCTOR . . . : " + mPageNumber );
        Log.i("SingleQuestionFragment", " " + this.currentState );
    }

    // Only the page number and total are stored in the arguments; the state used for rendering is
    // fetched again in onCreate from ExamActivity by page number.
    public static SingleQuestionFragment create(int pageNumber, int totalPages, ExamQuestionState currentState)
    {
        SingleQuestionFragment fragment = new SingleQuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putInt(ARG_TOTAL_PAGES, totalPages);
        fragment.setArguments(args);
        Log.i("SingleQuestionFragment", " . . . ON CREATE . . . : " + pageNumber );
        Log.i("SingleQuestionFragment", " " + currentState );
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate and its database and
        // state setup do not run again on rotation.
        setRetainInstance(true);
        isPageLoaded = false;
        db = new MassMaticsDB(getActivity());
        // getArguments must have been set through create; with a bare constructor this dereference
        // throws.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mTotalPages = getArguments().getInt(ARG_TOTAL_PAGES);
        // The host must be an ExamActivity, otherwise the cast throws ClassCastException.
        currentState = ((ExamActivity) getActivity()).getCurrentExamQuestionState(mPageNumber);

        Log.i("SingleQuestionFragment", " . . . ON CREATE .... Other . . . : " + mPageNumber + " . . . : . . . " + currentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stored under the same key as the argument, although onCreate reads the page number from
        // the arguments.
        outState.putInt(ARG_PAGE, mPageNumber);
        Log.i("SingleQuestionFragment", " . . . ON SAVE INSTANCE CALLED . . . : " + mPageNumber );
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the container adds the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_single_question, container, false);
        Log.i("SingleQuestionFragment", " . . . ON CREATE VIEW . . . : " + mPageNumber );
        // The WebView must be configured first, since initializeAndFillExamData ends by loading
        // the generated page into engine.
        initializeExamWebView();
        initializeAndFillExamData();
        return rootView;
    }

    /**
     * @method initializeExamWebView
     * @description Initialize web view and set related settings
     */
    private void initializeExamWebView()
    {
        engine = (WebView) rootView.findViewById(R.id.web_exam);
        engine.setWebViewClient(new myWebViewClient());
        // JavaScript is required: the templates run scripts that send command URLs back to
        // myWebViewClient and accept the jQuery calls made from this class.
        engine.getSettings().setJavaScriptEnabled(true);
        engine.getSettings().setBuiltInZoomControls(false);

        // setDisplayZoomControls exists from API 11 on; older devices hide the zoom buttons
        // through reflection in setZoomControlGone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            engine.getSettings().setDisplayZoomControls(false);
        }
        else
        {
            setZoomControlGone(engine);
        }

        // Wide viewport with overview mode scales the page to fit the screen width.
        engine.getSettings().setUseWideViewPort(true);
        engine.getSettings().setLoadWithOverviewMode(true);
        // With the cache disabled, each load renders from the freshly generated HTML.
        engine.getSettings().setAppCacheEnabled(false);
        engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        engine.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /**
     * @method initializeAndFillExamData
     * @description Initialize template and load MC question into web view
     *
     */
    private void initializeAndFillExamData()
    {
        // If the asset cannot be read this is an empty string, every replace is a no-op, and the
        // page shows nothing.
        template = readStringFromAssetFile("template.html");
        template = template.replace("__LOADING_TEXT__", getString(R.string.Loading_Exam_Text));
        // Removing both markers turns a section wrapped in <!--ics ... ics--> into live markup.
        template = template.replace("<!--ics", "");
        template = template.replace("ics-->", "");
        template = template.replace("__Helper_File__", "exam_helper.js");
        // The CSS substitution is delegated to MassMatics and applied to the shell, not to the
        // exercise HTML.
        template = MassMatics.getCSSReplacedTemplate(template);

        // Assumes at least one question; an empty list throws IndexOutOfBoundsException here.
        MCQuestion firstQuestion = currentState.mcQuestions.get(0);

        String exerciseHTML = readStringFromAssetFile("exam_template.html");
        exerciseHTML = exerciseHTML.replace("__EXERCISE_TITLE__", getString(R.string.ExamDisplayView_exam_exercise));

        // The exercise text comes from exerciseProblem when it has non-blank content, otherwise
        // from problem; createMCQuestion makes the opposite choice so the problem is not printed
        // twice.
        if (firstQuestion.exerciseProblem.trim().length() > 0)
            exerciseHTML = exerciseHTML.replace("__EXERCISE_QUESTION__", firstQuestion.exerciseProblem);
        else
            exerciseHTML = exerciseHTML.replace("__EXERCISE_QUESTION__", firstQuestion.problem);

        exerciseHTML = exerciseHTML.replace("__EXERCISE_PROBLEM__", "");

        // When answers are not shown directly, the template's showNextQuestion calls are renamed
        // to showAllQuestion; the display_ handler then marks every question as displayed to
        // match.
        if (currentState.getShowAnswersDirectly() == 0)
            exerciseHTML = exerciseHTML.replace("showNextQuestion", "showAllQuestion");

        String questionsHtml = "";
        int questionIndex = 1;

        // Each question's HTML is appended, and the title and hint placeholders are replaced
        // across the whole accumulated string. Earlier questions no longer contain placeholders,
        // so only the newest one is filled. With 3 questions the titles become Frage 1/3, Frage
        // 2/3, Frage 3/3; with a single question the title is just Frage:.
        for (MCQuestion question : currentState.mcQuestions)
        {
            questionsHtml = questionsHtml + createMCQuestion(question);

            if (currentState.mcQuestions.size() > 1)
                questionsHtml = questionsHtml.replace(ReplaceMCQuestionTitle, "Frage " + questionIndex + "/" + currentState.mcQuestions.size());
            else
                questionsHtml = questionsHtml.replace(ReplaceMCQuestionTitle, "Frage:");

            // Multiple correct answers get a hint asking for all correct statements under strict
            // behaviour, or one saying several may be chosen under lenient behaviour. A question
            // with a single correct answer gets an empty hint.
            if (question.isStrictBehavior() && question.hasMultipleCorrectAnswers())
                questionsHtml = questionsHtml.replace(ReplaceMCQuestionHint, "(Bitte alle korrekten Aussagen ausw&auml;hlen)");
            else if (question.isLenientBehavior() && question.hasMultipleCorrectAnswers())
                questionsHtml = questionsHtml.replace(ReplaceMCQuestionHint, "(Mehrfachauswahl m&ouml;glich)");
            else
                questionsHtml = questionsHtml.replace(ReplaceMCQuestionHint, "");

            Log.i("SingleQuestionFragment", "questionIndex: " + questionIndex);
            questionIndex++;
        }
        // The button caption is filled before the questions are inserted, so it only affects the
        // exercise template's own placeholder.
        exerciseHTML = exerciseHTML.replace(ReplaceMCButtonCaption, getString(R.string.ExamDisplayView_exam_solve)).replace(ReplaceMCQuestions, questionsHtml);

        Log.i("SingleQuestionFragment", "Current state: " + currentState.solvedState);
        // For any solved state other than these three, the evaluation placeholder is left in the
        // HTML.
        if (currentState.solvedState == MCExerciseSolvedState.MCExerciseSolvedStateCorrect)
        {
            exerciseHTML = exerciseHTML.replace(ReplaceMCExerciseEvaluationText, getString(R.string.ExamDisplayView_exam_solved_correct_text));
        }
        else if (currentState.solvedState == MCExerciseSolvedState.MCExerciseSolvedStateWrong)
        {
            exerciseHTML = exerciseHTML.replace(ReplaceMCExerciseEvaluationText, getString(R.string.ExamDisplayView_exam_solved_wrong_text));
        }
        else if (currentState.solvedState == MCExerciseSolvedState.MCExerciseSolvedStateIncomplete)
        {
            Log.i("SingleQuestionFragment", "Inside state ... ");
            exerciseHTML = exerciseHTML.replace(ReplaceMCExerciseEvaluationText, "");
        }

        exerciseHTML = exerciseHTML.replace(ReplaceMCExerciseNextButtonTitle, getString(R.string.ExamDisplayView_exam_go_to_next_exercise));

        String similarContent = getSimilarContent();
        Log.i("Single Question similar content: ", similarContent);

        boolean isAvailable = exerciseHTML.contains(ReplaceMCSimilarContent);
        Log.i("isAvailable", "ReplaceMCSimilarContent: " + isAvailable);

        // Replaced with an empty string when no related links exist, so the heading disappears
        // with it.
        exerciseHTML = exerciseHTML.replace(ReplaceMCSimilarContent, similarContent);

        // The current answers and evaluation are serialized by printStateToJavascript into the
        // shell, separately from the exercise HTML.
        template = template.replace("__EVALUATIONS__", currentState.printStateToJavascript());
        // Link and image rewriting is applied only to the exercise HTML, before it is inserted
        // into the shell.
        String replacedOutString = replaceRegularExpressionsAndOtherParts(exerciseHTML);

        // Expands the \video{a}{b}{c} macro into a video block: for example
        // \video{12}{clip}{Intro} becomes a link calling playVideo(12, 'clip') followed by
        // <p>Intro</p>. When the third group is missing, $4 is empty. Paragraphs whose text is
        // exactly null are then dropped.
        String out = template.replace("__PLACEHOLDER__", replacedOutString).replaceAll("\\\\video\\{(.*?)\\}\\{(.*?)\\}(\\{(.*?)\\}|[^\\{])", "</p><div id=\"video_0\"><a class=\"video\" href=\"javascript:playVideo($1, '$2');\" ></a><p>$4</p></div><p>")
                .replaceAll("<p>null</p>", "");

        // Base URL depends on the platform version
        if (MassMatics.isICSAbove)
            engine.loadDataWithBaseURL("http://bar", out, "text/html", "utf-8", "");
        else
            engine.loadDataWithBaseURL("about:blank", out, "text/html", "utf-8", "");
    }

    // Builds the related-content list from the first question only. A mapping with a non-zero
    // exerciseId becomes an openExercise link, otherwise one with a non-zero theoryId becomes an
    // openTheory link, and a mapping with both zero is skipped. For example, mappings (exercise 5)
    // and (theory 9) yield two items: Musterlösung and Merkzettel 9. It returns an empty string
    // when no links are produced.
    private String getSimilarContent()
    {
        String ret = "";

        if (currentState.mcQuestions.size() > 0)
        {
            MCQuestion mcQuestion = currentState.mcQuestions.get(0);

            String solutionAnchorClass = "";
            // In a mandatory exam that is not finished, the links get the disabled class;
            // showSimilarContent removes it later.
            if (currentState.getExamType() == MassMatics.EXAM_TYPE_MANDATORY)
            {
                if (!((ExamActivity) getActivity()).isExamFinished)
                    solutionAnchorClass = "disabled";
            }

            for (int i = 0; i < mcQuestion.relatedContentList.size(); i++)
            {
                RelatedContentMapping item = mcQuestion.relatedContentList.get(i);
                if (item.exerciseId != 0)
                {
                    ret = ret + "<li><a name=\"similarContentRef\" class=\"" + solutionAnchorClass + "\" href=\"javascript:openExercise(" + item.exerciseId + ");\">Musterl&ouml;sung</a></li>";
                }
                else if (item.theoryId != 0)
                {
                    ret = ret + "<li><a name=\"similarContentRef\" class=\"" + solutionAnchorClass + "\" href=\"javascript:openTheory(" + item.theoryId + ");\">Merkzettel " + item.theoryId + "</a></li>";
                }
            }

        }
        if (ret.length() > 0)
            return "<h3>Zugeh&ouml;rige Inhalte:</h3><ul>" + ret + "</ul>";
        else
            return "";
    }

    /**
     * @method replaceRegularExpressionsAndOtherParts
     * @description replace regular expression to enable link within exercises
     * @param inString
     */
    private String replaceRegularExpressionsAndOtherParts(String inString)
    {
        // Rewrites anchors of the form href="#" onclick="javascript:fn(args)" into href="fn|args".
        // For example, <a class="x" href="#" onclick="javascript:openTheory(9)"> becomes <a
        // class="x" href="openTheory|9">.
        String outString = inString;
        String findRegEx = "<a class=\"(.*?)\" href=\"#\" onclick=\"javascript:(.*?)\\((.*?)\\)\">";
        String replaceString = "<a class=\"$1\" href=\"$2|$3\">";
        outString = outString.replaceAll(findRegEx, replaceString);
        // Replace the image src path
        Pattern pattern = Pattern.compile("<image[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*/>");
        Matcher m = pattern.matcher(outString);

        while (m.find())
        {
            String imgTAG = m.group(0);
            Log.i("SingleQuestionFragment", "imgTAG : " + imgTAG);

            String imagePortion = imgTAG.substring(imgTAG.indexOf("src=\"") + 5);
            String crossOriginName = imagePortion.substring(imagePortion.lastIndexOf("/"));
            imagePortion = imagePortion.substring(0, imagePortion.indexOf("\""));
            String imageName = imagePortion.substring(imagePortion.lastIndexOf("/"));
            imageName = "file:///mnt/sdcard/Android/data/" + MassMatics.PACKAGE_NAME + "/.MassMatics" + imageName;
            String replacedImgTAG = imgTAG.substring(0, imgTAG.indexOf("src=\"") + 5) + imageName + "\"" + crossOriginName;
            Log.i("SingleQuestionFragment", replacedImgTAG);
            outString = outString.replace(imgTAG, replacedImgTAG);

            Log.i("SingleQuestionFragment", "Image replaced");
        }

        // Change the image path for "<a class="img_gallery" "
        // replace img_gallery with temp_img_gallery
        // After replacing all the image_gallery replace again with img_gallery
        while (outString.contains("<a class=\"img_gallery\" href=\""))
        {
            String aOpenTag = outString.substring(outString.indexOf("<a class=\"img_gallery\""));
            aOpenTag = aOpenTag.substring(0, aOpenTag.indexOf(">") + 1);
            String aHrefPortion = aOpenTag.substring(aOpenTag.indexOf("href=\""));
            String imageName = aHrefPortion.substring(aHrefPortion.indexOf("\""), aHrefPortion.lastIndexOf("\""));
            imageName = imageName.substring(imageName.lastIndexOf("/"));
            imageName = "file:///mnt/sdcard/Android/data/" + MassMatics.PACKAGE_NAME + "/.MassMatics" + imageName;
            String replaceATAG = (aOpenTag.substring(0, aOpenTag.indexOf("href=\"")) + "href=\"" + imageName + "\" >").replace("img_gallery", "temp_img_gallery");
            outString = outString.replace(aOpenTag, replaceATAG);
        }

        // Restores the original class name once no unprocessed gallery anchor is left.
        outString = outString.replaceAll("temp_img_gallery", "img_gallery");

        // Add showing hiding capability for <ol class="exercise_list">
        // call Java script function "show('divId', 'aId')", and use class hidden with display:none

        pattern = Pattern.compile("<div class=\"list_header\"><h4>Rechenschritte</h4></div>\n<ol class=\"exercise_list\">(.|\n)*?</ol>");
        m = pattern.matcher(outString);
        int listId = 0;
        while (m.find())
        {
            String replaceString1 = m.group(0);
            String findString = "<div class=\"list_header\"><h4>Rechenschritte";
            String replaceString2 = "<div class=\"list_header\"><h4 id=\"exercise_list_header_" + listId + "\" onclick=\"show('exercise_list_" + listId + "', 'exercise_list_header_" + listId + "');\">Rechenschritte anzeigen";
            replaceString1 = replaceString1.replace(findString, replaceString2);
            findString = "<ol class=\"exercise_list\">";
            replaceString2 = "<ol id=\"exercise_list_" + listId + "\" class=\"exercise_list hidden\">";
            replaceString1 = replaceString1.replace(findString, replaceString2);
            outString = outString.replace(m.group(0), replaceString1);
            listId++;
        }

        return outString;
    }

    // Command channel from the page: the URL is decoded, everything up to and including the first
    // // is removed, and the rest is checked with contains in a fixed order, so the first match
    // wins. Returning true stops the WebView from navigating.
    private class myWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.i("SingleQuestionFragment", "URL : " + url);
            url = URLDecoder.decode(url);
            Log.i("SingleQuestionFragment", "URL : " + url);
            url = url.substring(url.indexOf("//") + 2, url.length());
            Log.i("SingleQuestionFragment", "URL : " + url);

            // Toggles every element with class solution in the page.
            if (url.contains("showSolution"))
            {
                Log.i("SingleQuestionFragment", "Loading Done");
                view.loadUrl("javascript:jQuery(\".solution\").toggle();");
                return true;
            }
            // The page reports it has finished rendering: the page's loadComplete runs, related
            // content is revealed if allowed, and later visibility changes may run scripts.
            if (url.contains("loadingDone"))
            {
                view.loadUrl("javascript:loadComplete();void(0)");
                showSimilarContent();
                Log.i("SingleQuestionFragment", "Loading Done /// / / // / / / ");
                isPageLoaded = true;
                return true;
            }

            // openExercise_<id> works only after the exam is finished; before that a dialog
            // explains that the content is disabled. The id is the text after the first underscore
            // and must be numeric, or parseInt throws.
            if (url.contains("openExercise_"))
            {
                boolean finished = ((ExamActivity) (getActivity())).isExamFinished;
                if (finished)
                {
                    int id = Integer.parseInt(url.substring(url.indexOf("_") + 1, url.length()));
                    Log.i("SingleQuestionFragment", "Exercise Id: " + id);

                    ExerciseFragment fragment = new ExerciseFragment(true);

                    // The database is opened and closed around the single existence check.
                    db.openDB();
                    boolean exercisePresent = db.exerciseExists(id);
                    db.closeDB();

                    // A found exercise is added on top of content_frame with a back-stack entry,
                    // so Back returns to the exam; its tag carries the exercise id after a |
                    // separator.
                    if (exercisePresent)
                    {
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragment.setRetainInstance(true);
                        fragmentTransaction.add(R.id.content_frame, fragment, "ExerciseFragment|" + id);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        Log.i("SingleQuestionFragment", "Open Exercise View");
                    }
                    else
                    {
                        String message = getActivity().getResources().getString(R.string.content_not_available);
                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                else
                {
                    String title = getActivity().getResources().getString(R.string.dialog_similar_content_disable_title);
                    String message = getActivity().getResources().getString(R.string.dialog_similar_content_disable_message);
                    showAlertDialog(title, message);
                }
                return true;
            }

            // display_<id>: when answers are not shown directly, all questions are shown at once,
            // so every question is marked displayed regardless of id; otherwise only the given id
            // is.
            if (url.contains("display_"))
            {

                int id = Integer.parseInt(url.substring(url.indexOf("_") + 1, url.length()));
                Log.i("SingleQuestionFragment", "Question Id: " + id);

                if (currentState.getShowAnswersDirectly() == 0)
                {
                    for (MCQuestion mcQuestion : currentState.mcQuestions)
                        currentState.setMCQuestionDisplayed(mcQuestion.questionId);
                }
                else
                    currentState.setMCQuestionDisplayed(id);

                return true;
            }

            // alert_<title>_<message> must split into exactly three underscore tokens, so a title
            // or message containing an underscore shows nothing. The dialog always uses a fixed
            // text asking to choose an option; the decoded message is only logged.
            if (url.contains("alert_"))
            {
                StringTokenizer st = new StringTokenizer(url, "_");

                if (st.countTokens() == 3)
                {
                    st.nextToken();
                    String title = st.nextToken();
                    String message = st.nextToken();
                    Log.i("SingleQuestionFragment", "message: " + message);
                    Log.i("SingleQuestionFragment", "message: " + URLDecoder.decode(message));
                    showAlertDialog(title, "Bitte w\u00e4hle eine der Optionen aus!");

                }
                return true;
            }

            // solve?_<questionId>_<ids joined by |>: for example, solve?_12_3|5 yields the tokens
            // solve?, 12 and 3|5, so the selection is [3, 5]. Any non-numeric id makes parseInt
            // throw.
            if (url.contains("solve?_"))
            {
                StringTokenizer st = new StringTokenizer(url, "_");

                if (st.countTokens() == 3)
                {
                    st.nextToken(); // Ignore the command prefix
                    int questionId = Integer.parseInt(st.nextToken());
                    String solutionIDs = st.nextToken();
                    StringTokenizer st1 = new StringTokenizer(solutionIDs, "|");

                    ArrayList<Integer> selectedSolutionIds = new ArrayList<Integer>();

                    while (st1.hasMoreTokens())
                    {
                        int current = Integer.parseInt(st1.nextToken());
                        selectedSolutionIds.add(current);
                    }

                    currentState.setMCSolutionIDsSelected(selectedSolutionIds);

                    // solvedState is read only after the selection has been recorded; an
                    // incomplete answer returns without touching the page.
                    MCExerciseSolvedState solvedState = currentState.solvedState;

                    if (solvedState == MCExerciseSolvedState.MCExerciseSolvedStateIncomplete)
                    {
                        return true;
                    }
                    String stringToWrite = "";

                    if (solvedState == MCExerciseSolvedState.MCExerciseSolvedStateCorrect)
                        stringToWrite = getString(R.string.ExamDisplayView_exam_solved_correct_text_html);

                    if (solvedState == MCExerciseSolvedState.MCExerciseSolvedStateWrong)
                        stringToWrite = getString(R.string.ExamDisplayView_exam_solved_wrong_text_html);

                    Log.i("SingleQuestionFragment", "stringToWrite : " + stringToWrite);

                    if (mTotalPages > 1)
                        view.loadUrl("javascript:jQuery('#goNextButtonId').show();");

                    // The result text is inserted inside a double-quoted JavaScript string, so the
                    // string resource must not contain an unescaped double quote.
                    view.loadUrl("javascript:jQuery('#evaluationResultBox').text(\"" + stringToWrite + "\");");

                    // Related content unlocks on submission only for optional exams or once the
                    // whole exam is finished, the same rule showSimilarContent applies.
                    if ((currentState.getExamType() == MassMatics.EXAM_TYPE_OPTIONAL) || (((ExamActivity) (getActivity())).isExamFinished))
                    {
                        showSimilarContent();
                    }
                }
                return true;
            }

            // Page changes are delegated to the activity that owns the pager.
            if (url.contains("goNext"))
            {
                ExamActivity examActivity = (ExamActivity) getActivity();

                examActivity.goToNextPage();

                return true;
            }

            // Consumed without further action so the WebView does not navigate to the video URL.
            if (url.contains("playVideo"))
            {
                url.split("_");
                return true;
            }

            // Records a selection for one question without evaluating it, unlike solve?_, which
            // also updates the result box.
            if (url.contains("selectedSolution?_"))
            {
                StringTokenizer st = new StringTokenizer(url, "_");

                if (st.countTokens() == 3)
                {
                    st.nextToken(); // Ignore selectedSolution
                    int questionId = Integer.parseInt(st.nextToken());
                    String solutionIDs = st.nextToken();
                    StringTokenizer st1 = new StringTokenizer(solutionIDs, "|");
                    ArrayList<Integer> selectedSolutionIds = new ArrayList<Integer>();

                    while (st1.hasMoreTokens())
                    {
                        int current = Integer.parseInt(st1.nextToken());
                        selectedSolutionIds.add(current);
                    }

                    currentState.setMCSolutionIDsOnlySelected(selectedSolutionIds, questionId);
                }
                return true;

            }

            // Any URL that is not a command is loaded by the WebView itself.
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            Log.i("", "FINISH LOADING");
            super.onLoadResource(view, url);
        }

    }

    // For devices below API 11: replaces WebView's private mZoomButtonsController field with a new
    // controller whose zoom controls are hidden. If the field is missing or not accessible, the
    // exception is printed and the default controls stay.
    private void setZoomControlGone(View view)
    {
        Field field;
        try
        {
            field = WebView.class.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try
            {
                field.set(view, mZoomButtonsController);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
    }

    // Alert with a single OK button that only cancels the dialog; it requires the fragment to be
    // attached, because it uses getActivity.
    private void showAlertDialog(String title, String message)
    {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                }).show();
    }

    // Reads the asset byte by byte and decodes it with the platform default charset. On
    // IOException it logs the error and returns an empty string, which callers treat as a template
    // without placeholders.
    private String readStringFromAssetFile(String filename)
    {
        String readString = "";

        try
        {
            InputStream is = getResources().getAssets().open(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c = is.read();
            while (c != -1)
            {
                out.write(c);
                c = is.read();
            }

            readString = out.toString();
            is.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("SingleQuestionFragment", "Error in readFile : " + e.getMessage());
        }
        return readString;
    }

    // Removes anchor tags and keeps their text plus a space; for example, <a href="x">Satz</a>
    // gilt becomes "Satz  gilt". Because . does not match a newline, an anchor that spans lines is
    // left intact.
    private String replaceLinks(String input)
    {
        return input.replaceAll("<a .*?>(.*?)</a>", "$1 ");
    }

    // Reads a fresh copy of the question template on each call and fills in one question. The
    // question text is inserted, without links, only when exerciseProblem has content, because
    // otherwise problem is already shown as the exercise question.
    private String createMCQuestion(MCQuestion question)
    {
        String html = "";
        html = readStringFromAssetFile("mc_question_template.html");
        html = html.replace(ReplaceMCQuestionID, String.valueOf(question.questionId));

        if (question.exerciseProblem.trim().length() > 0)
            html = html.replace(ReplaceMCQuestion, replaceLinks(question.problem));
        else
            html = html.replace(ReplaceMCQuestion, "");

        Log.i("SingleQuestionFragment", "question.showMc : " + question.showMc);
        // Answer options are rendered only when showMc is 1; otherwise the options block is
        // emptied.
        if (question.showMc == 1)
        {
            String solutionresult = createMCSolutions(question.solutions);
            html = html.replace(ReplaceMCSolutions, solutionresult);
        }
        else
        {
            html = html.replace(ReplaceMCSolutions, "");
        }

        html = html.replace(ReplaceMCQuestionCheckSolutionCaption, getString(R.string.ExamDisplayView_exam_check_solutions));

        return html;
    }

    // Builds one entry per solution from the solution template. An explanation is revealed by
    // removing the SHOW_EXPLANATION comment markers; without one, the block stays inside an HTML
    // comment. A solutionId of 0 marks a dummy answer and gets class dummyAnswer.
    private String createMCSolutions(ArrayList<QuestionSolution> solutions)
    {
        String html = "";
        for (int i = 0; i < solutions.size(); i++)
        {
            QuestionSolution solution = solutions.get(i);
            String out = readStringFromAssetFile("mc_solution_template.html");
            out = out.replace(ReplaceMCSolutionID, String.valueOf(solution.solutionId));
            out = out.replace(ReplaceMCSolution, replaceLinks(solution.solution));

            if (solution.hasExplanation())
            {
                String explanation = replaceLinks(solution.explanation).trim();
                out = out.replace(ReplaceMCSolutionExplanation, explanation);
                out = out.replace("<!--SHOW_EXPLANATION", "");
                out = out.replace("SHOW_EXPLANATION-->", "");
            }

            if (solution.solutionId == 0)
                html += out.replace(ReplaceMCDummyAnswerClass, "class=\"dummyAnswer\"");
            else
                html += out.replace(ReplaceMCDummyAnswerClass, "");
        }
        return html;
    }

    // Builds a single entry with id 0 and the dummy text resource; the explanation and dummy-class
    // placeholders are left as they are.
    private String createDummySolution()
    {
        String dummySolution = "";
        String out = readStringFromAssetFile("mc_solution_template.html");
        out = out.replace(ReplaceMCSolutionID, "0");
        out = out.replace(ReplaceMCSolution, getResources().getString(R.string.dummy_solution_text));
        dummySolution += out;
        return dummySolution;
    }

    // Requires the view to exist. When the fragment is detached, the context is null and finished
    // stays false, so only optional exams reveal content then. The three script calls show the
    // block, drop its hidden class and remove the disabled class added in getSimilarContent.
    public void showSimilarContent()
    {
        Log.i("SingleQuestionFragment", "Show Similar Content called");
        Context context = getActivity();
        if (engine != null)
        {
            boolean finished = false;

            if (context != null)
                finished = ((ExamActivity) (context)).isExamFinished;

            if ((currentState.getExamType() == MassMatics.EXAM_TYPE_OPTIONAL) || finished)
            {
                engine.loadUrl("javascript:jQuery('#similarContent').show();");
                engine.loadUrl("javascript:jQuery('#similarContent').removeClass('hidden');");
                engine.loadUrl("javascript:jQuery('a[name=similarContentRef]').removeClass('disabled');");
            }
        }
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        Log.i("SingleQuestionFragment", " - - - - - - - - - - - - - - Visible - - - - - - " + mPageNumber + " - - - - ");
        // isExamFinished is read again on every call, so once the page has loaded a later
        // visibility change can unlock links that were disabled when it was built.
        if (isPageLoaded)
            showSimilarContent();

        super.setMenuVisibility(visible);
    }

    @Override
    public void onResume()
    {
        Log.i("SingleQuestionFragment", " . . . ON RESUME VIEW . . . : " + mPageNumber);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        Log.i("SingleQuestionFragment", " . . . ON PAUSE VIEW . . . : " + mPageNumber);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.i("SingleQuestionFragment", " . . . ON STOP VIEW . . . : " + mPageNumber);
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity)
    {
        Log.i("SingleQuestionFragment", " . . . ON ATTACH VIEW . . . : " + mPageNumber);
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        Log.i("SingleQuestionFragment", " . . . ON DETACH VIEW . . . : " + mPageNumber);
        super.onDetach();
    }

    @Override
    public void onDestroyView()
    {
        Log.i("SingleQuestionFragment", " . . . ON DESTROY VIEW . . . : " + mPageNumber);
        // engine is set in onCreateView, which precedes this call; true also deletes the WebView's
        // disk cache files.
        engine.clearCache(true);
        super.onDestroyView();
    }
}
