/*
 * Shows the shop page in a WebView with JavaScript enabled, plus close, back, forward and refresh
 * controls. onCreate picks the start URL through a chain of checks in which each later match
 * overrides the earlier ones, then loads it. A WebViewClient shows a progress view while a page
 * loads and swaps the enabled and disabled back/forward buttons when it finishes. It also
 * intercepts URLs carrying marker parameters to record opt-in choices or open links outside the
 * app.
 */
package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

public class ShopActivity extends Activity
{

    private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_shop);

		// The remote configuration stores the shop URL override in HomeActivity's preferences.
		SharedPreferences prefs = App.getPrefs();
		webView = findViewById(R.id.shop_screen_webView);
		WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);	  
	    
	    
    	((TextView)findViewById(R.id.title_shop)).setText(AppStrings.shopLabel);
	    	
	    (findViewById(R.id.shop_close)).setOnClickListener(new View.OnClickListener()
	    	{

				@Override
				public void onClick(View view)
				{
					Analytics.logEvent(ShopActivity.this, "Shop Screen Clicks", "Close Button Clicked");
					finish();
					overridePendingTransition(R.anim.no_change, R.anim.slide_down);
				}
	    	});
	    
	    (findViewById(R.id.shop_back)).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View view)
			{
				webView.goBack();		
			}
    	});
	    
	    (findViewById(R.id.shop_forward)).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View view)
			{
				webView.goForward();
			}
    	});
	    
	    (findViewById(R.id.shop_refresh)).setOnClickListener(new View.OnClickListener()
    	{	
			@Override
			public void onClick(View view)
			{
				webView.reload();		
			}
    	});
	    
	    // The last match wins, in this order: the base URL, then the opt-in URL when Analytics
	    // says opt-in should be shown, then shopUrl when the override preference is 1, then the
	    // bundled page when offline. For example, being online with opt-in due and the override at
	    // 1 loads shopUrl, while being offline always loads the bundled page.
	    String loadURL = AppStrings.shopBaseUrl;
	    
	   
	    if(Analytics.shouldShowOptIn(getApplicationContext()))
   		{
   			loadURL = AppStrings.shopOptInUrl;
   		}
	    

	    	// manual shop URL override
			int windowOverride = prefs.getInt(AppConstants.shopUrlOverride, 0);
			if(windowOverride == 1)
			{
				loadURL = AppStrings.shopUrl;
			}
	    	
	    // without a network connection the bundled page is shown
	    if(Analytics.isOnline(getApplicationContext()) == false)
	    {
	    	// With a languageCode of en, this loads default_en.html from the app's assets.
	    	loadURL = "file:///android_asset/default_" + AppStrings.languageCode + ".html";
	    }
	    
	   
	    webView.loadUrl(loadURL);

	    webView.setWebViewClient(new WebViewClient()
	    {
	    	
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	        	super.onPageFinished(view, url);
	           	// Back and forward each have an enabled view and a disabled view, and after every
	           	// finished page exactly one of each pair is visible, chosen from the WebView's
	           	// history.
	           	findViewById(R.id.progress1).setVisibility(View.GONE);
	           	if(view.canGoBack())
	           	{
	           		findViewById(R.id.shop_back).setVisibility(View.VISIBLE);
	           		findViewById(R.id.shop_back_disabled).setVisibility(View.GONE);    		
	           	}
	           	else
	           	{
	           		findViewById(R.id.shop_back).setVisibility(View.GONE);
	           		findViewById(R.id.shop_back_disabled).setVisibility(View.VISIBLE);
	           	}
	           	
	           	if(view.canGoForward())
	           	{
	           		findViewById(R.id.shop_forward).setVisibility(View.VISIBLE);
	           		findViewById(R.id.shop_forward_disabled).setVisibility(View.GONE);  		
	           	}
	           	else
	           	{
	           		findViewById(R.id.shop_forward).setVisibility(View.GONE);
	           		findViewById(R.id.shop_forward_disabled).setVisibility(View.VISIBLE);
	           	}
	          
	        }

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon)
	        {
	        	super.onPageStarted(view, url, favicon);
	        	findViewById(R.id.progress1).setVisibility(View.VISIBLE);
	        }

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	        			// Markers match as substrings anywhere in the URL and are checked in
	        			// order, so a URL holding both formsubmit=1 and ext=1 only records the
	        			// registration. Registration and decline set a preference flag and return
	        			// false, so the WebView still loads the page. Only ext=1 URLs leave the
	        			// WebView, and a missing handler for them is only logged.
	        			if(url.contains("formsubmit=1"))
	        			{
	        				// registered user
	        				Analytics.setPreferenceFlag(getApplicationContext(), AppConstants.optInKey);
	            			AppEventsLogger logger = AppEventsLogger.newLogger(ShopActivity.this);
	            			logger.logEvent("ShopRegistered");
	        			}
	        			else if(url.contains("nothanks=1"))
	        			{
	        				// user declined
	        				Analytics.setPreferenceFlag(getApplicationContext(), AppConstants.noThanksKey);
	        			}
	        			else if(url.contains("ext=1"))
	        			{
	        				// external link, opened outside the app
	        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                	    try {
	                	        startActivity(intent);
	                	    } catch (ActivityNotFoundException e) {
	                	        e.printStackTrace();
	                	    }
	                	    
	                	    return true;
	        			}

	        			// let the WebView load the URL
						return false; 
	        }	              
	    });
	    
	}

	

	@Override
	protected void onResume()
	{
		super.onResume();
		// The activity has become visible (it is now "resumed").
		
		
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The activity is about to become visible.
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// The activity is no longer visible (it is now "stopped")
		
	}
	
	
	
	
}
