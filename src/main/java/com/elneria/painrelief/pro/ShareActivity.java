/*
 * Shows a share screen in which each button first logs an analytics event under "Share Screen
 * Clicks" and then hands off to a social or email share. Facebook share, Facebook like and email
 * sharing run in this class, Twitter, LINE, VK and WhatsApp go through Analytics helpers, and
 * Google+ builds a PlusShare intent inline. Labels come from AppStrings and the typeface from the
 * app's assets. The end of onCreate hides buttons based on installed packages, per-service mode
 * flags and sessionCounter, so the set of visible buttons is fixed when the screen is created.
 */
package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;

import java.util.List;

public class ShareActivity extends Activity
{

	/**
	 * Created in onCreate and used only by shareOnFacebook, which therefore must not run before
	 * onCreate.
	 */
	ShareDialog shareDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share);
		shareDialog = new ShareDialog(this);
		
		ImageButton closeButton = findViewById(R.id.popup_crossButton);
		// Closing also plays the slide-down exit animation, which is set right after finish so it
		// applies to this transition.
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "Close Button Clicked");
				finish();
				overridePendingTransition(R.anim.no_change, R.anim.slide_down);
			}
		});



		android.widget.Button facebookButton = findViewById(R.id.shareScreen_facebook);
		facebookButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "Facebook Share Clicked");
				shareOnFacebook();
			}
		});

        facebookButton.setText(AppStrings.shareFacebookLabel);

		
		ImageButton facebookLikeButton = findViewById(R.id.popup_fb_like);
		facebookLikeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "Facebook Like Clicked");
				openFacebookLike();
			}
		});
		
		
		android.widget.Button twitterButton = findViewById(R.id.shareScreen_twitter);
		
		twitterButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "Twitter Share Clicked");
				Analytics.shareOnTwitter(ShareActivity.this);
			}
		});
		twitterButton.setText(AppStrings.shareTwitterLabel);


        android.widget.Button lineButton = findViewById(R.id.shareScreen_line);

        lineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "LINE Share Clicked");
                Analytics.shareOnLine(ShareActivity.this);
            }
        });
        lineButton.setText(AppStrings.shareLineButtonLabel);
		
		android.widget.Button googlePlusButton = findViewById(R.id.shareScreen_googlePlus);
		googlePlusButton.setText(AppStrings.sharePlusLabel);
		// Any exception, including ActivityNotFoundException when no app can handle the intent, is
		// logged, and the screen stays open without telling the user.
		googlePlusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                try
                {
                    Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "Google+ Share Clicked");
                    Intent shareIntent = new PlusShare.Builder(ShareActivity.this)
                            .setType("text/plain")
                            .setText(AppStrings.shareTwitterMessage)
                            .setContentUrl(Uri.parse(AppStrings.appPageUrl))
                            .getIntent();
                    startActivity(shareIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
			}
		});

        android.widget.Button vkButton = findViewById(R.id.shareScreen_vk);
        vkButton.setText(AppStrings.shareVkButtonLabel);

        vkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "VK Share Clicked");
                Analytics.shareOnVk(ShareActivity.this);
            }
        });

        android.widget.Button whatsappButton = findViewById(R.id.shareScreen_whatsapp);
        whatsappButton.setText(AppStrings.shareWhatsAppButtonLabel);

        whatsappButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "WhatsApp Share Clicked");
                Analytics.shareOnWhatsApp(ShareActivity.this);
            }
        });
		
		android.widget.Button emailButton = findViewById(R.id.shareScreen_emailApp);
		emailButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(ShareActivity.this, "Share Screen Clicks", "Email Share Clicked");
				shareByEmail();
			}
		});
		emailButton.setText(AppStrings.shareEmailButtonLabel);
		
		Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Md.otf");
		// One light typeface is loaded and shared by all seven share buttons. It is applied after
		// the labels are set and before the visibility checks.
		Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Lt.otf");
		facebookButton.setTypeface(typefaceLight);
		twitterButton.setTypeface(typefaceLight);
		googlePlusButton.setTypeface(typefaceLight);
		emailButton.setTypeface(typefaceLight);
		vkButton.setTypeface(typefaceLight);
        whatsappButton.setTypeface(typefaceLight);
        lineButton.setTypeface(typefaceLight);
		
		// hide sharing options for apps that are not installed or are turned off
				if(AppStrings.sessionCounter == 0)
				{
					// With sessionCounter 0, both Facebook buttons show only if the Facebook app
					// is installed and facebookMode is 1.
					if(!Analytics.isAppInstalled(this, "com.facebook.katana") || AppStrings.facebookMode != 1)
					{
						facebookButton.setVisibility(View.GONE);
						facebookLikeButton.setVisibility(View.GONE);
					}
				}
				else
				{
					// Any sessionCounter other than 0 hides Google+, Facebook share and Facebook
					// like whether or not the apps are installed; the checks below still run for
					// the other buttons.
					googlePlusButton.setVisibility(View.GONE);
					facebookButton.setVisibility(View.GONE);
					facebookLikeButton.setVisibility(View.GONE);
				}
		
				
				// Each remaining button needs its app installed and its own mode flag equal to 1.
				// For example, Twitter with twitterMode 0 is hidden even when installed. GONE also
				// removes the button's layout space.
				if(!Analytics.isAppInstalled(this, "com.twitter.android") || AppStrings.twitterMode != 1)
				{
					twitterButton.setVisibility(View.GONE);
				}

                // The VK button is gated by AppStrings.playMode.
                if(!Analytics.isAppInstalled(this, "com.vkontakte.android") || AppStrings.playMode != 1)
                {
                    vkButton.setVisibility(View.GONE);
                }

                if(!Analytics.isAppInstalled(this, "com.whatsapp") || AppStrings.whatsAppMode != 1)
                {
                    whatsappButton.setVisibility(View.GONE);
                }

                if(!Analytics.isAppInstalled(this, "jp.naver.line.android") || AppStrings.lineMode != 1)
                {
                    lineButton.setVisibility(View.GONE);
                }
		
	}

    /**
     * Results from any activity started here are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Shares only the app page URL. When ShareDialog cannot show link content, the method returns
     * without showing anything or any message.
     */
    public void shareOnFacebook()
	{
    	AppStrings.logWarning("sharing facebook");


        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(AppStrings.appPageUrl))
                    .build();

            shareDialog.show(content);
        }

	}

	/**
	 * Tries the fb: page URI first. queryIntentActivities with MATCH_DEFAULT_ONLY lists the
	 * activities that can open it, and an empty list switches the data to the web page. If
	 * starting the activity still fails, the alternate retry message is shown as a toast.
	 */
	public void openFacebookLike()
	{
		AppStrings.logWarning("facebook like button click");
		Intent facebookLikeIntent = new Intent(Intent.ACTION_VIEW);
		facebookLikeIntent.setData(Uri.parse("fb://page/123456789012345"));
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(facebookLikeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// fall back to the web page when no Facebook app can open the page
		if(activities.size() == 0)
		{
			facebookLikeIntent.setData(Uri.parse("https://www.facebook.com/examplepage"));
		}
		
		try
		{
			startActivity(facebookLikeIntent);
		}
		catch(Exception e)
		{
			Toast.makeText(this, AppStrings.errorMessageRetryAlt, Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * The message/rfc822 type steers the chooser toward email apps. The subject is the short share
	 * message, and the body is HTML turned into styled text by Html.fromHtml. If no activity can
	 * take the chooser, the retry message is shown.
	 */
	public void shareByEmail()
	{
			AppStrings.logWarning("sharing email");
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
			
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppStrings.shareShortMessage);
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(AppStrings.shareHtmlMessage));
			
			try
			{
				this.startActivity(Intent.createChooser(emailIntent, AppStrings.shareViaEmailLabel));
			}
			catch (ActivityNotFoundException ex)
			{
				Toast.makeText(ShareActivity.this, AppStrings.errorMessageRetry, Toast.LENGTH_SHORT).show();
			}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}
	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onStop()
	{
		super.onStop();

	}
	
	
	
}
