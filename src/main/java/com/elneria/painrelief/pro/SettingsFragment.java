/*
 * Shows the settings screen as a list of eight fixed rows built by the inner adapter from the
 * activity's private preferences, with a footer holding restore and Facebook buttons and a sliding
 * side panel that opens over the list for sub-choices. Rows with a switch write their preference
 * directly, through a confirmation dialog while audio plays, or send an unpurchased user to the
 * unlock screen. The prefs and prefsEditor fields are shared by every row and are assigned in
 * onCreateView and reloadData, so they must be set before the adapter draws. The close button's
 * tag tells the screen apart from the open side panel, and pendingPurchase carries a booster
 * attempt across a purchase until userPurchased consumes it.
 */
package com.elneria.painrelief.pro;

import CustomComponents.MySwitch;
import CustomComponents.SlidingPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics;

public class SettingsFragment extends Fragment implements PromptDialog.DialogListener {

    /**
     * The list that hosts the eight setting rows plus a zero-height header and the footer; the tag
     * lookups in the adapter search its current children.
     */
    private ListView settingsList;

    /**
     * Replaced by reloadData, so code that holds an older reference keeps driving a list that no
     * longer uses it.
     */
    private SettingsAdapter adapter;

    private SlidingPanel slideMenu;

    /**
     * Activity-private preferences read by every row; each default passed at a read must match the
     * one used elsewhere for the same key, or rows and dialogs disagree on the starting state.
     */
    private SharedPreferences prefs;

    /**
     * One editor shared by all switch handlers and dialog results; the restore button and
     * reloadData swap in a fresh one.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Title shown once the side panel opens; each submenu row sets it before calling
     * showBackButton, which reads it 300 ms later.
     */
    String pendingTitle;

    TextView titleView;

    /**
     * Its tag is 1 while the list is showing (a click closes the screen) and 2 while the side
     * panel is open (a click goes back to the list).
     */
    ImageButton closeButton;

    /**
     * True only between a booster switch attempt by an unpurchased user and the next userPurchased
     * call; the audio instructions path sets it false.
     */
    public boolean pendingPurchase;


    // Resets the switch to the stored preference value after a short delay
    private void setSwitchFromPref(final MySwitch toggle, final String key, final boolean defaultValue) {
        // The delay is 400 ms on a Handler bound to the calling thread's looper, which is the main
        // thread when called from the switch listeners, so the switch is redrawn from the stored
        // value after the touch has finished moving it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggle.setChecked(prefs.getBoolean(key, defaultValue));
            }
        }, 400);
    }



    /**
     * Assumes the host is a HomeActivity; any other host makes the cast throw.
     */
    private void openUnlockMenu() {
        ((HomeActivity) getActivity()).showUnlockScreen(true);
    }

    public void refreshList(){
        // Makes the ListView call getView again for the visible rows, so each row re-reads its
        // preference.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogCancelled(boolean confirm, int identifier) {
    }

    @Override
    public void onDialogResult(boolean confirm, int identifier) {
        // Read before either branch because both the delay-ending branch and the reload at the end
        // use it.
        AppState playActivity = ((HomeActivity) getActivity()).listenFragment;
        // The dialog does not carry the switch state, so the stored flag is inverted instead. The
        // identifier instructionsPromptCode marks the audio instructions prompt.
        if (identifier == AppConstants.instructionsPromptCode) { // instructions on?
            prefsEditor.putBoolean(AppConstants.instructionsOn,!prefs.getBoolean(AppConstants.instructionsOn,true));
        } else if (identifier == AppConstants.delayEndingPromptCode) { // awaken on?
            prefsEditor.putBoolean(AppConstants.awakenOn,!prefs.getBoolean(AppConstants.awakenOn,true));
            // Confirming the delay-ending prompt also resets the play count to one and stops
            // looping, so the play count row then shows the numberOne label.
            prefsEditor.putInt(AppConstants.voiceLoop,1);
            playActivity.looping = false;
        }
        // apply updates the in-memory preferences at once and writes to disk later, so
        // reloadSettings and the redraw below already see the flipped value.
        prefsEditor.apply();
        playActivity.reloadSettings();
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs when a purchase completes; the booster is switched on only if the purchase began from
     * the booster switch. Example: an unpurchased user taps the booster with headphones in,
     * pendingPurchase becomes true, and after buying hypnoticEnabled is stored true and the
     * booster starts if a session is playing. The same headphone rule as the switch applies,
     * showing the warning instead when it fails.
     */
    public void userPurchased() {
        if(pendingPurchase){
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            if(Analytics.isHeadphonesConnected(audioManager) || AppStrings.boosterWithoutHeadphonesOption == 1){
                prefsEditor.putBoolean(AppConstants.hypnoticEnabled, true);
                prefsEditor.apply();
                AppState playActivity = ((HomeActivity)getActivity()).listenFragment;
                playActivity.prepareBooster();
                // The booster starts now only if a session has started, is playing and the play
                // button component reports playing; otherwise prepareBooster only readies it.
                if(playActivity.isSessionStarted() && playActivity.isPlaying()){
                    if(getPlayer().getPlayButtonComponent().isPlaying()){
                        playActivity.startBooster();
                    }
                }
            } else{
                // headphones not plugged in while user tries to enable booster mode
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(AppStrings.headphonesRequiredTitle);
                builder.setMessage(AppStrings.headphonesRequiredMessage);
                builder.setPositiveButton(AppStrings.okLabel, null);
                builder.show();
            }
        }
        // Cleared on every call, whatever branch ran, so a later purchase callback cannot enable
        // the booster a second time.
        pendingPurchase = false;
        Log.d("CVB_LOG:", "userPurchased()");
        // Rebuilding the adapter lets the rows redraw against the new purchase state.
        reloadData();
    }


    /**
     * Re-reads the preferences and installs a new adapter so every row is rebuilt. Any exception,
     * such as a null activity after detach or a null list before onCreateView, is printed and
     * swallowed, leaving the old state in place.
     */
    public void reloadData(){
        Log.d("CVB_LOG:","ReloadData()");

        try{
            prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
            prefsEditor = getActivity().getPreferences(Activity.MODE_PRIVATE).edit();

            adapter = new SettingsAdapter();
            settingsList.setAdapter(adapter);
        } catch(Exception e){
            e.printStackTrace();
        }

    }


    public ServicePlayer getPlayer(){
        // Relies on the host being a HomeActivity, as the other helpers do.
        return ((HomeActivity) getActivity()).getServicePlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view tree in an order the rows depend on: header and footer are added, prefs
        // and prefsEditor are set, and only then is the adapter attached, since getView reads
        // prefs. The listeners that use closeButton are set before the field is assigned, which
        // works because they only run after this method returns.
        View view = inflater.inflate(R.layout.layout_settings, container, false);

        titleView = view.findViewById(R.id.title_settings);
        titleView.setText(AppStrings.settingsLabel);

        settingsList = view.findViewById(R.id.settings_listView);

        final HomeActivity activity = (HomeActivity) getActivity();

        // A header spacer converted from 0 dp, so it adds no visible height.
        View spacer = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) AppStrings.dpToPx(getActivity(), 0.0f));
        spacer.setLayoutParams(params);

        settingsList.addHeaderView(spacer);

        final View footer = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_settings_footer, null,false);
        // Pads the footer by 20 dp above and 70 dp below, converted to pixels for the device
        // density.
        footer.setPadding(0,(int)AppStrings.dpToPx(getActivity(), 20), 0, (int)AppStrings.dpToPx(getActivity(), 70));


        final Button restoreButton = footer.findViewById(R.id.settings_restoreButton);
        restoreButton.setBackgroundResource(R.drawable.white_button_bg);
        restoreButton.setTextColor(getResources().getColor(R.color.LIGHT_BLUE_TEXT));
        restoreButton.setText(AppStrings.restorePurchaseLabel);
        restoreButton.setTypeface(activity.typefaceLight);


        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Restore Button Clicked");
                // Reassigns the shared editor and stores showToast as 1 in the same activity
                // preferences before the restore call runs.
                prefsEditor = getActivity().getPreferences(Activity.MODE_PRIVATE).edit();
                prefsEditor.putInt("showToast", 1).apply();

                ((HomeActivity) getActivity()).restorePurchases();


            }
        });


        // Opens the Facebook page through the host activity; the button is hidden further down
        // when the Facebook app is not installed.
        final ImageButton facebookLikeButton = footer.findViewById(R.id.settings_fb_like);
        facebookLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Facebook Like Clicked");
                activity.openFacebookPage();
            }
        });

        settingsList.addFooterView(footer);

        prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
        prefsEditor = getActivity().getPreferences(Activity.MODE_PRIVATE).edit();

        // When hideRestoreOption is 1, the restore button is hidden.
        if(AppStrings.hideRestoreOption == 1){
            restoreButton.setVisibility(View.GONE);
        }

        // getApplicationInfo throws NameNotFoundException when no package with that name is
        // installed, which is the only case that hides the like button.
        try{
            getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
        } catch(PackageManager.NameNotFoundException e){
            facebookLikeButton.setVisibility(View.GONE);
        }

        adapter = new SettingsAdapter();
        settingsList.setAdapter(adapter);


        // The side panel is attached to the settings frame and starts with menu content identifier
        // -1; the rows later swap in identifiers 10 to 14 (background, delay ending, induction,
        // play count, awaken) before opening it.
        FrameLayout frame = view.findViewById( R.id.settings_frameLayout );
        slideMenu = new SlidingPanel(getActivity());
        slideMenu.setMode(1);
        slideMenu.setTouchModeAbove(1);
        slideMenu.setBehindOffsetRes(R.dimen.SlideMenuWidth);
        slideMenu.backgroundRes = R.drawable.plain_background;
        slideMenu.setFadeDegree(0.35f);
        slideMenu.attachToLayout(this, 1, frame, false);
        slideMenu.setMenuContent(R.layout.layout_side_menu_fragment, -1, this);

        // Rebinds all rows after the side menu closes, so choices made there show in the list. The
        // title and the close button are put back too, however the menu was closed.
        slideMenu.setOnClosedListener(new SlidingPanel.OnClosedListener() {

            @Override
            public void onClosed() {
                titleView.setText(AppStrings.settingsLabel);
                closeButton.setImageResource(R.drawable.close);
                closeButton.setTag(1);
                refreshList();
            }
        });
        // After a choice in the side panel, closes it if showing and refreshes only the four value
        // texts found by tag. A row that is not currently a child of the list is not found, and
        // that update is skipped.
        slideMenu.setOnContentClickListener(new SlidingPanel.OnContentClickListener() {
            @Override
            public void onContentClick(boolean isShowing) {
                if (isShowing) {
                    slideMenu.toggle();
                }
                adapter.setBackgroundText(settingsList);
                adapter.setDelayEndingText(settingsList);
                adapter.setPlayCountText(settingsList);
                adapter.setAwakenText(settingsList);
            }
        });

        closeButton = view.findViewById(R.id.settings_close);
        closeButton.setTag(1);
        // Tag 1 dismisses the whole screen through the activity; any other tag resets the title,
        // icon and tag to the list state and toggles the panel closed. A missing tag makes the
        // Integer unboxing throw, which the catch only prints.
        closeButton.setOnClickListener(new View.OnClickListener() {

            int buttonTag;

            @Override
            public void onClick(View view) {
                try{
                    buttonTag = (Integer) view.getTag();
                    if(buttonTag == 1){
                        Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Close Button Clicked");
                        activity.settingsFragment.dismiss();
                    } else{
                        titleView.setText(AppStrings.settingsLabel);
                        closeButton.setImageResource(R.drawable.close);
                        closeButton.setTag(1);
                        slideMenu.toggle();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Serves a fixed set of eight rows, where each position is one setting. getItem and getItemId
     * carry no data because every click is handled by listeners set per row in getView.
     */
    private class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Switches the header to back mode and opens the panel 300 ms later; pendingTitle must
         * already hold the title, and the tag 2 set here is what makes the close button go back
         * instead of closing.
         */
        public void showBackButton(){

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(pendingTitle);
                    closeButton.setImageResource(R.drawable.back);
                    closeButton.setTag(2);
                    slideMenu.toggle();
                }
            }, 300);

        }

        /**
         * Searches the given view for the delay-ending value text and does nothing if it is
         * absent. When the stored delay name equals hoursPlaceholder, the text is the hour count
         * from the picker value through formatHours; otherwise it is the stored name, or noneLabel
         * if none is stored.
         */
        public void setDelayEndingText(View view){
            final TextView detailTextView = view.findViewWithTag("TAG_TEXT_DELAY_ENDING");
            if(detailTextView != null){

                detailTextView.setVisibility(View.VISIBLE);
                String detailText = "";

                if(getActivity().getPreferences(Activity.MODE_PRIVATE).getString(AppConstants.backgroundDelayName,AppStrings.noneLabel).equals(AppStrings.hoursPlaceholder) ) {
                    detailText = Analytics.formatHours(prefs.getInt(AppConstants.backgroundDelayPicker,0));
                } else {
                    detailText = getActivity().getPreferences(Activity.MODE_PRIVATE).getString(AppConstants.backgroundDelayName,AppStrings.noneLabel);
                }

                detailTextView.setText(detailText);
                // Upper-cases whichever text was chosen, so both the hours and name cases display
                // in capitals.
                detailTextView.setText(detailTextView.getText().toString().toUpperCase());
            }
        }

        /**
         * Shows the stored background music name, or presetPureEmbraceName when none is stored, in
         * capitals.
         */
        public void setBackgroundText(View view){
            final TextView detailTextView = view.findViewWithTag("TAG_TEXT_BACKGROUND");
            if(detailTextView != null){
                detailTextView.setVisibility(View.VISIBLE);
                detailTextView.setText(getActivity().getPreferences(Activity.MODE_PRIVATE).getString(AppConstants.backgroundMusic,AppStrings.presetPureEmbraceName));
                detailTextView.setText(detailTextView.getText().toString().toUpperCase());
            }
        }

        /**
         * Shows onLabel or offLabel from awakenOn, which defaults to true, matching the default
         * used in onDialogResult.
         */
        public void setAwakenText(View view){
            final TextView valueText = view.findViewWithTag("TAG_TEXT_AWAKEN");
            if(valueText != null){
                valueText.setText((prefs.getBoolean(AppConstants.awakenOn,true)? AppStrings.onLabel:AppStrings.offLabel).toUpperCase());
                valueText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Maps the stored voiceLoop count to text: -1 shows loopLabel, 1 to 3 show the word
         * labels, and any other value shows its digits. Example: a stored 5 shows "5", and no
         * stored value shows numberOne because the default is 1.
         */
        public void setPlayCountText(View view){
            final TextView valueText = view.findViewWithTag("TAG_TEXT_PLAY_COUNT");
            if(valueText != null){

                valueText.setVisibility(View.VISIBLE);
                int lengthInt = getActivity().getPreferences(Activity.MODE_PRIVATE).getInt(AppConstants.voiceLoop,1);
                String lengthString = "";

                if(lengthInt == -1){
                    lengthString = AppStrings.loopLabel;
                    lengthString = lengthString.toUpperCase();
                } else if(lengthInt == 1){
                    lengthString = AppStrings.numberOne;
                    lengthString = lengthString.toUpperCase();
                } else if(lengthInt == 2){
                    lengthString = AppStrings.numberTwo;
                    lengthString = lengthString.toUpperCase();
                } else if(lengthInt == 3){
                    lengthString = AppStrings.numberThree;
                    lengthString = lengthString.toUpperCase();
                } else{
                    lengthString = String.valueOf(lengthInt);
                }

                valueText.setText(lengthString);
            }

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled across positions, so every setting on the row is reset below
            // before a position applies its own; a row reused from position 0 still has its switch
            // visible until that reset.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.layout_settings_list_item, null);
            }
            // A row collapsed below (induction or sharing) is reused for other positions too.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // Undoes a collapse made for a hidden row, since the reused view may have been the 1
            // px GONE row.
            convertView.setVisibility(View.VISIBLE);



            RelativeLayout v = convertView.findViewById(R.id.settings_screen_item_cell_relativeLayout);
            // Cleared so a recycled row does not keep the submenu click of the position it last
            // showed.
            v.setOnClickListener(null);

            final TextView primaryTextView = convertView.findViewById(R.id.settings_screen_item_primaryTextView);
            HomeActivity myActivity = (HomeActivity) getActivity();
            primaryTextView.setTypeface(myActivity.typefaceMedium);

            TextView detailTextView = convertView.findViewById(R.id.settings_screen_item_detail_textView);
            detailTextView.setVisibility(View.GONE);
            detailTextView.setTypeface(myActivity.typefaceRoman);

            TextView readMoreButton = convertView.findViewById(R.id.settings_screen_item_more_Button);
            readMoreButton.setPaintFlags(readMoreButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            readMoreButton.setVisibility(View.GONE);
            readMoreButton.setOnClickListener(null);
            // The label may contain the HTML entity &nbsp;, which a plain TextView would show
            // literally, so it is replaced with a space.
            readMoreButton.setText(AppStrings.learnMoreLabel.replace("&nbsp;", " "));
            // The tag is cleared so a reused row cannot be found under a previous position's tag
            // by the tag lookups.
            final TextView valueText = convertView.findViewById(R.id.settings_screen_item_value_textView);
            valueText.setVisibility(View.INVISIBLE);
            valueText.setTag(null);
            valueText.setTypeface(myActivity.typefaceMedium);

            final ImageView arrowImageView  = convertView.findViewById(R.id.settings_screen_item_arrow_imageView);
            arrowImageView.setVisibility(View.INVISIBLE);

            final MySwitch toggleSwitch  = convertView.findViewById(R.id.settings_screen_item_toggleSwtich);

            toggleSwitch.setSwitchTypeface(myActivity.typefaceMedium);
            toggleSwitch.setVisibility(View.VISIBLE);
            toggleSwitch.setTextOn(AppStrings.offLabel.toUpperCase());
            toggleSwitch.setTextOff(AppStrings.onLabel.toUpperCase());

            // Audio instructions row: a switch whose default is on.
            if(position == 0){
                primaryTextView.setText(AppStrings.audioInstructionsLabel);
                toggleSwitch.setChecked(prefs.getBoolean(AppConstants.instructionsOn,true));
            }

            // Booster row: a switch defaulting to off, with a description and a read-more link.
            if(position == 3){
                primaryTextView.setText(AppStrings.boosterTitle);
                toggleSwitch.setChecked(prefs.getBoolean(AppConstants.hypnoticEnabled,false));
                detailTextView.setVisibility(View.VISIBLE);
                detailTextView.setText(AppStrings.boosterDescription);
                readMoreButton.setVisibility(View.VISIBLE);
                readMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Read More Clicked");
                        // When loopOption is 1, the info URL is opened in a browser. The catch
                        // covers devices with no app that can handle the link. Otherwise the
                        // screen's close button is clicked.
                        if(AppStrings.loopOption == 1){
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(AppStrings.supportArticleUrlAlt));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else{
                            closeButton.performClick();
                        }
                    }
                });
            }

            // Awaken row: the tag must be on valueText before setAwakenText, because that helper
            // finds the text by tag inside this row.
            if(position == 4){
                primaryTextView.setText(AppStrings.awakenAtEndLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                valueText.setVisibility(View.VISIBLE);
                valueText.setTag("TAG_TEXT_AWAKEN");
                setAwakenText(convertView);
                arrowImageView.setVisibility(View.VISIBLE);
                valueText.setText((prefs.getBoolean(AppConstants.awakenOn,true)? AppStrings.onLabel:AppStrings.offLabel).toUpperCase());
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Awaken at End Menu Clicked");
                        // Loads side-panel content identifier 14, then opens the panel with the
                        // awaken title.
                        slideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 14,SettingsFragment.this);
                        pendingTitle = AppStrings.awakenAtEndLabel;
                        adapter.showBackButton();
                    }
                });
            }

            // Induction row: shows the stored induction music name, defaulting to
            // tensionReleaseLabel, and opens panel content 12.
            if(position == 1){
                primaryTextView.setText(AppStrings.inductionLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                valueText.setVisibility(View.VISIBLE);
                valueText.setText(getActivity().getPreferences(Activity.MODE_PRIVATE).getString(AppConstants.inductionMusic,AppStrings.tensionReleaseLabel));
                valueText.setText(valueText.getText().toString().toUpperCase());
                arrowImageView.setVisibility(View.VISIBLE);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Induction Menu Clicked");
                        slideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 12,SettingsFragment.this);
                        pendingTitle = AppStrings.inductionLabel;
                        adapter.showBackButton();
                    }
                });

                // A ListView still lays out a row that is GONE. The row is therefore also cut to 1
                // px so the induction row is hidden when inductionMenuOption is 0.
                if(AppStrings.inductionMenuOption == 0){
                    convertView.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, 1));
                    convertView.setVisibility(View.GONE);
                }

            }

            // Background row: the value text is filled by setBackgroundText through its tag and
            // opens panel content 10.
            if(position == 2){
                primaryTextView.setText(AppStrings.backgroundLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                valueText.setTag("TAG_TEXT_BACKGROUND");
                setBackgroundText(convertView);
                arrowImageView.setVisibility(View.VISIBLE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Background Menu Clicked");
                        slideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 10,SettingsFragment.this);
                        pendingTitle = AppStrings.backgroundLabel;
                        adapter.showBackButton();
                    }
                });
            }

            // Delay ending row: filled by setDelayEndingText and opens panel content 11.
            if(position == 5){
                primaryTextView.setText(AppStrings.delayEndingLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                valueText.setTag("TAG_TEXT_DELAY_ENDING");
                setDelayEndingText(convertView);
                arrowImageView.setVisibility(View.VISIBLE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Delay Ending Menu Clicked");
                        slideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 11,SettingsFragment.this);
                        pendingTitle = AppStrings.delayEndingLabel;
                        adapter.showBackButton();
                    }
                });
            }

            // Play count row: filled by setPlayCountText and opens panel content 13.
            if(position == 6){
                primaryTextView.setText(AppStrings.playCountLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                valueText.setTag("TAG_TEXT_PLAY_COUNT");
                setPlayCountText(convertView);
                arrowImageView.setVisibility(View.VISIBLE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Play Count Menu Clicked");
                        slideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 13,SettingsFragment.this);
                        pendingTitle = AppStrings.playCountLabel;
                        adapter.showBackButton();
                    }
                });
            }

            // Sharing row: a switch for shareStripEnabled, defaulting to on.
            if(position == 7){
                Log.d("CVB_LOG:", "Position 7");
                primaryTextView.setText(AppStrings.sharingPromptLabel);
                toggleSwitch.setChecked(prefs.getBoolean(AppConstants.shareStripEnabled,true));
                detailTextView.setVisibility(View.VISIBLE);
                detailTextView.setText(AppStrings.sharingPromptDescription);

                // The row is collapsed unless toShowShareSwitch has been stored as a non-zero
                // value; with no stored value it stays hidden.
                if(prefs.getInt(AppConstants.toShowShareSwitch, 0)==0){
                    convertView.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, 1));
                    convertView.setVisibility(View.GONE);
                }
            }

            // Drops any checked-change listener on the recycled switch; input on this row is
            // handled through the change-attempt listener set next.
            toggleSwitch.setOnCheckedChangeListener(null);

            // Captures this binding's position and switch. Positions 1, 2, 4, 5 and 6 match no
            // branch, so only the final apply runs for them.
            toggleSwitch.setOnChangeAttemptListener(new MySwitch.AttemptListener() {

                @Override
                public void onChangeAttempt(boolean isChecked) {
                    Log.d("CVB_LOG:", "ChangeAttempted");
                    AppStrings.logWarning(" checked change " + String.valueOf(isChecked));
                    AppState playActivity = ((HomeActivity)getActivity()).listenFragment;

                    // Only positions 0 and 3 are gated on the purchase flag; the sharing switch is
                    // written regardless.
                    boolean purchased = prefs.getBoolean(AppConstants.purchasedPrefKey, false);

                    if(position ==0){ // instructions button
                        if(purchased){
                            // While audio plays, changing instructions needs confirmation: the
                            // dialog is shown under tag "100" only if none is already open, and
                            // the switch is reset to the stored value until onDialogResult flips
                            // the flag.
                            if(playActivity.isPlaying()){

                                Fragment promptFrag = getFragmentManager().findFragmentByTag("100");
                                if(promptFrag == null){
                                    new PromptDialog(SettingsFragment.this, AppStrings.audioInstructionsRestartNotice, AppConstants.instructionsPromptCode, false).show(getFragmentManager(), "100");
                                    setSwitchFromPref(toggleSwitch, AppConstants.instructionsOn, true);
                                }
                            } else{
                                // When nothing is playing, the new value is stored at once and the
                                // player reloads its settings.
                                prefsEditor.putBoolean(AppConstants.instructionsOn,isChecked);
                                prefsEditor.apply();
                                playActivity.reloadSettings();
                            }
                        } else{
                            Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Audio Instructions opened Unlock Screen");
                            setSwitchFromPref(toggleSwitch, AppConstants.instructionsOn, true);

                            // Clearing the flag means a purchase made from this path will not also
                            // turn on the booster in userPurchased.
                            pendingPurchase = false;
                            // Clearing pendingPurchase just before makes a purchase started here
                            // leave the booster untouched in userPurchased.
                            openUnlockMenu();
                        }
                    }
                    else if(position == 3){ // Hypnotic button
                        if(purchased){

                            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                            Log.d("CVB_LOG:", "Headphone:" + Analytics.isHeadphonesConnected(audioManager));
                            // Turning the booster off is always allowed. Turning it on needs
                            // headphones unless boosterWithoutHeadphonesOption is 1; otherwise a
                            // warning is shown and the switch is reverted.
                            if(Analytics.isHeadphonesConnected(audioManager) || !isChecked || AppStrings.boosterWithoutHeadphonesOption == 1){
                                prefsEditor.putBoolean(AppConstants.hypnoticEnabled, isChecked);
                                prefsEditor.apply();
                                playActivity.onBoosterSettingChanged();
                                // Turning the booster off stops playback through the stop
                                // component when one exists.
                                if(!isChecked){

                                    if (getPlayer().getStopComponent() != null) {
                                        getPlayer().getStopComponent().stop();
                                    }
                                } else{

                                    // Turning it on prepares the booster and starts it at once
                                    // only during a started, playing session where the play or
                                    // pause component reports playing.
                                    playActivity.prepareBooster();
                                    if(playActivity.isSessionStarted() && playActivity.isPlaying()){
                                        if(getPlayer().getPlayButtonComponent().isPlaying() || getPlayer().getPauseComponent().isPlaying()){
                                            playActivity.startBooster();
                                        }
                                    }
                                }
                            } else{ // headphones not plugged in while user tries to enable booster mode
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(AppStrings.headphonesRequiredTitle);
                                builder.setMessage(AppStrings.headphonesRequiredMessage);
                                builder.setPositiveButton(AppStrings.okLabel, null);
                                builder.show();
                                // The switch is reverted to the stored value, which is still off
                                // because nothing was written in this branch.
                                setSwitchFromPref(toggleSwitch, AppConstants.hypnoticEnabled, false);
                            }

                        } else{

                            Analytics.logEvent(getActivity(), "Settings Screen Clicks", "Booster opened Unlock Screen");
                            setSwitchFromPref(toggleSwitch, AppConstants.hypnoticEnabled, false);

                            // Set so that userPurchased turns the booster on once the purchase
                            // completes.
                            pendingPurchase = true;
                            openUnlockMenu();
                        }
                    } else if(position == 7){
                        // The sharing switch writes its value directly, with no purchase or
                        // playback check.
                        prefsEditor.putBoolean(AppConstants.shareStripEnabled,isChecked);
                        prefsEditor.apply();
                    }
                    // Runs for every position, including those with no branch above.
                    prefsEditor.apply();


                }
            });

            return convertView;
        }

    }

}
