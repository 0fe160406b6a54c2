/*
 * Lists the content targets stored in the database and routes a tap: to a sub-target list when the
 * target has children, to its structure view when it is active, and otherwise to a login dialog.
 * Login and download run on worker threads that report back only through integer message codes on
 * mHandler. The main thread then drives a progress dialog and a dim wake lock, and finally
 * restarts the activity with the new target. The usual order is 126, then 201, 202 or 129; after
 * 201 come 127, the progress codes, and 128. downloadingPackage is true from 127 until 128 or 129
 * and keeps the login dialog from reopening meanwhile.
 */
package com.zenvavia.de.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.UnivercitiesAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.synchronize.StartupSync;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class UnivercitiesFragment extends Fragment
{
	public final static String TAG = UnivercitiesFragment.class.getName();

	MassMaticsDB db;
	ListView listUnivercities;
	ArrayList<ContentTargets> univercitiesList;
	UnivercitiesAdapter adapter;
	public Handler mHandler;
	ProgressDialog pd;
	String title = "";
	/**
	 * The running total for calculateExerciseCount. Nothing shown resets it, so each call adds to
	 * the total left by earlier calls.
	 */
	int count = 0;

	public PowerManager.WakeLock mWakeLock;

	public UnivercitiesFragment()
	{
		// A Handler built without a looper binds to the constructing thread's looper, so messages
		// from the worker threads run their cases on that thread.
		setHandler();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		title = getString(R.string.Content_Title);

		Log.i(TAG, "Fragment Count : " + getFragmentManager().getBackStackEntryCount());

		//Getting Database Object
		db = new MassMaticsDB(getActivity());

		//Inflating Fragment View
		View view = inflater.inflate(R.layout.fragment_univercities, null);

		//Getting List View From Fragment View
		listUnivercities = (ListView) view.findViewById(R.id.list_univercities);

		//Adding Universities List to Adapter
		db.openDB();
		univercitiesList = db.getAllContentTargets();
		Log.i(TAG, "univercitiesList.size() : " + univercitiesList.size());
		db.closeDB();

		adapter = new UnivercitiesAdapter(getActivity(),R.layout.single_univercity_item, univercitiesList, mHandler);
		listUnivercities.setAdapter(adapter);
		listUnivercities.setOnItemClickListener(listClick);
		
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// The lock is only created here. Cases 126 and 127 acquire it, and while it is held the
		// screen stays on, dimmed.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"mathora:Tag");

		return view;
	}

	public void setHandler()
	{
		mHandler = new Handler(new Handler.Callback() 
		{
			public boolean handleMessage(Message msg)
	        {	            
	            int what = msg.what;
	            switch(what)
	            {	
	            	// progress 50-70
	            	case 352:
	            	
	            		// Integer division maps a sync value of 0–100 onto 50–70; for example, 50
	            		// gives 50/5+50 = 60. Like the other progress cases, this uses pd without
	            		// a null check and relies on 127 having created it.
	            		pd.setProgress(Integer.valueOf(msg.obj.toString())/5 + 50);
	            		break;
	            		
	            	// progress 90-100
	            	case 118:
	            		
	            		// A value of 0–100 maps onto 90–100; for example, 45 gives 4+90 = 94.
	            		pd.setProgress(Integer.valueOf(msg.obj.toString())/10 + 90);
	            		break;
	            		
	            	// progress 0-50
	            	case 350:
	        			
	        			// arg1 of 0–100 maps onto 0–50; for example, 37 gives 18.
	        			pd.setProgress(msg.arg1/2);
	        			break;
	        			
	            	// progress 50-100
					case 351:
							
							// For example, an arg1 of 60 gives 30+50 = 80.
							pd.setProgress(msg.arg1/2 + 50);
							break;
							
					// progress 70-90
					case 116:
						
						// For example, 50 gives 10+70 = 80.
						pd.setProgress(Integer.valueOf(msg.obj.toString())/5 + 70);
						break;
						
					// authentication in progress
					case 126:
							
							// The old reference is dropped without dismissing it; cases 127, 128,
							// 129 and 202 dismiss before clearing.
							pd = null;
							
							pd = new ProgressDialog(getActivity());
							pd.setTitle(getString(R.string.Univercity_Authentication_Text));
							pd.setMessage(getString(R.string.loading_text));
							pd.setCancelable(false);
							pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pd.show();
							
							// The wake lock is released in case 128, 129 or 202.
							mWakeLock.acquire();
							
	            		break;
	            
	            	// download finished, restart the activity with the new content target
	            	case 128:
						
						// obj is the Integer set with message 128, read back through
						// toString.
						int contentTargetId = Integer.parseInt(msg.obj.toString());

						if(pd != null)
						{
							pd.hide();
							pd.dismiss();
						}
						pd = null;
						
						downloadingPackage = false;
						
						// The activity's own launch intent is reused with the new id added, so the
						// restarted activity opens on the downloaded target.
						Intent intent = getActivity().getIntent();
						intent.putExtra("ContentTargetId", contentTargetId);
						getActivity().finish(); 
						startActivity(intent);
						
						if(mWakeLock.isHeld())
						{
							mWakeLock.release();
						}
						
						final Message message = new Message();
						message.what = 164;
						
						mHandler.sendMessageDelayed(message, 1000);
						
	            		break;
	            
	            	// authentication failed
	            	case 129:
	            	
	            		downloadingPackage = false;
	            		
	            		Toast.makeText(getActivity(), getString(R.string.Univercity_User_UnAuthorised),Toast.LENGTH_SHORT).show();
	            		
	            		// pd is dismissed without a null check, relying on the 126 dialog that
	            		// precedes every 129.
	            		pd.hide();
						pd.dismiss();
						
						pd = null;
						
						if(mWakeLock.isHeld())
		        		{
		        			mWakeLock.release();
		        		}
	            		
	            		break;
	            		
	            	// authenticated and EULA accepted
	            	case 201:
	            		
						// The auth thread puts the target id in arg1, and the same id is passed on
						// to the download.
						int downloadContentTargetId = msg.arg1;
	            		
	            		downloadUnivercityData(downloadContentTargetId);
	            		
	            		break;
	            
	            	
	            	// authenticated but EULA not accepted
	            	case 202:
	            	
	            		// d is the login dialog from showAuthenticationDialog, which exists before
	            		// any 202 can be sent.
	            		d.cancel();
						if (pd != null)
						{
							pd.hide();
							pd.dismiss();
						}
						pd = null;
						if(mWakeLock.isHeld())
						{
							mWakeLock.release();
						}

	            		int eulaContentTargetId = msg.arg1;
		            	EulaFragment eulaFragment = new EulaFragment();
		            	Bundle bundle = new Bundle();
		            	// The key spelling must match what EulaFragment reads, and the "FROM"
		            	// value tells it which screen opened it.
		            	bundle.putInt("CONTNET_TARGET_ID", eulaContentTargetId);
		            	bundle.putString("FROM", "Univercities");
		            	eulaFragment.setArguments(bundle);
		            
		            	FragmentTransaction ft = getFragmentManager()
		            			.beginTransaction();
		            	ft.add(R.id.content_frame, eulaFragment, "EulaFragment");
		            	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		            	ft.addToBackStack(null);
		            	ft.commit();
	            		
	            		break;
	            		
	            	// download starting
	            	case 127:

						// The flag is raised before the dialogs change, so a tap landing in
						// between is already refused by showAuthenticationDialog.
						downloadingPackage = true;
						
						d.cancel();
						
						if(pd != null)
						{
							pd.hide();
							pd.dismiss();
						}
						
						pd = null;
	            	
						downloadingPackage = true;
	            		
						pd = new ProgressDialog(getActivity());
						pd.setCancelable(false);
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.setTitle(getString(R.string.Downloading_Packages));
						pd.setMessage(getString(R.string.loading_text));
						pd.setMax(100);
						pd.show();
							
						// Still held from 126 when the EULA was accepted before; the lock counts
						// each acquire.
						if(!mWakeLock.isHeld())
						{
							mWakeLock.acquire();
						}
	            		
	            		break;
	           	 	
	            	default:
            	
	            		break;
            	}

	           return false;
	        }
		});
	}

	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> _av, View _v, int _index, long _id)
		{
			Log.i(TAG, "ON ITEM CLICK CALLED : "+univercitiesList.get(_index).isActive);
			Log.i(TAG, "ON ITEM CLICK CALLED contentTargetId : "+univercitiesList.get(_index).contentTargetId);
			
			db.openDB();
			
			//Check if content target has sub content target
			boolean hasChild = db.contentTargetHasChildren(univercitiesList.get(_index).contentTargetId);
			
			db.closeDB();
			
			if(hasChild)
			{
				FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
				SubContentTargetFragment frag = new SubContentTargetFragment();
			
				Bundle bundle = new Bundle();
				// This spelling of the key must match what SubContentTargetFragment reads.
				bundle.putInt("CONTNET_TARGET_ID", univercitiesList.get(_index).contentTargetId);
				
				frag.setArguments(bundle);
				transaction.add(R.id.content_frame, frag,"SunContentTargetFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.addToBackStack(null);
				transaction.commit();
				
				Log.i(TAG, "TAG: SunContentTargetFragment|"+univercitiesList.get(_index).contentTargetId);

			}
			else
			{
				// An isActive of 0 means the target has not been activated on this device, so a
				// login is required first; setContentTargetActive sets it after a download.
				if (univercitiesList.get(_index).isActive == 0)
				{
					showAuthenticationDialog(univercitiesList.get(_index).contentTargetId);
				}
				else
				{
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					StructureFragment frag = new StructureFragment();
	
					// The target id travels in the tag, after the pipe. Unlike the child branch,
					// this transaction is not added to the back stack.
					transaction.add(R.id.content_frame, frag,"ParentStructureFragment|"+univercitiesList.get(_index).contentTargetId);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.commit();
				}
			}
		}
	};
	
	/**
	 * The dialog is created once and reused; each showing resets its content view and listeners.
	 */
	Dialog d;
	
	public boolean downloadingPackage = false;
	
	public void downloadUnivercityData(int contentTargetId)
	{
		// A final copy lets the anonymous thread read the id.
		final int ContentTargetId = contentTargetId;
		
		new Thread()
		{
			public void run()
			{				
				// StartupSync gets mHandler so its steps can post progress codes onto the same
				// queue.
				StartupSync startupSync = new StartupSync(getActivity(), mHandler);

				//Showing Downloading and installing Zip file
				UnivercitiesFragment.this.mHandler.sendEmptyMessage(127);
				
				//Sync Structures
				startupSync.syncUnivercityLatestForStructures(ContentTargetId);
				// Downloading Package
				startupSync.downloadUnivercityPackageWithContentTargetId(ContentTargetId);
				// Downloading Theories
				startupSync.downloadContentTargetTheories(ContentTargetId);	
				ArrayList<Integer> contentTargetIds = new ArrayList<Integer>();
				contentTargetIds.add(ContentTargetId);
				startupSync.syncExerciseCount(contentTargetIds);

				db.openDB();
				
				//set Content Target As Active
				db.setContentTargetActive(ContentTargetId);
				univercitiesList = db.getAllContentTargets();	
				
				db.closeDB();
				
				Message message = new Message();
				message.what = 128;
				// The boxed Integer is read back in case 128 through toString.
				message.obj = ContentTargetId;
				UnivercitiesFragment.this.mHandler.sendMessage(message);
			}
		}.start();	
	}
	
	/**
	 * Walks the structure tree recursively. A structure that isDisplayStructure accepts adds its
	 * exerciseCount and stops; any other structure recurses into its children under the current
	 * content target. For example, a hidden parent with displayed children of 5 and 3 raises count
	 * by 8. The caller must have the database open, and the return value is the running total.
	 */
	public int calculateExerciseCount(Structure str)
    {
    	if(db.isDisplayStructure(str.id))
		{
			count = count+str.exerciseCount;	
			return count;
		}
		else
		{
			ArrayList<Structure> subStructures = db.getChildStructures(str.id, MassMatics.CURRENT_CONTENT_TARGET_ID);
			for(int i=0;i<subStructures.size();i++)
			{
				calculateExerciseCount(subStructures.get(i));
			}
		}
		return count; 
    }
	
	private void showAuthenticationDialog(int contentTargetId)
	{
		if (d == null)
		{
			d = new Dialog(getActivity(),android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}

		// Returns silently if the dialog is already up or a download is running.
		if (!d.isShowing() && !downloadingPackage) 
		{
			getActivity().getFragmentManager();
			d.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			d.setContentView(R.layout.dialog_univercity_authentication);
			final int contentTargetId1= contentTargetId;
			
			// Only content target 100 shows the send-mail button.
			if(contentTargetId1 == 100)
			{
				TextView txtMessage = (TextView)d.findViewById(R.id.txt_message);
				
				Button btnSendMail = (Button)d.findViewById(R.id.btn_send_mail);
				btnSendMail.setVisibility(View.VISIBLE);
			}
			
			final EditText txtUserName = (EditText) d.findViewById(R.id.txt_user_name);
			final EditText txtPassword = (EditText) d.findViewById(R.id.txt_password);
			
			Button btnSubmit = (Button) d.findViewById(R.id.btn_submit);
			btnSubmit.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View _v)
				{
					
					// The spinner and wake lock from 126 are set up before the credential check
					// starts on the worker thread.
					mHandler.sendEmptyMessage(126);
					
					new Thread()
					{
						public void run()
						{
							StartupSync startupSync = new StartupSync(getActivity(),mHandler);
							if (startupSync.univercityAuthenticate(txtUserName.getText().toString(),txtPassword.getText().toString(), contentTargetId1))
							{
								Log.i(TAG, "User Authenticated");
								
								// A stored EULA acceptance goes straight to download (201);
								// otherwise the EULA screen comes first (202).
								if (MassMatics.getEulaAccepted(getActivity()))
								{
									Message message = new Message();
									message.arg1 = contentTargetId1;
									message.what = 201;
									mHandler.sendMessage(message);
								}
								else
								{
									Message message = new Message();
									message.arg1 = contentTargetId1;
									message.what = 202;
									mHandler.sendMessage(message);
								}
							}
							else
							{
								Log.i(TAG, "User Authenticated Fail");
								mHandler.sendEmptyMessage(129);
							}
						}
					}.start();
				}
			});

			Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					d.cancel();
				}
			});
			
			Button btnSendMail = (Button) d.findViewById(R.id.btn_send_mail);
			btnSendMail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens a mail chooser with a prefilled subject listing the details to
					// provide, then closes the login dialog.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","info@mathora.example", null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,"<von Mathora benötigte Informationen:>\n"+"- Hochschule\n"+"- Studiengang\n"+"- Tätigkeit an der Hochschule");
					startActivity(Intent.createChooser(emailIntent,"E-Mail senden..."));
					d.cancel();
				}
			});
			d.show();
		}
	}

}
