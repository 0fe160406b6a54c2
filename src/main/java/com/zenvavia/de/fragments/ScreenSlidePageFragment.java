package com.zenvavia.de.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavia.de.R;

/**
 * One page of a slide pager. The page number travels in the arguments so that it survives
 * re-creation by the framework.
 */
public class ScreenSlidePageFragment extends Fragment {

	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "ScreenSlidePageFragment";

	/**
	 * The fragment's page number, which is set to the argument value for {@link
	 * #ARG_PAGE}.
	 */
	private int mPageNumber;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static ScreenSlidePageFragment create(int pageNumber) {
		// Use this factory instead of the constructor. onCreate reads the arguments and would
		// throw if none were set.
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		
		return fragment;

	}

	/**
	 * The framework needs a public no-argument constructor to re-create the fragment.
	 */
	public ScreenSlidePageFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the key is missing, the page number reads as 0.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the page layout.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);
		
		 // Set a fixed title text.
		 ((TextView) rootView.findViewById(android.R.id.text1)).setText(
                 "Title .... "+" MARLO ... ");
		return rootView;
		
	}

	
	

	/**
	 * Returns the page number represented by this fragment object.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}
}
