/*
 * Builds the interact screen: it inflates the layout, labels each row from AppStrings with the
 * host's typefaces, and wires each row to a click handler that logs an Analytics event before
 * opening a share sheet, a browser, another app or a HomeActivity screen. onCreateView calls the
 * bind methods first because the visibility checks that follow read the row fields those methods
 * assign. It then hides rows whose target app is not installed or whose mode flag is off. Up to
 * nine preference-driven links are shown with optional badges, whose versions are tracked in the
 * same preferences. buildLogFile dumps this process's logcat lines to a per-day file that the
 * send-logs row attaches to an email chooser.
 */
package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class InteractFragment extends Fragment {
    /**
     * These rows are kept as fields because onCreateView changes their visibility after the bind
     * methods have assigned them. Each one stays null until its bind method runs.
     */
    private RelativeLayout twitterLayout, followUsLayout, facebookLayout, vkLayout, whatsappLayout, lineLayout, googlePlusShareLayout, instructionsLayout, likeUsLayout, feedbackLayout, followGoogleLayout, emailLayout;
    /**
     * Indexed by link number 1 to 9, so the number stored in a row's tag maps straight to its
     * slot. Slot 0 is never filled.
     */
    private RelativeLayout [] dynamicLayouts;
    /**
     * A slot is filled only for a link whose badge is shown, which is why the click handler checks
     * the slot for null before hiding it.
     */
    private ImageView[] dynamicBadges;
    /**
     * Holds the target URL for each link number, read from the preference interactlink<i>_url when
     * that row is made visible.
     */
    private String [] dynamicUrls;

    /**
     * Wires the Google+ share row to a PlusShare intent carrying the Twitter share text and the
     * app page URL. Any failure while building or starting that intent is only printed, so the tap
     * then has no visible effect.
     */
    private void bindGooglePlusShare(View view) {
        googlePlusShareLayout = view.findViewById(R.id.interact_screen_GooglePlusShareRelativeLayout);
        googlePlusShareLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Google+ Button Clicked");
                    // Launch the Google+ share dialog.
                    Intent shareIntent = new PlusShare.Builder(getActivity())
                            .setType("text/plain")
                            .setText(AppStrings.shareTwitterMessage)
                            .setContentUrl(Uri.parse(AppStrings.appPageUrl))
                            .getIntent();
                    startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Looks up nine social and support rows and gives each a listener that logs its own Analytics
     * label before acting. The feedback, email, Facebook and like handlers cast getActivity() to
     * HomeActivity, so the fragment must be hosted by that activity. The VK, WhatsApp, Twitter and
     * LINE rows hand off to Analytics helpers instead.
     */
    private void bindSocialButtons(View view) {
        feedbackLayout = view.findViewById(R.id.interact_screen_sendFeedback_RelativeLayout);
        facebookLayout = view.findViewById(R.id.interact_screen_facebookRelativeLayout);
        likeUsLayout = view.findViewById(R.id.interact_screen_likeUs_RelativeLayout);
        vkLayout = view.findViewById(R.id.interact_screen_vkRelativeLayout);
        whatsappLayout = view.findViewById(R.id.interact_screen_whatsappRelativeLayout);
        twitterLayout = view.findViewById(R.id.interact_screen_twitterRelativeLayout);
        followGoogleLayout = view.findViewById(R.id.interact_screen_followUsGoogle_RelativeLayout);
        emailLayout = view.findViewById(R.id.interact_screen_emailRelativeLayout);
        lineLayout = view.findViewById(R.id.interact_screen_lineRelativeLayout);

        followGoogleLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Follow Google+ Button Clicked");
                // Passes the configured publisher account to openGooglePlusProfile, which falls
                // back to a browser page when the Google+ app is not installed.
                openGooglePlusProfile(AppStrings.publisherAccountId);
            }
        });

        feedbackLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "FAQs & Support Button Clicked");
                ((HomeActivity)getActivity()).openSupport();
            }
        });

        emailLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Share Email Button Clicked");
                ((HomeActivity)getActivity()).shareByEmail();
            }
        });

        facebookLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Share Facebook Button Clicked");
                ((HomeActivity)getActivity()).shareOnFacebook();
            }
        });

        likeUsLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Like Us on Facebook Button Clicked");
                ((HomeActivity) getActivity()).openFacebookPage();
            }
        });

        vkLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Share VK Button Clicked");
                Analytics.shareOnVk(getActivity());
            }
        });

        whatsappLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Share WhatsApp Button Clicked");
                Analytics.shareOnWhatsApp(getActivity());
            }
        });

        twitterLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Share Twitter Button Clicked");
                Analytics.shareOnTwitter(getContext());
            }
        });

        lineLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Share LINE Button Clicked");
                Analytics.shareOnLine(getActivity());
            }
        });

    }

    /**
     * Wires the follow-on-Twitter row to a browser view of a fixed profile URL. If starting the
     * activity throws, for example because no app handles the URI, a short retry toast is shown
     * instead.
     */
    private void bindFollowUsTwitter(View view) {
        followUsLayout = view.findViewById(R.id.interact_screen_followUs_RelativeLayout);
        followUsLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Follow Us on Twitter Button Clicked");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("http://twitter.com/exampleapps"));
                    getActivity().startActivity(browserIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), AppStrings.errorMessageRetry, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens the instructions page in a browser. The URL is read from the activity preferences
     * under AppConstants.instructionLinkUrl and falls back to AppStrings.supportArticleUrl when
     * that key was never stored. A failed start is only printed.
     */
    private void bindInstructions(View view) {
        instructionsLayout = view.findViewById(R.id.interact_screen_instructions_RelativeLayout);
        instructionsLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Instructions Button Clicked");
                SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(prefs.getString(AppConstants.instructionLinkUrl, AppStrings.supportArticleUrl)));
                try {
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens AppStrings.termsUrl in a browser. termsLayout is a local because nothing else changes
     * this row after binding.
     */
    private void bindTerms(View view) {
        RelativeLayout termsLayout = view.findViewById(R.id.interact_screen_termsRelativeLayout);
        termsLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Terms & Conditions Button Clicked");
                SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(AppStrings.termsUrl));
                try {
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Bound only when AppStrings.sessionLogsOption is 1. In that case the row is made visible here;
     * otherwise it keeps the visibility from the layout.
     */
    private void bindSessionLogs(View view) {
        RelativeLayout sessionLogsLayout = view.findViewById(R.id.interact_screen_sessionLogs_RelativeLayout);
        sessionLogsLayout.setVisibility(View.VISIBLE);
        sessionLogsLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a single attachment to the support address through a chooser. Any
                // exception while building the file, forming the URI or starting the chooser shows
                // the retry toast.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@apps.example"});
                try {
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Logs: " + AppStrings.appName);

                    // Click handlers run on the main thread, so the whole logcat dump is read and
                    // written here before the chooser appears.
                    File tempLog = buildLogFile();
                    ArrayList<Uri> uris = new ArrayList<>();
                    // The URI carries only the file name under this package's provider authority.
                    // A content provider registered for that authority must map the name to the
                    // file written in getFilesDir(), and receiving apps never see a file path.
                    Uri logUri = Uri.parse("content://com.elneria.painrelief.pro.provider" + "/" + tempLog.getName());
                    uris.add(logUri);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uris);

                    startActivity(Intent.createChooser(sharingIntent, AppStrings.shareViaEmailLabel));

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), AppStrings.errorMessageRetry, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Writes a snapshot of the device log, filtered to this process, and returns its File. The
     * name is the current day in yyyy-MM-dd followed by systemLog.txt, so repeated calls on the
     * same day replace one file. The File is returned even when an IOException was caught; in that
     * case a toast shows the exception and the file may not exist.
     */
    public File buildLogFile(){
        Date curDate = new Date();
        // A fixed locale keeps the formatted date part of the file name independent of the
        // device's locale settings.
        String DateToStr = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(curDate);

        String filename = DateToStr + "systemLog.txt";
        File internalFile = new File(getActivity().getFilesDir(), filename);

        if (internalFile.exists())
            internalFile.delete();

        int pid = android.os.Process.myPid();
        try {
            // -d dumps the current buffer and exits instead of streaming, so the read loop below
            // ends. -v threadtime puts the pid and thread id on every line, and *:* selects every
            // tag at every priority.
            String command = "logcat -d -v threadtime *:*";
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;

            // Adds a header with the app version name, device model and Android release. Any
            // lookup failure is ignored, so the log lines are still written without the header.
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String appVersion = pInfo.versionName;
                String androidVersion = Build.VERSION.RELEASE;

                log.append("for Android : " + appVersion + "\n" +Build.MODEL + " " +androidVersion);
                log.append("\n");

            } catch (Exception e) {
            }

            // keep only the lines of this process
            while ((line = bufferedReader.readLine()) != null) {
                if(line != null) {
                    // This is a plain substring test. With pid 4321, a threadtime line whose pid
                    // column reads 4321 is kept, and so is any other line whose text contains
                    // those four digits.
                    if (line.contains(String.valueOf(pid))) {
                        log.append(line);
                        log.append("\n");
                    }
                }
            }
            bufferedReader.close();
            process.destroy();

            // The finally block closes the writer even when write throws. That IOException then
            // reaches the outer catch and shows a toast.
            FileWriter fileWriter = new FileWriter(internalFile);
            try {
                fileWriter.write(log.toString());
            } finally {
                fileWriter.close();
            }

        } catch (IOException e) {
            Toast.makeText(getActivity().getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
        }

        try {
            // Asks logcat to clear its buffer after the dump, so the next export starts with lines
            // logged after this one. The process is not waited for, and a launch failure only
            // shows a toast.
            Runtime.getRuntime().exec("logcat -c");

        } catch (IOException e) {
            Toast.makeText(getActivity().getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
        }
        return internalFile;
    }

    /**
     * Sets up the two header buttons from the purchase flag in the activity preferences. For a
     * purchased app, the left button becomes a rate star once sessionCount reaches
     * showSharingStarAfter. With a threshold of 5 it shows from the fifth session on, and a
     * threshold of 0 keeps it hidden. Without a purchase the button keeps its layout image and
     * opens the unlock screen.
     */
    public void setupHeaderButtons(View view) {
        final HomeActivity homeActivity = (HomeActivity)this.getActivity();
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Captured once, so a purchase made while this view exists does not change what the left
        // button does until the view is created again.
        final boolean purchased = prefs.getBoolean(AppConstants.purchasedPrefKey, false);

        ImageButton leftButton = view.findViewById(R.id.unlockImageButton);
        if (purchased) {
            int showSharingStarAfter = prefs.getInt(AppConstants.showSharingStarAfter, 0);
            if ((showSharingStarAfter > 0)&&(showSharingStarAfter <= prefs.getInt(AppConstants.sessionCount, 0))) {
                leftButton.setImageResource(R.drawable.listen_star_symbol);
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.GONE);
            }
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(purchased) {
                    Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Rate Button Clicked");
                    homeActivity.openReviewScreen();
                } else {
                    Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Lock Button Clicked");
                    homeActivity.showUnlockScreen(false);
                }
            }
        });

        ImageButton shareButton = view.findViewById(R.id.shareImageButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Share Button Clicked");
                homeActivity.openShareScreen();
            }
        });
    }

    /**
     * First tries the Google+ app's URL gateway activity by explicit class name, passing the
     * account as an extra. If that app is not installed, the ActivityNotFoundException leads to
     * the account's posts page in a browser.
     */
    public void openGooglePlusProfile(String account){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.google.android.apps.plus","com.google.android.apps.plus.phone.UrlGatewayActivity");
            intent.putExtra("customAppUri", account);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + account + "/posts"));
            startActivity(browserIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.layout_interact_fragment, container, false);
        HomeActivity homeActivity = (HomeActivity)this.getActivity();

        TextView title = v.findViewById(R.id.title_interact);
        // Typefaces are read from the host HomeActivity, so the fragment must be attached to that
        // activity before its view is created.
        title.setTypeface(((HomeActivity)this.getActivity()).typefaceThin);
        title.setText(AppStrings.interactLabel);

        Button moreAppsButton = v.findViewById(R.id.interact_screen_moreAppsButtons);
        moreAppsButton.setText(AppStrings.moreHypnosisAppsLabel);
        moreAppsButton.setTypeface(homeActivity.typefaceLight);

        // Opens the store search URL from AppStrings with a plain ACTION_VIEW intent, letting the
        // system choose the handling app.
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "Interact Screen Clicks", "More Hypnosis Apps Clicked");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppStrings.marketSearchUrl));
                startActivity(intent);
            }
        });

        // These bind calls must come before the visibility checks further down. Those checks read
        // instructionsLayout, facebookLayout, googlePlusShareLayout, twitterLayout, followUsLayout
        // and the other row fields that these calls assign.
        bindSocialButtons(v);
        bindGooglePlusShare(v);
        bindFollowUsTwitter(v);
        bindInstructions(v);
        bindTerms(v);
        // The session logs row becomes visible and clickable only when sessionLogsOption is 1. Its
        // label is set further down either way.
        if(AppStrings.sessionLogsOption == 1) {
            bindSessionLogs(v);
        }

        TextView forMeLabel = v.findViewById(R.id.interact_section1);
        forMeLabel.setTypeface(homeActivity.typefaceMedium);
        forMeLabel.setText(AppStrings.justForYouLabel);

        TextView forMorePleaseLabel = v.findViewById(R.id.interact_section2);
        forMorePleaseLabel.setTypeface(homeActivity.typefaceMedium);
        forMorePleaseLabel.setText(AppStrings.wantToHearLabel);

        TextView shareExperienceLabel = v.findViewById(R.id.interact_section3);
        shareExperienceLabel.setTypeface(homeActivity.typefaceMedium);
        shareExperienceLabel.setText(AppStrings.shareWithFriendsLabel);

        TextView instructionsTextView = v.findViewById(R.id.interact_screen_instructionsTextView);
        instructionsTextView.setTypeface(homeActivity.typefaceMedium);
        instructionsTextView.setText(AppStrings.instructionsForUseLabel);

        TextView emailTextView = v.findViewById(R.id.interact_email_title);
        emailTextView.setTypeface(homeActivity.typefaceMedium);
        emailTextView.setText(AppStrings.shareEmailLabel);

        TextView facebookTextView = v.findViewById(R.id.interact_facebook_title);
        facebookTextView.setTypeface(homeActivity.typefaceMedium);
        facebookTextView.setText(AppStrings.shareFacebookLabel);

        TextView vkTextView = v.findViewById(R.id.interact_vk_title);
        vkTextView.setTypeface(homeActivity.typefaceMedium);
        vkTextView.setText(AppStrings.shareVkLabel);

        TextView whatsappTextView = v.findViewById(R.id.interact_whatsapp_title);
        whatsappTextView.setTypeface(homeActivity.typefaceMedium);
        whatsappTextView.setText(AppStrings.shareWhatsAppLabel);

        TextView lineTextView = v.findViewById(R.id.interact_line_title);
        lineTextView.setTypeface(homeActivity.typefaceMedium);
        lineTextView.setText(AppStrings.shareLineLabel);

        TextView googlePlusTextView = v.findViewById(R.id.interact_googlePlusShare_title);
        googlePlusTextView.setTypeface(homeActivity.typefaceMedium);
        googlePlusTextView.setText(AppStrings.sharePlusLabel);

        TextView twitterTextView = v.findViewById(R.id.interact_twitter_title);
        twitterTextView.setTypeface(homeActivity.typefaceMedium);
        twitterTextView.setText(AppStrings.shareTwitterLabel);

        TextView likeUsOnFacebookTextView = v.findViewById(R.id.interact_likeUs_facebookTitle);
        likeUsOnFacebookTextView.setTypeface(homeActivity.typefaceMedium);
        likeUsOnFacebookTextView.setText(AppStrings.likeFacebookLabel);

        TextView followUsOnTwitterTextView = v.findViewById(R.id.interact_screen_followTwitter_textView);
        followUsOnTwitterTextView.setTypeface(homeActivity.typefaceMedium);
        followUsOnTwitterTextView.setText(AppStrings.followTwitterLabel);

        TextView followUsOnGoogleTextView = v.findViewById(R.id.interact_screen_followGoogle_textView);
        followUsOnGoogleTextView.setTypeface(homeActivity.typefaceMedium);
        followUsOnGoogleTextView.setText(AppStrings.followPlusLabel);

        TextView feedbackTextView = v.findViewById(R.id.interact_screen_feedbackTextView);
        feedbackTextView.setTypeface(homeActivity.typefaceMedium);
        feedbackTextView.setText(AppStrings.supportAndFaqsLabel);

        TextView sessionLogsTextView = v.findViewById(R.id.interact_screen_sessionLogsTextView);
        sessionLogsTextView.setTypeface(homeActivity.typefaceMedium);
        sessionLogsTextView.setText(AppStrings.sendLogsLabel);

        TextView termsLabelTextView = v.findViewById(R.id.interact_terms_title);
        termsLabelTextView.setText(AppStrings.termsAndConditionsLabel);

        // Runs after the labels are set and reads the purchase state fresh from preferences each
        // time the view is created.
        setupHeaderButtons(v);

        // A single editor serves all nine link iterations. Each apply() inside the loop updates
        // the in-memory preferences at once, so the showBadge read that follows sees the value
        // just written.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Only an explicit 0 stored under showInstructionLink hides the row. instructionsLayout
        // was assigned by bindInstructions above.
        if(prefs.getInt(AppConstants.showInstructionLink, 1) == 0) { // default 1: show link
            instructionsLayout.setVisibility(View.GONE);
        }

        // show dynamic links
        dynamicLayouts = new RelativeLayout[10];
        dynamicUrls = new String[10];
        dynamicBadges = new ImageView[10];
        // Each link i from 1 to 9 finds its views by composed resource names such as
        // interact_screen_dynamic3_RelativeLayout. The layout in AppStrings.packageName must
        // therefore declare all nine rows with ids of this form.
        for(int i = 1; i <= 9; i++) {
            String dynamicLayoutId = "interact_screen_dynamic" + i + "_RelativeLayout";
            int dLId = getResources().getIdentifier(dynamicLayoutId, "id", AppStrings.packageName);
            dynamicLayouts[i] = v.findViewById(dLId);

            // A link is shown when its appids preference is * or passes Analytics.isValidAppId.
            // Otherwise its row keeps the layout's visibility and gets no listener.
            String dynamicLinkAppIds = prefs.getString("interactlink"+i+"_appids", "");
            if(dynamicLinkAppIds.equals("*") || Analytics.isValidAppId(dynamicLinkAppIds)) {
                String dynamicTextViewId = "interact_screen_dynamic" + i + "TextView";
                int dTVId = getResources().getIdentifier(dynamicTextViewId, "id", AppStrings.packageName);
                TextView dynamicTextTextView = v.findViewById(dTVId);

                dynamicTextTextView.setTypeface(homeActivity.typefaceMedium);
                dynamicTextTextView.setText(prefs.getString("interactlink"+i+"_text", ""));
                dynamicUrls[i] = prefs.getString("interactlink"+i+"_url", "");

                dynamicLayouts[i].setVisibility(View.VISIBLE);
                // The tag carries the link number to the click listener, which parses it back to
                // index dynamicUrls and dynamicBadges.
                dynamicLayouts[i].setTag(i);

                // When the remote badge version is newer, step the local version up
                // and take over the remote badge flag.
                int localBadgeVersion = prefs.getInt("local"+i+"_badgeversion", 0);
                int livebadgeVersion = prefs.getInt("interactlink"+i+"_badgeversion", 0);

                // The local version rises by only one per view creation. With local 0 and live 3,
                // the first creation stores 1, and the remote showbadge flag is copied again on
                // each of the next two creations until local reaches 3. After that, a badge
                // cleared by a click stays cleared until the live version rises again.
                if((livebadgeVersion > 0) && (localBadgeVersion < livebadgeVersion)) {
                    editor.putInt("local"+i+"_badgeversion",  (localBadgeVersion + 1));

                    if(prefs.getInt("interactlink"+i+"_showbadge", 0) == 1)
                        editor.putInt("showBadge"+i , 1);
                    else
                        editor.putInt("showBadge"+i , 0);

                    editor.apply();
                }

                // The badge view is looked up inside this link's row only when its flag is 1,
                // which leaves the other slots null.
                if (prefs.getInt("showBadge" + i, 0) == 1) {
                    String dynamicLayoutBadgeId = "interact_screen_dynamic" + i + "Badge";
                    int dBId = getResources().getIdentifier(dynamicLayoutBadgeId, "id", AppStrings.packageName);
                    dynamicBadges[i] = dynamicLayouts[i].findViewById(dBId);
                    dynamicBadges[i].setVisibility(View.VISIBLE);
                }

                // The same code is used for every visible link. It relies on the clicked view's
                // tag rather than the loop variable to know which link it serves.
                dynamicLayouts[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                    try {
                        // getTag() holds the Integer set above. Any parse or lookup failure falls
                        // to the outer catch, and the tap then does nothing.
                        int linkId = Integer.parseInt(view.getTag().toString());

                            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            // The badge flag is cleared before the link opens. The badge therefore
                            // stays hidden on later creations unless a newer badge version copies
                            // the flag back.
                            editor.putInt("showBadge" + linkId, 0);
                            editor.apply();

                            // The event label includes the full link URL, so each link is counted
                            // under its own label.
                            Analytics.logEvent(getActivity(), "Interact Screen Clicks", "Link: " + dynamicUrls[linkId]);
                            if (dynamicBadges != null && dynamicBadges[linkId] != null)
                                dynamicBadges[linkId].setVisibility(View.GONE);

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(dynamicUrls[linkId]));

                            try {
                                getActivity().startActivity(browserIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                        }
                });
            }
        }

        // When sessionCounter is 0, the two Facebook rows show only if the Facebook app is
        // installed and facebookMode is 1. In any other case they are always hidden, and so is
        // the Google+ share row.
        if(AppStrings.sessionCounter == 0) {
            if (!Analytics.isAppInstalled(getActivity(), "com.facebook.katana") || AppStrings.facebookMode != 1) {
                facebookLayout.setVisibility(View.GONE);
                likeUsLayout.setVisibility(View.GONE);
            }
        } else {
            facebookLayout.setVisibility(View.GONE);
            googlePlusShareLayout.setVisibility(View.GONE);
            likeUsLayout.setVisibility(View.GONE);
        }

        // The Twitter share row and the follow row share one gate: both need the Twitter app
        // installed and twitterMode equal to 1.
        if (!Analytics.isAppInstalled(getActivity(), "com.twitter.android") || AppStrings.twitterMode != 1) {
            twitterLayout.setVisibility(View.GONE);
            followUsLayout.setVisibility(View.GONE);
        }

        // The WhatsApp, LINE and VK rows each need their app installed and their own mode flag at
        // 1. The VK row is gated by playMode.
        if (!Analytics.isAppInstalled(getActivity(), "com.whatsapp") || AppStrings.whatsAppMode != 1) {
            whatsappLayout.setVisibility(View.GONE);
        }

        if (!Analytics.isAppInstalled(getActivity(), "jp.naver.line.android") || AppStrings.lineMode != 1) {
            lineLayout.setVisibility(View.GONE);
        }

        if (!Analytics.isAppInstalled(getActivity(), "com.vkontakte.android") || AppStrings.playMode != 1) {
            vkLayout.setVisibility(View.GONE);
        }

        return v;
    }

}
