/*
 * Shows the end-user licence in a WebView with three buttons: cancel, agree and disagree. The host
 * activity must implement OnEulaOptionSelectedListener, and onAttach enforces this. Agree and
 * disagree report to that listener and then pop this fragment; cancel pops it without reporting
 * anything. The content target id and the "FROM" value from the arguments are passed back
 * unchanged, so the caller can tell which request was answered.
 */
package com.zenvavia.de.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvavia.de.R;

public class EulaFragment extends Fragment {

    public static final String TAG = "com.zenvavia.de.fragments.EulaFragment";
    OnEulaOptionSelectedListener mCallback;
    View mainView;
    /**
     * Stays 0, and from stays "", when no arguments are given. If the bundle has no "FROM" entry,
     * Bundle.getString sets from to null.
     */
    private int mContentTargetId = 0;
    private String from = "";
    WebView mEulaWebView;
    TextView mEulaCancel;
    TextView mEulaAgree;
    TextView mEulaDisagree;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mainView = inflater.inflate(R.layout.fragment_eula, null);
        Bundle args = getArguments();
        if (args != null) {
            // The key must match exactly what the caller puts in the bundle.
            mContentTargetId = args.getInt("CONTNET_TARGET_ID");
            from = args.getString("FROM");
        }
        // A failure in any setup step is printed. The view is still returned, but it may lack
        // content or click handlers.
        try {
            initializeViews();
            setView();
            eventHandlers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initializeViews() {
        mEulaWebView = (WebView) mainView.findViewById(R.id.eula_webview);
        mEulaCancel = (TextView) mainView.findViewById(R.id.eula_cancel);
        mEulaAgree = (TextView) mainView.findViewById(R.id.eula_agree);
        mEulaDisagree = (TextView) mainView.findViewById(R.id.eula_disagree);
    }

    private void setView() {
        // 0 is a fully transparent colour, so the layout's background shows behind the page.
        mEulaWebView.setBackgroundColor(0);
        mEulaWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mEulaWebView.loadUrl("https://img.learnsite.example/graphic/eula.html");
    }

    private void eventHandlers() {

        mEulaCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mEulaAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the fragment is popped, while getActivity() still
                // returns the host.
                mCallback.onAgreed(mContentTargetId, from);
                getActivity().onBackPressed();
            }
        });

        mEulaDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onDisAgreed(from);
                getActivity().onBackPressed();
            }
        });

    }


    /**
     * The cast fails with ClassCastException as soon as the fragment is attached to an activity
     * that lacks the listener, so a missing implementation shows up before any button is pressed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnEulaOptionSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The host receives the target id and origin on agreement, and only the origin on
     * disagreement.
     */
    public interface OnEulaOptionSelectedListener {
        public void onAgreed(int mContentTargetId, String from);

        public void onDisAgreed(String from);

    }
}
