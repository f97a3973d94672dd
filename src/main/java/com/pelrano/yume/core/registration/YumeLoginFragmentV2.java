/*
 * Entry screen for authentication. Four buttons route into the hosting YumeAuthenticationActivity:
 * continue without registering, log in with Facebook, log in by email, or register. Facebook login
 * and registration are gated on a terms checkbox, which is restored from and written to the
 * "termsAccepted" flag in the SESSION preferences. Once that flag is true, later visits pass the
 * gate even with the box unticked. onCreateView must run before onActivityCreated, since the
 * latter sets the checkbox it finds.
 */
package com.pelrano.yume.core.registration;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrano.yume.R;

public class YumeLoginFragmentV2 extends Fragment implements View.OnClickListener {

	public static final String TAG = "com.pelrano.yume.core.registration.YumeLoginFragmentV2";
	/**
	 * An ImageButton used as a checkbox, where the selected state is the tick.
	 */
	private ImageButton terms;
	/**
	 * Set in onActivityCreated. onClick relies on it, and button clicks only arrive once the view
	 * is shown after that point.
	 */
	private SharedPreferences mPrefs;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPrefs = getActivity().getSharedPreferences("com.pelrano.SESSION", Context.MODE_PRIVATE);
		// Restores the tick from the stored flag, so a user who accepted before sees it ticked.
		terms.setSelected(mPrefs.getBoolean("termsAccepted", false));
	}



	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.login_fragment_v2, null);
        
        Button noRegisterButton = (Button)view.findViewById(R.id.login_fragment_no_register_btn);
        noRegisterButton.setOnClickListener(this);
        
        Button facebookButton = (Button)view.findViewById(R.id.login_fragment_facebook_btn);
        facebookButton.setOnClickListener(this);
        
        Button loginButton = (Button)view.findViewById(R.id.login_fragment_btn);
        loginButton.setOnClickListener(this);
        
        Button registerButton = (Button)view.findViewById(R.id.login_fragment_register_btn);
        registerButton.setOnClickListener(this);
        
        terms = (ImageButton) view.findViewById(R.id.checkBox);
        terms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling only changes the view state. The preference is written only when a
				// gated button is pressed.
				terms.setSelected(!terms.isSelected());
				
			}
		});
        
        TextView termsText = (TextView) view.findViewById(R.id.terms);
        termsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(getActivity());
		        // The title feature must be requested before setContentView, or the dialog rejects
		        // the request.
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.terms_dialog);
		        WebView webView = (WebView)dialog.findViewById(R.id.terms_webView);
		        webView.loadUrl("http://www.termsapp.example/index.php/landing/terms/spanish");
		        
		        WebSettings webSettings = webView.getSettings();
		        webSettings.setJavaScriptEnabled(true);
		        webSettings.setUseWideViewPort(true);
		        webSettings.setLoadWithOverviewMode(true);
		        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		        webView.setWebChromeClient(new WebChromeClient());
		        webView.setWebViewClient(new WebViewClient() {
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                // Returning false keeps link navigation inside this WebView instead of
		                // handing it to another app.
		                return false;
		            }
		        });
		        Button closeBtn = (Button)dialog.findViewById(R.id.terms_closeBtn);
		        closeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
					}
				});
		        // Back also closes the dialog, not only the close button.
		        dialog.setCancelable(true);
		        dialog.show();
		        
				
			}
		});
        
        
        return view;
    }
	
	@Override
	public void onClick(View v) {
		YumeAuthenticationActivity activity = (YumeAuthenticationActivity) getActivity();
        // getActivity() is null once the fragment is detached, and clicks then do nothing.
        if (activity != null) {
            switch(v.getId()) {
            case R.id.login_fragment_no_register_btn:
                activity.startLoadingNoRegistered();
                break;
            case R.id.login_fragment_facebook_btn:
                // Either a ticked box or an earlier acceptance passes. The flag is committed
                // synchronously before the session opens, so acceptance is stored even if the
                // login flow leaves this screen.
                if (terms.isSelected() || mPrefs.getBoolean("termsAccepted", false)){    
                	mPrefs.edit().putBoolean("termsAccepted", true).commit();
                	activity.openFbSession();
                }
                else
                	Toast.makeText(activity, getString(R.string.check_terms), Toast.LENGTH_SHORT).show();
                break;
            case R.id.login_fragment_btn:
                // Email login is not gated on the terms, unlike Facebook login and registration.
                activity.pushFragment(new YumeUserLoginFragment(), YumeUserLoginFragment.TAG);
                break;
            case R.id.login_fragment_register_btn:
                if (terms.isSelected() || mPrefs.getBoolean("termsAccepted", false)){    
                	mPrefs.edit().putBoolean("termsAccepted", true).commit();
                	activity.pushFragment(new YumeUserRegistrationFragment(), "com.pelrano.yume.core.registration.YumeUserRegistrationFragment");
                }
                else
                	Toast.makeText(activity, getString(R.string.check_terms), Toast.LENGTH_SHORT).show();
            	
            	break;
            }
        }
	}
	

}
