/*
 * Starts the app's home screen from a local database of content targets and then acts as the hub
 * that other components drive through messages posted to mHandler. On creation it picks a root
 * target, from the ContentTargetId extra or the database's active target. It then stacks one
 * SubContentTargetFragment per ancestor below a UnivercityDashboardFragment, or shows
 * UnivercitiesFragment when no target is active. mHandler turns message codes into coupon results,
 * progress-dialog updates across four download phases, wake-lock acquire and release, toasts and
 * shares, all sharing pd, downloadingPackage and mWakeLock, so a progress dialog must exist before
 * any progress message arrives. EULA callbacks route a download to the fragment found by its tag.
 */
package com.zenvavia.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.fragments.EulaFragment;
import com.zenvavia.de.fragments.SubContentTargetFragment;
import com.zenvavia.de.fragments.UnivercitiesFragment;
import com.zenvavia.de.fragments.UnivercityDashboardFragment;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.twittershare.Twitt_Sharing;
import com.zenvavia.de.utils.Log;

public class HomeActivity extends Activity implements EulaFragment.OnEulaOptionSelectedListener{

	public static final String TAG = HomeActivity.class.getName();

	UnivercitiesFragment mUniFragment;
	MassMaticsDB db;
	ProgressDialog pd;
	Dialog d;
	/**
	 * Dim-screen wake lock held while packages download; acquired and released only by mHandler's
	 * handlers.
	 */
	public PowerManager.WakeLock mWakeLock;
	boolean isPurchaseShare = false;
	public String buyFragmentTag = "";
	/**
	 * Cleared when the user cancels the package-download dialog opened for message 138; nothing in
	 * this class sets it true.
	 */
	public static boolean isPackageRedownloadInProgress;
	/**
	 * True from the moment a coupon or package progress dialog opens until the download completes
	 * or the coupon is rejected.
	 */
	public boolean downloadingPackage = false;
	static boolean isHomeActivityLoaded; 
	UnivercityDashboardFragment mUniDashboardFragment;
	/**
	 * Share text, caption and link persist between onSocialSharing calls; each call overwrites
	 * only the fields its branch sets.
	 */
	String message = null, caption = null, link = null;
	/**
	 * Zero means no target id came with the launch intent, so the database's active target is used
	 * instead.
	 */
	int _mContentTargetId = 0;
	static int mExamId;
	/**
	 * Reassigned on each onCreate, so it refers to the most recently created instance.
	 */
	static HomeActivity staticThis;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zenvavia:Tag");
		mWakeLock.setReferenceCounted(false);
		isHomeActivityLoaded = true;
		staticThis = this;
		
		// A missing extras bundle or key leaves _mContentTargetId at 0.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("ContentTargetId"))
		{
			_mContentTargetId = bundle.getInt("ContentTargetId");
		}
		db = new MassMaticsDB(this);
		// Must run before resetAllGlobalParams. The load reads the MassMatics flags to pick a
		// warning dialog, and resetting first would leave isAnyContentTargetAvailable true and the
		// other two false, so no dialog would ever show.
		checkForContentTargetAndLoadFragement();
		resetAllGlobalParams();
	}
	
	/**
	 * Restores the MassMatics flags to their no-warning defaults once this activity has consumed
	 * them.
	 */
	private void resetAllGlobalParams()
	{
		MassMatics.isAnyContentTargetAvailable = true;
		MassMatics.isContentTargetNotAvailable = false;
		MassMatics.isExamNotAvailable = false;
	}
	
	private void checkForContentTargetAndLoadFragement()
	{
		// The database is opened and closed around each query rather than held open across the
		// method.
		db.openDB();
		boolean isAnyContentTarget = db.isAnyContentTargetActive();
		db.closeDB();
		if(isAnyContentTarget)
		{
			ContentTargets rootContentTarget = new ContentTargets();
			db.openDB();
			if(_mContentTargetId == 0)
				rootContentTarget = db.getActiveContentTarget();
			else
				rootContentTarget = db.getContentTargetById(_mContentTargetId);
			db.closeDB();
			Log.i(TAG, "activeContentTarget.parentId : " + rootContentTarget.parentId);
			checkAndAddSubContentTargetForBackStack(rootContentTarget);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			mUniDashboardFragment = new UnivercityDashboardFragment();
			// The tag carries a target id after a pipe. With no launch id and a stored
			// last-visited target of 42, the tag is "UniDashBoardFragment|42"; a stored value of 0
			// falls back to the root target's id.
			if(_mContentTargetId == 0)
			{
				if(MassMatics.getLastVisitedContentTarget(this) == 0)
					ft.add(R.id.content_frame,mUniDashboardFragment,"UniDashBoardFragment|"+rootContentTarget.contentTargetId);
				else
					ft.add(R.id.content_frame,mUniDashboardFragment,"UniDashBoardFragment|"+ MassMatics.getLastVisitedContentTarget(this));
			}
			else
				ft.add(R.id.content_frame,mUniDashboardFragment,"UniDashBoardFragment|"+rootContentTarget.contentTargetId);
			// A root with a parent already has ancestor fragments beneath it, so the dashboard
			// becomes a back-stack entry that Back can pop; a top-level root stays as the base.
			if(rootContentTarget.parentId > 0)
				ft.addToBackStack(null);
			ft.commit();
		}
		else
		{
			mUniFragment = new UnivercitiesFragment();
			FragmentTransaction mFragTrans = getFragmentManager().beginTransaction();
			mFragTrans.add(R.id.content_frame, mUniFragment,"UnivercitiesFragment");
			mFragTrans.commit();
			Log.i(TAG, "MassMatics.isExamNotAvailable : " + MassMatics.isContentTargetNotAvailable);
		}
		
		Log.i(TAG, "MassMatics.isAnyContentTargetAvailable : " + MassMatics.isAnyContentTargetAvailable);
		// At most one dialog appears: the no-target-at-all case takes precedence over a single
		// missing target or exam.
		if(!MassMatics.isAnyContentTargetAvailable)
		{
			anyContentTargetNotAvailableDialog();
		}else if(MassMatics.isContentTargetNotAvailable || MassMatics.isExamNotAvailable)
		{
			contentTargetNotAvailableDialog();
		}
	}
	
	/**
	 * Recurses to the top ancestor first, so fragments are added top-down, each showing the given
	 * node's parent. For chain A (parent 0), B (parent A), C (parent B) and root C, the B call
	 * adds A's fragment with no back-stack entry, then the C call adds B's fragment as a
	 * back-stack entry. The parent chain must end at a parentId of 0 or below, or the recursion
	 * does not end.
	 */
	private void checkAndAddSubContentTargetForBackStack(ContentTargets root)
	{
		if(root.parentId > 0)
		{
			db.openDB();
			ContentTargets parent = db.getContentTargetById(root.parentId);
			db.closeDB();
			checkAndAddSubContentTargetForBackStack(parent);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			SubContentTargetFragment ftf =  new SubContentTargetFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("CONTNET_TARGET_ID", root.parentId);
			ftf.setArguments(bundle);
			ft.add(R.id.content_frame, ftf,"SunContentTargetFragment");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			if(parent.parentId > 0)
				ft.addToBackStack(null);
			ft.commit();
		}	
	}

	@Override
	protected void onStart() 
	{
		Log.i(TAG, " . . . . . . .  ON START . . . . . . . . . . ");	
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		Log.i(TAG, " . . . . . . .  ON STOP . . . . . . . . . . ");
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Log.i(TAG, " . . . . . . .  ON SAVE INSTANCE STATE . . . . . . . . . . ");
	}

	@Override
	public void onBackPressed() 
	{
		// popBackStack with a null name and flags 0 removes only the top entry, so each Back press
		// climbs one level; the exit prompt appears only at the base fragment.
		if(getFragmentManager().getBackStackEntryCount() > 0)
		{
			getFragmentManager().popBackStack(null, 0);
		}else{
			showConfirmExitDialog();
		}
	}

	public void showConfirmExitDialog()
	{
		new AlertDialog.Builder(HomeActivity.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.Exit_Dialog_Title)
		.setMessage(R.string.Exit_Dialog_Message)
		.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Dispatches on msg.what; unknown codes are ignored, and returning false leaves the message to
	 * this plain Handler's own handleMessage, which does nothing.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 127:
				onCouponValidate();
				break;
			case 129:
				onCouponInvalid();
				break;
			case 130:
				Log.i(TAG, "onHomeTab");
				break;
			case 132:
				Log.i(TAG, "Toast : " + msg.obj);
				Toast.makeText(HomeActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 133:
				onSocialSharing(msg);
				break;
			case 137:
				onDatabasePackageFreshInstall();
				break;
			case 138:
				onDownloadingPackagesPerforming();
				break;
			case 139:
				onDownloadingPackagesCompleted();
				break;
			case 143:
				// The wake lock is not reference-counted: here and in the three handlers that
				// acquire it, one release frees it however often it was acquired.
				mWakeLock.acquire();
				break;
			case 144:
				if(mWakeLock.isHeld())mWakeLock.release();
				break;
			case 350:
				setFirstPhaseProgress(msg);
				break;
			case 351:
				setSecondPhaseProgress(msg);
				break;
			case 352:
				setThirdPhaseProgress(msg);
				break;
			case 206:
				setFinalProgressStatus(msg);
				break;
			default:
				break;
			}
			return false;
		}
	});	

	/**
	 * Code 127: cancels d, dismisses any current progress dialog and opens a non-cancelable
	 * horizontal bar with max 100 that messages 350, 351, 352 and 206 then fill.
	 */
	private void onCouponValidate() 
	{
		d.cancel();
		if(pd != null)
		{
			pd.hide();
			pd.dismiss();
		}
		Toast.makeText(HomeActivity.this, getString(R.string.couponIsValid), Toast.LENGTH_SHORT).show();
		pd = null;
		downloadingPackage = true;
		pd = new ProgressDialog(HomeActivity.this);
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(getString(R.string.Downloading_Packages));
		pd.setMessage(getString(R.string.loading_text));
		pd.setMax(100);
		pd.show();
		mWakeLock.acquire();
	}

	/**
	 * Code 129: expects pd to exist, such as the spinner opened by code 137; it clears the
	 * download flag and frees the wake lock if held.
	 */
	private void onCouponInvalid() 
	{
		downloadingPackage = false;
		Toast.makeText(HomeActivity.this, getString(R.string.Coupon_invalid), Toast.LENGTH_SHORT).show();
		pd.hide();
		pd.dismiss();
		pd = null;
		if(mWakeLock.isHeld())mWakeLock.release();
	}

	/**
	 * Code 137: shows a non-cancelable spinner; any previous pd reference is dropped without being
	 * dismissed.
	 */
	private void onDatabasePackageFreshInstall() 
	{
		downloadingPackage = true;
		pd = null;
		pd = new ProgressDialog(HomeActivity.this);
		pd.setTitle(getString(R.string.coupon_validate_text));
		pd.setMessage(getString(R.string.loading_text));
		pd.setCancelable(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		mWakeLock.acquire();
	}

	/**
	 * Code 138: replaces any current dialog with a horizontal bar that, unlike the coupon bar,
	 * keeps the default cancelable setting, so Back can cancel it and its listener clears
	 * isPackageRedownloadInProgress.
	 */
	private void onDownloadingPackagesPerforming() 
	{
		if(pd != null)
		{
			pd.hide();
			pd.dismiss();
		}
		pd = null;
		downloadingPackage = true;
		pd = new ProgressDialog(HomeActivity.this);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) 
			{
				Log.i(TAG, " < < < . . . Dialog Cancelled . . .  > > > ");
				isPackageRedownloadInProgress = false;
			}
		});
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(getString(R.string.Downloading_Packages));
		pd.setMessage(getString(R.string.loading_text));
		pd.setMax(100);
		pd.show();
		mWakeLock.acquire();
	}

	// Each of the four phases fills a quarter of the progress bar
	private void setFirstPhaseProgress(Message msg) 
	{
		// Integer division: a phase value of 60 gives 15 here, and values 0 to 100 span 0 to 25.
		// Text that is not an integer throws NumberFormatException.
		pd.setProgress(Integer.valueOf(msg.obj.toString())/4);
	}

	private void setSecondPhaseProgress(Message msg) 
	{
		// A second-phase value of 60 gives 25 + 15 = 40.
		pd.setProgress(25 + (Integer.valueOf(msg.obj.toString())/4));
	}

	private void setThirdPhaseProgress(Message msg) 
	{
		pd.setProgress(50 + (Integer.valueOf(msg.obj.toString())/4));
	}

	private void setFinalProgressStatus(Message msg) 
	{
		// A final value of 100 gives 75 + 25 = 100, the bar's max.
		pd.setProgress(75 + (Integer.valueOf(msg.obj.toString())/4));
	}

	/**
	 * Code 139: dismisses any dialog, clears downloadingPackage and releases the wake lock if
	 * held.
	 */
	private void onDownloadingPackagesCompleted() 
	{
		if(pd != null)
		{
			pd.hide();
			pd.dismiss();
		}
		pd = null;
		downloadingPackage = false;
		if(mWakeLock.isHeld())mWakeLock.release();
	}

	/**
	 * arg1 picks the channel (134, 135 or 136) and the fragment name picks which links and strings
	 * fill link, caption and message; only 135 and 136 then trigger an action, so 134 just leaves
	 * the fields set.
	 */
	private void onSocialSharing(Message msg) 
	{
		String theoryTitle ="", theoryShareLink = "", theoryCaption = "";
		// Payload: fragment name, optionally followed by "@@link@@title[@@caption]"
		String mSharing[] = msg.obj.toString().split("@@");
		String FragmentName = mSharing[0];

		// A fourth part is the caption, used only by the TheoryFragment email case.
		if(mSharing.length > 3)
		{
			theoryCaption = mSharing[3];
		}

		Log.i(TAG, "Fragment Name : " + msg.obj.toString());
		// A payload with "@@" must have at least three parts, or reading mSharing[2] throws.
		// Example: "TheoryFragment@@L@@T@@C" yields name TheoryFragment, link L, title T and
		// caption C.
		if(msg.obj.toString().contains("@@"))
		{
			FragmentName = mSharing[0];
			theoryShareLink = mSharing[1];
			theoryTitle = mSharing[2];
		}
		if(FragmentName.contains("BuyFragment"))
		{
			// An arg2 of 650 marks a purchase share; the whole payload, separators included, is
			// kept in buyFragmentTag.
			if(msg.arg2 == 650)
			{
				isPurchaseShare = true;
				buyFragmentTag = msg.obj.toString();
			}
		}
		// Names are matched with contains in this order, so a name holding both ExerciseFragment
		// and BuyFragment takes the exercise texts.
		if(FragmentName.contains("ExerciseFragment"))
		{
			switch (msg.arg1) 
			{
			case 134:
				link = Constants.phone_content_fb_share_link;
				caption = getString(R.string.content_fb_share_caption);
				message = getString(R.string.content_fb_share_message);
				break;
			case 135:
				link = Constants.phone_content_twitter_share_link;
				message = getString(R.string.content_twitter_message);
				break;
			case 136:
				link = Constants.phone_content_email_share_link;
				caption = getString(R.string.content_email_share_caption);
				message = getString(R.string.content_email_share_message);
				break;
			default:
				break;
			}
		}else if(FragmentName.contains("BuyFragment"))
		{
			switch (msg.arg1) 
			{
			case 134:
				link = Constants.phone_package_fb_share_link;
				caption = getString(R.string.package_fb_share_caption);
				message = getString(R.string.package_fb_share_message);
				break;
			case 135:
				link = Constants.phone_package_twitter_share_link;
				message = getString(R.string.package_twitter_message);
				break;
			case 136:
				link = Constants.phone_package_email_share_link;
				caption = getString(R.string.package_email_share_caption);
				message = getString(R.string.package_email_share_message);
				break;
			default:
				break;
			}

		}
		else if(FragmentName.contains("TheoryFragment"))
		{
			switch (msg.arg1) 
			{
			case 134:
				link = theoryShareLink;
				caption = getString(R.string.sharing_facebook_caption);
				message = theoryTitle;
				break;
			case 135:
				link = theoryShareLink;
				message = theoryTitle;
				break;
			case 136:
				link = theoryShareLink;
				caption = theoryCaption;
				message = theoryTitle;
				break;
			default:
				break;
			}
		}else
		{
			// Names matching none of the three fragments get the home-screen share texts.
			Log.i(TAG, "ELSE > > > > theoryShareLink : " + theoryShareLink);
			switch (msg.arg1) 
			{
			case 134:
				link = Constants.phone_home_fb_share_link;
				caption = getString(R.string.home_fb_share_caption);
				message = getString(R.string.home_fb_share_message);
				break;
			case 135:
				link = Constants.phone_home_twitter_share_link;
				message = getString(R.string.home_twitter_message);
				break;
			case 136:
				link = Constants.phone_home_email_share_link;
				caption = getString(R.string.home_email_share_caption);
				message = getString(R.string.home_email_share_message);
				break;
			default:
				break;
			}
		}
		switch (msg.arg1) 
		{
		case 135:
			Log.i(TAG, "Called with Strict MODE . . . "+ link);
			{
				Twitt_Sharing tw = new Twitt_Sharing(HomeActivity.this,"YOUR_TWITTER_CONSUMER_KEY","YOUR_TWITTER_CONSUMER_SECRET");
				// Tweet text is the message, a space, then the link.
				message += " "+link;
				tw.shareToTwitter(message);
			}
			break;
		case 136:
			// "LINK" in the message is replaced by the quoted link, so "See LINK" with link L
			// becomes "See \"L\""; otherwise the link is appended after two spaces. The caption
			// becomes the mailto subject and the message the EXTRA_TEXT body.
			if(message.contains("LINK"))
			{
				message = message.replace("LINK", "\""+link+"\"");
			}
			else
			{
				message +="  " + link;
			}
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			Uri mUri = Uri.parse("mailto:?subject=" + caption);
			mIntent.putExtra(Intent.EXTRA_TEXT, message);
			mIntent.setData(mUri);
			startActivity(mIntent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onAgreed(int contentTargetId, String from) {
		// Acceptance is recorded before routing, so it stays set even when from matches neither
		// caller.
		MassMatics.setEulaAccepted(this, true);
		if(from.equals("Univercities"))
		{
			UnivercitiesFragment ref = (UnivercitiesFragment) getFragmentManager().findFragmentByTag("UnivercitiesFragment");
			ref.downloadUnivercityData(contentTargetId);
		}
		else if(from.equals("SubContentTarget"))
		{
			// This tag matches the one set in checkAndAddSubContentTargetForBackStack.
			SubContentTargetFragment ref = (SubContentTargetFragment) getFragmentManager().findFragmentByTag("SunContentTargetFragment");
			ref.downloadUnivercityData(contentTargetId);
		}
	}

	@Override
	public void onDisAgreed(String from) {
		// Acceptance is not recorded; the dialog's only button just closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.eula_disagree_dialog_text)
		.setPositiveButton(R.string.eula_disagree_dialog_ok,  new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shown from checkForContentTargetAndLoadFragement when MassMatics.isAnyContentTargetAvailable
	 * is false.
	 */
	public void anyContentTargetNotAvailableDialog()
    {
		AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
		mAlertBuilder.setTitle(getString(R.string.exam_any_content_target_not_available_dialog_title)).setMessage(getString(R.string.exam_any_content_target_not_available_dialog_message))
		.setPositiveButton(getString(R.string.exam_any_content_target_not_available_dialog_yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
    }
	
	/**
	 * Shown when a single content target or exam is flagged unavailable while others exist.
	 */
	public void contentTargetNotAvailableDialog()
    {
		AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
		mAlertBuilder.setTitle(getString(R.string.exam_content_target_not_available_dialog_title)).
		setMessage(getString(R.string.exam_content_target_not_available_dialog_message))
		.setPositiveButton(getString(R.string.exam_content_target_not_available_dialog_yes), 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
    }
	
	/**
	 * Pressing its only button cancels the dialog; nothing else happens.
	 */
	public void examNotAvailableDialog()
    {
		AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
		mAlertBuilder.setTitle(getString(R.string.exam_not_available_dialog_title))
		.setMessage(getString(R.string.exam_not_available_dialog_message))
		.setPositiveButton(getString(R.string.exam_not_available_dialog_yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
    }
}
