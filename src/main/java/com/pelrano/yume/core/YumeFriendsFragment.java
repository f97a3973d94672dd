/*
 * Hosts a two-page pager of following and followers lists and an action-bar invite button that
 * lets registered users invite others through Facebook, a messaging-app share or e-mail.
 * onActivityCreated attaches the pager adapter, reads the registration flag once and wires the
 * invite button. The button opens a three-option dialog wrapped in a dialog fragment. The Facebook
 * path opens the active session when needed and then shows a requests dialog. The share path sends
 * plain text to one installed app, and the e-mail path lists contacts' addresses, lets the user
 * tick several and hands them to a chooser; selectedEmailsId and emailsList carry that selection
 * and are reset at the start of each e-mail invite.
 */
package com.pelrano.yume.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.pelrano.yume.R;
import com.pelrano.yume.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class YumeFriendsFragment extends Fragment {
	public static final String TAG = "com.pelrano.yume.core.YumeFriendsFragment";

	/**
	 * Page count; getPageTitle names Utils.FOLLOWING and Utils.FOLLOWERS and falls back to
	 * "Custom" for any other position.
	 */
	private static final int NUM_PAGES = 2;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Read once in onActivityCreated; the invite click listener checks this stored value rather
	 * than asking the activity again.
	 */
	private boolean isRegistered;
	/**
	 * Row positions ticked in the e-mail dialog, kept in the order they were ticked; each one is
	 * an index into emailsList.
	 */
	private ArrayList<Integer> selectedEmailsId;
    /**
     * Addresses in the same order as the rows of the contacts cursor, so a row position from the
     * dialog picks the address shown on that row.
     */
    private ArrayList<String> emailsList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once here, so the lists exist before any dialog listener touches them; each
		// e-mail invite clears them rather than replacing them.
		selectedEmailsId = new ArrayList<Integer>();
        emailsList = new ArrayList<String>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.friends_fragment, container, false);

        // Find the ViewPager.
        mPager = (ViewPager) rootView.findViewById(R.id.friends_viewpager);
        
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Uses the child fragment manager so the page fragments are nested under this fragment.
        mPagerAdapter = new FriendsScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
		
		isRegistered = ((YumeMainActivity) getActivity()).isRegistered();
		
		((YumeMainActivity) getActivity()).customizeActionBar(R.string.friends, Utils.FRIENDS_FRAGMENT_ID);
		((YumeMainActivity) getActivity()).getSupportActionBar().findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unregistered users get a short toast instead of the invite dialog.
				if (isRegistered) {
				    showInviteDialog();
				} else {
					Toast.makeText(getActivity(), R.string.empty_login_required, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void showInviteDialog() {
		if (getActivity()!=null) {
            // custom dialog
            final Dialog dialog = new Dialog(getActivity(), R.style.DarkDialog);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.invite_friends_dialog);
             
            Button inviteBtn = (Button) dialog.findViewById(R.id.invite_dialog_fb);
            // if button is clicked, close the custom dialog
            inviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Session session = Session.getActiveSession();
                	// With an open session the requests dialog is shown at once; otherwise the
                	// session is opened with its login UI allowed, and requestCallback continues
                	// the invite once it reports an open state.
                	if (session.isOpened()) {
                		inviteWithFacebook(session);
                	} else {
                        Session.openActiveSession(getActivity(), true, requestCallback);
                	}
                	// The chooser dialog closes right away in both branches; the Facebook step
                	// goes on independently of it.
                	dialog.dismiss();
                }
            });
            
            Button whatsAppBtn = (Button) dialog.findViewById(R.id.invite_dialog_whatsapp);
            // if button is clicked, close the custom dialog
            whatsAppBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	inviteWhatsAppContact();
                	dialog.dismiss();
                }
            });
            
            Button emailBtn = (Button) dialog.findViewById(R.id.invite_dialog_email);
            // if button is clicked, close the custom dialog
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	inviteEmailContact();
                	dialog.dismiss();
                }
            });
             
            // A visible dialog fragment with the same tag is removed first so two invite dialogs
            // do not stack; one that exists but is not visible is left alone.
            Fragment prev = getChildFragmentManager().findFragmentByTag("inviteDialog");
            if (prev!=null) {
            	if (prev.isVisible()) {
            		getChildFragmentManager().beginTransaction().remove(prev).commit();
            	}
            }
            
            // Wrapping the Dialog in a dialog fragment lets the child fragment manager show it and
            // find it later by tag.
            YumeMainActivity.YumeDialogFragment dialogFragment = new YumeMainActivity.YumeDialogFragment();
            dialogFragment.setDialog(dialog);
            dialogFragment.show(getChildFragmentManager(), "inviteDialog");
        }
	}

	 /*****************************
	 * SHARE WITH FACEBOOK METHODS *
	 ******************************/
	private final Session.StatusCallback requestCallback = new Session.StatusCallback() {
		// Method called when SessionState changed
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    	// If session is in Opened state, continue with request
	        if (session.isOpened()) {
	        	inviteWithFacebook(session);
	        }
	    }
	};
	
	protected void inviteWithFacebook(Session session) {
		Bundle params = new Bundle();
		// The same message string is used as the share text in inviteWhatsAppContact.
		params.putString("message", getString(R.string.join_Facebook));
	        
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(), session, params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
            	// Method called when request action completes
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // A cancelled request and any other error get different toasts; neither case
                    // reads values.
                    if (error != null) {
                        if (error instanceof FacebookOperationCanceledException) {
                            Toast.makeText(getActivity().getApplicationContext(), 
                                R.string.facebook_request_cancelled, 
                                Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), 
                                    R.string.facebook_request_failed, 
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Success is reported only when the result carries a "request" value; a
                        // completed dialog without one is shown as a failure.
                        final String requestId = values.getString("request");
                        if (requestId != null) {
                            Toast.makeText(getActivity().getApplicationContext(), 
                                R.string.facebook_request_done, 
                                Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), 
                                R.string.facebook_request_failed, 
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            })
            .build();
		
            requestsDialog.show();
	}

	
	/******************************
	 * SHARE WITH WHATSAPP METHODS *
	 ******************************/
	private void inviteWhatsAppContact() {
	      	// Plain-text send intent; before it is pointed at one app, it matches every activity
	      	// that accepts plain text.
	      	Intent sendIntent = new Intent(Intent.ACTION_SEND);         
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.join_Facebook) + " https://play.google.com/store/apps/details?hl=es&id=com.pelrano.yume");
	        boolean temWhatsApp =false;

	        PackageManager pm = getActivity().getApplicationContext().getPackageManager();
	        // Lists the activities that can handle the intent; the first one whose package name
	        // starts with "com.whatsapp" is used.
	        List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);

	        for(ResolveInfo info : matches) {
	            if(info.activityInfo.packageName.startsWith("com.whatsapp")) {
	                ComponentName name=new ComponentName(
	                info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
	                // Setting an explicit component sends the text straight to that activity with
	                // no chooser; the flags start it in a new task that keeps no history entry.
	                sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
	                sendIntent.setComponent(name);
	                temWhatsApp=true;
	                break;
	            }
	        } 

	        // When no matching package is installed, a toast asks the user to install it and
	        // nothing is sent.
	        if (temWhatsApp) {
	              startActivity(sendIntent);
	        } else {
	              Toast.makeText(getActivity(), 
	                     getString(R.string.install_whatsapp), 
	                     Toast.LENGTH_SHORT).show(); 
	        }
	}
	
	private void inviteEmailContact() {
        // Reset so positions and addresses from an earlier invite do not mix with the new query.
        selectedEmailsId.clear();
        emailsList.clear();
        // Null means the query returned no e-mail rows, which leads to the error toast below.
        final Cursor cursor = getFriendsNameList();

        if (cursor!=null) {
	        if (getActivity()!=null) {
		    AlertDialog.Builder builder = (new AlertDialog.Builder(getActivity()))
		            .setTitle(R.string.invite_dialog_email)
		            .setMultiChoiceItems(cursor, "data1", "display_name", new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if (isChecked) {
								selectedEmailsId.add(which);
							} else if (selectedEmailsId.contains(which)) {
								// The Integer cast makes remove take the value, not the index:
								// with [5, 2] unticking row 5 leaves [2], whereas remove(5) would
								// look for a sixth element.
								selectedEmailsId.remove((Integer) which);
							}
						}
	
		            })
		            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) { 
	                		// OK builds the recipient list from the current ticks; Cancel just
	                		// closes the dialog and keeps nothing.
	                		openEmailChooser();
		                }
	            	})
	            	.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int id) {
	            			// Don't do anything, just close the dialog
	            		}
		            });
	            
	            Fragment prev = getChildFragmentManager().findFragmentByTag("inviteEmailDialog");
	            if (prev!=null) {
	            	if (prev.isVisible()) {
	            		getChildFragmentManager().beginTransaction().remove(prev).commit();
	            	}
	            }
	            
	            YumeMainActivity.YumeDialogFragment dialogFragment = new YumeMainActivity.YumeDialogFragment();
	            dialogFragment.setDialog(builder.create());
	            // the dialog's list reads the cursor until the dialog goes
	            dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
	            	public void onDismiss(DialogInterface dialog) {
	            		cursor.close();
	            	}
	            });
	            dialogFragment.show(getChildFragmentManager(), "inviteEmailDialog");
	        }
        } else {
        	 Toast.makeText(getActivity(), R.string.invite_email_error, Toast.LENGTH_SHORT).show();
        }
    }
	    
    private Cursor getFriendsNameList() {
	        Context context = getActivity();
	        ContentResolver cr = context.getContentResolver();
	
	        // _ID is included because a cursor-backed dialog list reads rows through a
	        // CursorAdapter, which needs an _id column.
	        String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email._ID,
	                                             ContactsContract.Contacts.DISPLAY_NAME,
	                                             ContactsContract.CommonDataKinds.Email.DATA, 
	        };    
	        
	        String order = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
	        
	        // One row per e-mail address sorted by contact name, so a contact with two addresses
	        // appears twice, once for each address.
	        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
	        		null, null, order);
	        int emailIndex = cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
	        
	        // Walks every row once to fill emailsList in the same order the dialog will show the
	        // rows.
	        if (cur.moveToFirst()) {
	        	do {
	                // get the email
	                String email = cur.getString(emailIndex);
	                emailsList.add(email);
	        	} while (cur.moveToNext());
	        } else {
	        	// Closed and returned as null when there are no rows, so the caller only has to
	        	// check for null.
	        	cur.close();
	        	return(null);
	        }
	        return (cur);
	}
	    
    
	private void openEmailChooser() {
		// Maps ticks to addresses in tick order, e.g. ticks [2, 0] give [emailsList[2],
		// emailsList[0]].
		ArrayList<String> emails = new ArrayList<String>();
		emails.clear();
		for (int i=0; i<selectedEmailsId.size(); i++) {
			emails.add(emailsList.get(selectedEmailsId.get(i)));
		}
		
		// parsing to array
		String[] emailsArray = new String[emails.size()];
		String[] emailsArrayResult = emails.toArray(emailsArray);

		Intent intent = new Intent(Intent.ACTION_SEND);    
		final String choose = getResources().getString(R.string.chooser_email_title);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.invite_email_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.invite_email_text));
		// EXTRA_EMAIL takes the recipients as a String array, so the list is converted first.
		intent.putExtra(Intent.EXTRA_EMAIL, emailsArrayResult);
		// A chooser lets the user pick the mail app, titled with the chooser_email_title string.
		Intent chooser = Intent.createChooser(intent, choose);
		startActivity(chooser);
	}
    
	private class FriendsScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public FriendsScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a new list fragment built for its position; the state adapter may
			// destroy and recreate these as the user swipes.
			return YumeFriendsListFragment.create(position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
		
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
        	case Utils.FOLLOWING:
        		title = getString(R.string.following);
        		break;

        	case Utils.FOLLOWERS:
        		title = getString(R.string.followers);
        		break;

        	default:
        		title = "Custom";
            }
            return title;
        }
	}

}
