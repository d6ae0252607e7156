/*
 * Runs the panel that sits behind the sliding content. It measures and lays out one behind view
 * and an optional secondary view, scrolls them by a scale factor for each side mode, and draws a
 * shadow, fade and selector next to a view passed in. showMenu swaps in a settings panel for one
 * menu type and builds that type's lists and a MenuAdapter, whose rows read the outer fields and
 * the activity's SharedPreferences. Row clicks and switch attempts either save preferences and
 * call AppState, or open a PromptDialog whose answer comes back through onDialogResult, with
 * selectedIndex and timePicker.selectedIndex carrying the pending choice. In the background-music
 * menu, clicks only set startRequested, stopRequested and playingIndex and refresh the list, and
 * getView then starts or stops the preview player and its timers; hiding this view or its window
 * stops any preview.
 */
package CustomComponents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.elneria.painrelief.pro.App;
import com.elneria.painrelief.pro.AppConstants;
import com.elneria.painrelief.pro.AppState;
import com.elneria.painrelief.pro.AppStrings;
import com.elneria.painrelief.pro.HoursPickerDialogFragment;
import com.elneria.painrelief.pro.HomeActivity;
import com.elneria.painrelief.pro.PromptDialog;
import com.elneria.painrelief.pro.R;
import com.elneria.painrelief.pro.ServicePlayer;
import com.elneria.painrelief.pro.SettingsFragment;
import analytics.Analytics;
import menu.CanvasTransformer;
import menu.ToggleListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being the behind container, it listens to three sources: the hours picker reports
 * through onValueChange, swipe rows report open and close through the SwipeListener methods, and
 * every PromptDialog built with this object reports through onDialogResult and onDialogCancelled.
 */
public class CustomViewBehind extends ViewGroup implements NumberPicker.OnValueChangeListener, SwipeRevealLayout.SwipeListener, PromptDialog.DialogListener {

    // side modes
    private static final int LEFT = 0;
    /**
     * sideMode is compared against these in every geometry and drawing method. Any other value
     * makes those methods fall through to their defaults, which is 0 or false in most of them.
     */
    private static final int RIGHT = 1;
    private static final int LEFT_RIGHT = 2;

    // touch modes
    private static final int TOUCHMODE_MARGIN = 0;
    /**
     * In margin mode isTouchAllowed defers to canDragFrom. In fullscreen mode it accepts every
     * touch, and any other value rejects every touch.
     */
    private static final int TOUCHMODE_FULLSCREEN = 1;

    // menu types
    private static final int MENU_TYPE_SWIPE = 10;
    /**
     * The type passed to showMenu picks which list getCount reads, which branch getView takes and
     * which branch the item click listener runs. The values do not overlap the side-mode or
     * touch-mode constants.
     */
    private static final int MENU_TYPE_DELAY_ENDING = 11;
    private static final int MENU_TYPE_VOICE_OPTIONS = 12;
    private static final int MENU_TYPE_PLAY_COUNT = 13;
    private static final int MENU_TYPE_AWAKEN_AT_END = 14;

    private static final String TAG = "CustomViewBehind";
    /**
     * Every PromptDialog is shown under this tag. Several paths call findFragmentByTag(DIALOG_TAG)
     * first and open nothing when a prompt is already showing.
     */
    private static final String DIALOG_TAG = "100";

    /**
     * Holds 0 until setMode runs, which is LEFT.
     */
    private int sideMode;
    /**
     * Replaced on each showMenu call. onMeasure and onLayout dereference it, so showMenu must have
     * run before this view is measured.
     */
    private View behindContent;
    private View secondaryContent;
    /**
     * Subtracted from this view's width when both children are measured and laid out, so the
     * content ends that many pixels short of the right edge.
     */
    private int widthOffset;
    private CustomViewAbove viewAbove;
    private int touchMode = TOUCHMODE_MARGIN;
    /**
     * Width in pixels of the touch band that isInMarginArea checks. The constructor sets it from
     * 48 dp.
     */
    private int marginThreshold;
    private CanvasTransformer canvasTransformer;
    /**
     * While false, which is its default, onInterceptTouchEvent and onTouchEvent both return true,
     * so this view takes every touch and the children get none.
     */
    private boolean childrenEnabled;

    private Drawable shadowDrawable;
    private Drawable secondaryShadow;
    private int shadowWidth;
    /**
     * Kept within 0..1 by setFadeDegree. drawFade multiplies it into the alpha of the fade
     * rectangle.
     */
    private float fadeDegree;
    private final Paint fadePaint = new Paint();
    private boolean fadeEnabled;
    /**
     * Parallax factor that scrollBehindTo applies to the above view's offset.
     */
    private float scrollScale;
    private Bitmap selectorBitmap;
    /**
     * The view marked with the R.id.selected_view tag. drawSelector draws only when that tag is
     * still present.
     */
    private View selectedView;
    private boolean selectorEnabled = true;
    /**
     * The list found inside the content passed to showMenu. When that content has no such list, no
     * adapter or click handling is set up.
     */
    ListView sideListView;
    /**
     * Footer added below the list for every menu type except the background-music swipe menu. Its
     * layout depends on the type, and onItemClick and onDialogResult change its visibility.
     */
    private View footerView;


    private ArrayList<String> swipeTitles;
    private Typeface mediumTypeface,boldTypeface;
    private MenuAdapter menuAdapter;

    /**
     * An ArrayAdapter whose own array is never filled. getCount reads the size of the outer list
     * for the current menuType, and getView builds each row straight from outer fields and
     * preferences. Because nothing is cached here, the outer class re-renders every visible row by
     * calling notifyDataSetChanged after it changes state.
     */
    private class MenuAdapter extends ArrayAdapter {

        /**
         * Loaded only the first time a non-swipe row is inflated, and kept for the life of this
         * adapter. Swipe rows pass whatever it holds at that moment to setTypeface.
         */
        Typeface titleTypeface;

        public MenuAdapter(Context context, int resource) {

            super(context, resource);

        }

        /**
         * The awaken menu always has three rows: row 0 holds the switch and rows 1 and 2 are the
         * before and after choices. Every other type uses the size of a list that showMenu builds
         * before it sets the adapter, and an unset or unknown type yields an empty list.
         */
        @Override
        public int getCount() {

            if(menuType == MENU_TYPE_SWIPE){

                return swipeTitles.size();

            }else if(menuType == MENU_TYPE_DELAY_ENDING){

                return durationLabels.size();

            }else if(menuType == MENU_TYPE_PLAY_COUNT){

                return playCountValues.size();

            }else if(menuType == MENU_TYPE_VOICE_OPTIONS){

                return sessionLabels.size();

            }else if(menuType == MENU_TYPE_AWAKEN_AT_END){

                return 3;
            }

            return 0;
        }

        /**
         * Rows are identified by position alone. Every handler reads its data from the parallel
         * outer lists by position, not through getItem or getItemId.
         */
        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Binds one row in three stages: inflate or reuse the view, look up the shared sub-views,
         * then fill them in the branch for menuType. For the swipe menu this method also runs the
         * preview: a row whose position equals playingIndex consumes startRequested and
         * stopRequested here. The clicks that set those flags only call notifyDataSetChanged, so
         * the player starts or stops on the next bind.
         */
        @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Check if an existing view is being reused, otherwise inflate the view
        ItemHolder item = null;

        View view = null;
        // Reused views are not checked for type. The menu type stays fixed while one adapter is in
        // use, and showMenu creates a new adapter each time it runs.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(menuType == MENU_TYPE_SWIPE){

                // Swipe rows keep their SwipeRevealLayout and front layout in an ItemHolder tag,
                // so the reuse branch can find them without calling findViewById again.
                view = inflater.inflate(R.layout.layout_side_menu_item_swipe,null);

                item = new ItemHolder();
                item.swipeLayout =
                        view.findViewById(R.id.swipe_layout);
                item.frontLayout = view.findViewById(R.id.front_layout);
                view.setTag(item);

                // Closing any swipe row calls onClosed, which asks for a running preview to stop.
                item.swipeLayout.setSwipeListener(CustomViewBehind.this);
            }else{

                view = inflater.inflate(R.layout.layout_side_menu_item,null);
                if(titleTypeface == null){

                    titleTypeface = Typeface.createFromAsset(host.getActivity().getAssets(), "HelveticaNeueLTStd-Roman.otf");

                }
            }
        }   else{

            // Only swipe rows carry a holder. For other types item stays null, and their branches
            // never read it.
            if(menuType == MENU_TYPE_SWIPE){
                item = (ItemHolder) convertView.getTag();
            }
            view = convertView;
        }


        // Lookup view for data population

        SharedPreferences prefs = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
        TextView titleHolder = view.findViewById(R.id.side_menu_item_title);
        titleHolder.setTypeface(titleTypeface);
        ImageView imageView = view.findViewById(R.id.side_menu_item_checkView);
        // This field is overwritten on every bind, so it refers to the switch of the row bound
        // last. setBackgroundMusic later calls setChecked on whatever it holds then.
        awakenSwitch  = view.findViewById(R.id.sideMenu_awakenswitch);

        final ImageView playstop_button = view.findViewById(R.id.bg_progress_playstop_button);
        final ProgressWheel wheel = view.findViewById(R.id.bg_progress_wheel);


        if (menuType == MENU_TYPE_SWIPE) {
            // The binder is keyed by the position as a string. Those keys match lockSwipe("0") and
            // openLayout("2") in showMenu, so row 0 never swipes and row 2 takes the short
            // open-and-close demo.
            swipeBinder.bind(item.swipeLayout, "" + position);

            // onMenuItemClick reads this tag back as an Integer to find the title in swipeTitles.
            item.frontLayout.setTag(position);
            item.frontLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onMenuItemClick(v);
                }
            });

            String title = swipeTitles.get(position);
            titleHolder.setText(title);
            SharedPreferences pref = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
            // The stored background track name, compared with this row's title at the bottom of
            // this branch to mark the current choice. When nothing is stored yet, the Pure Embrace
            // preset counts as chosen.
            String saved = pref.getString(AppConstants.backgroundMusic,AppStrings.presetPureEmbraceName);

            playstop_button.setVisibility(View.VISIBLE);

            // The None row gets a fixed height and shows neither the play button nor the wheel.
            if(title.equals(AppStrings.noneLabel)){
                ViewGroup.LayoutParams params = titleHolder.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.bgMusicRowSize);
                titleHolder.setLayoutParams(params);
                playstop_button.setVisibility(View.GONE);
                wheel.setVisibility(View.GONE);



            }else{

                // Requiring playingIndex > 0 leaves row 0, the None row, out of preview, and lets
                // 0 mean that nothing is playing.
                if(playingIndex > 0 && playingIndex == position){

                    try {
                        Log.d(TAG, "CVB_LOG: Child Index = " + position);

                        wheel.setVisibility(View.VISIBLE);
                        // progress holds elapsed milliseconds of the 100 000 ms progress timer, so
                        // dividing by 100000 gives the filled fraction; 45 000 ms puts the wheel
                        // at 0.45 before it is set to run on toward full.
                        if (wheel.getProgress() < 1) {
                            wheel.stopSpinning();
                            wheel.setInstantProgress(progress / 100000.0f);
                            wheel.setProgress(1);
                            wheel.setSpinSpeed(.01f);
                        } else {
                            wheel.stopSpinning();
                            wheel.setVisibility(View.GONE);
                            Log.d("CustomViewBehind", "WHEEL1: Wheel Stopped");
                        }

                        // The start runs in a fixed order. The player and all three timers are
                        // stopped before the new run, so an old fade-out cannot keep lowering the
                        // new track. timerRunning is cleared so onTick can start the fade-out
                        // again near the end, and progress goes back to 0 before the timer starts.
                        // progressTimer is created only for the swipe menu, which is the only menu
                        // that reaches this code.
                        if (startRequested) {
                            startRequested = false;
                            if(player != null)
                                player.stop();
                            if (progressTimer != null)
                                progressTimer.cancel();
                            if (fadeInTimer != null)
                                fadeInTimer.cancel();
                            if (fadeOutTimer != null)
                                fadeOutTimer.cancel();

                            timerRunning = false;
                            wheel.setInstantProgress(0);
                            wheel.setProgress(1);
                            wheel.setSpinSpeed(.01f);
                            progress = 0;
                            progressTimer.start();

                            Log.d(TAG, "CVB_LOG: Progress started = " + position);
                            Log.d(TAG, "CVB_LOG: Starting Track = " + Analytics.trackFileName(title));
                            // The displayed title is turned into a file name by
                            // Analytics.trackFileName. Loop mode keeps the track sounding until
                            // the progress timer or a stop ends it.
                            player.load(App.getContext(), Analytics.trackFileName(title));
                            player.prepare();
                            player.setLooping(true);

                            // Starts playback at zero volume and raises it over a fade.
                            fadeInBackgroundAudio();


                            wheel.setCallback(new ProgressWheel.ProgressCallback() {
                                @Override
                                public void onProgressUpdate(float f) {
                                }
                            });
                        }
                        // Set when the stop button is pressed or a swipe row closes during
                        // playback.
                        if (stopRequested) {
                            stopRequested = false;
                            player.stop();
                            Log.d(TAG, "CVB_LOG: Player Stop = " + Analytics.trackFileName(title));

                        }

                        // The button follows the player rather than the flags. After the timer's
                        // onFinish or any stop, the next bind turns the row back to play, hides
                        // the wheel and cancels the timer. The keyed tag stores "play" or "stop"
                        // for the click listener below.
                        if (player.isPlaying()) {

                            playstop_button.setImageResource(R.drawable.circle_stop);
                            playstop_button.setTag(R.id.bg_progress_playstop_button, "stop");

                        } else {
                            playstop_button.setImageResource(R.drawable.circle_play);
                            playstop_button.setTag(R.id.bg_progress_playstop_button, "play");

                            wheel.stopSpinning();
                            wheel.setVisibility(View.GONE);
                            progressTimer.cancel();
                            player.stop();
                            Log.d(TAG, "CVB_LOG: Is Stopped = " + position);

                        }

                    }catch (Exception e){e.printStackTrace();}

                }
                else{
                    // Every row other than the one playing shows the play state.
                    playstop_button.setImageResource(R.drawable.circle_play);
                    playstop_button.setTag(R.id.bg_progress_playstop_button,"play");
                    wheel.setVisibility(View.GONE);
                }

                // The plain tag holds the position. It is kept apart from the keyed "play"/"stop"
                // tag set just above.
                playstop_button.setTag(position);
                playstop_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "CVB_LOG: Click ");
                        // The keyed tag was written during this bind, so the click does the
                        // opposite of what the button shows.
                        if (v.getTag(R.id.bg_progress_playstop_button).equals("play")) {

                            // If the session voice or the service's background player is already
                            // sounding, the row is parked in pendingIndex and a prompt asks first.
                            // onDialogResult with backgroundPreviewPromptCode then moves it to
                            // playingIndex.
                            if ((getServiceBinder().getPlayButtonComponent() != null && getServiceBinder().getPlayButtonComponent().isPlaying())
                                    ||
                                    (getServiceBinder().getPauseComponent()  != null && getServiceBinder().getPauseComponent().isPlaying())) {

                                pendingIndex = (Integer) v.getTag();

                                PromptDialog dialogLimitCap = new PromptDialog(CustomViewBehind.this,
                                        AppStrings.backgroundPreviewRestartNotice,
                                        AppConstants.backgroundPreviewPromptCode, false);
                                dialogLimitCap.show(host.getFragmentManager(), DIALOG_TAG);
                                return;
                            }
                            // No other audio is sounding, so the row starts right away on the
                            // rebind that follows.
                            playingIndex = (Integer)v.getTag();
                            startRequested = true;
                        } else if (v.getTag(R.id.bg_progress_playstop_button).equals("stop")) {
                            stopRequested = true;
                        }
                        // Rebinds the rows so getView acts on the flags just set.
                        menuAdapter.notifyDataSetChanged();

                    }
                });
            }

            // The case-insensitive match against the stored track name decides the highlight and
            // the arrow.
            if (!saved.equalsIgnoreCase(title)) {

                view.findViewById(R.id.front_layout).setBackgroundColor(getResources().getColor(R.color.SLIDE_MENU_BG_COLOR));
                imageView.setVisibility(View.INVISIBLE);
            } else {

                view.findViewById(R.id.front_layout).setBackgroundColor(Color.parseColor("#3384A4"));

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.side_menu_selection_arrow);
            }
        }else if (menuType == MENU_TYPE_DELAY_ENDING) {

            // Delay menu rows. durationLabels and timerValues are parallel, so position i gives
            // both the label and its stored value.
            titleHolder.setText(durationLabels.get(position));

            Integer itemTimerValue = timerValues.get(position);
            Integer savedTimerValue = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE).getInt(AppConstants.backgroundDelay, 0);

            // The detail text appears only on the custom-hours row, and only while it is the saved
            // choice (-1). It shows the stored hour count through Analytics.formatHours.
            if (itemTimerValue.equals(savedTimerValue) && savedTimerValue.equals(-1)) {
                TextView tV = view.findViewById(R.id.side_menu_item_detail);
                tV.setVisibility(View.VISIBLE);
                tV.setText(Analytics.formatHours(prefs.getInt(AppConstants.backgroundDelayPicker, 0)));
            } else {
                ((TextView) view.findViewById(R.id.side_menu_item_detail)).setVisibility(View.GONE);
            }

            // Marks the row whose value equals the saved backgroundDelay. When no delay has been
            // saved the default is 0, which selects the None row.
            if (itemTimerValue.equals(savedTimerValue)) {
                view.setBackgroundColor(Color.parseColor("#15ffffff"));
                imageView.setVisibility(View.VISIBLE);

            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(View.INVISIBLE);
            }

        }
        else
        if(menuType == MENU_TYPE_VOICE_OPTIONS)
        {

            // Voice options compare the row label with the stored inductionMusic label. When
            // nothing is stored, the tension-release label counts as chosen.
            String savedLabel = sessionLabels.get(position);
            titleHolder.setText(savedLabel);

            String savedTitle = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE)
                    .getString(AppConstants.inductionMusic, AppStrings.tensionReleaseLabel);

            if(savedTitle.equalsIgnoreCase(savedLabel)){

                view.setBackgroundColor(Color.parseColor("#25ffffff"));
                imageView.setVisibility(View.VISIBLE);
            }else{

                view.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(View.INVISIBLE);

            }

        }
        else if (menuType == MENU_TYPE_PLAY_COUNT) {

            // The titles cover the four counts showMenu builds: 1, 2, 3 and -1, where -1 means
            // looping.
            Integer value = playCountValues.get(position);
            String title;

            if (value == -1)
            {
                title = AppStrings.loopLabel;

                titleHolder.setText(title);
            }
            else
            if (value == 1)
            {
                title = AppStrings.numberOne;

                titleHolder.setText(title);

            }
            else
            if (value == 2){

                title = AppStrings.numberTwo;
                titleHolder.setText(title);
            }
            else
            if (value == 3)
            {
                title = AppStrings.numberThree;
                titleHolder.setText(title);

            }

            // When voiceLoop has never been saved it counts as 1, so the first row shows as
            // selected.
            Integer voiceLoop = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE).getInt(AppConstants.voiceLoop, 1);

            if (value.equals(voiceLoop))
            {
                view.setBackgroundColor(Color.parseColor("#15ffffff"));
                imageView.setVisibility(View.VISIBLE);
            }
            else
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(View.INVISIBLE);
            }

        }else if(menuType == MENU_TYPE_AWAKEN_AT_END){

            // Chooses whether waking happens after the delayed ending or before it. It counts as
            // false, meaning before, when never saved.
            Boolean isAfterEnding =    host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE).
                    getBoolean(AppConstants.awakenAfterEnding, false);

            TextView description = view.findViewById(R.id.sideMenu_detail_textView);

            // Rows start unclickable and become clickable below. A clickable row view takes its
            // own clicks, so the ListView item listener does not fire for it. Row 0 therefore acts
            // only through its switch, and rows 1 and 2 stop answering while awaken is off.
            view.setClickable(false);
            titleHolder.setTextColor(Color.WHITE);
            titleHolder.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);

            String title;
            if(position == 0){
                view.setClickable(true);

                titleHolder.setText(AppStrings.awakenAtEndLabel);
                // The switch starts from the stored awakenOn, which counts as true when never
                // saved.
                awakenSwitch.setChecked(prefs.getBoolean(AppConstants.awakenOn, true));
                awakenSwitch.setTextOn(AppStrings.offLabel.toUpperCase());
                awakenSwitch.setTextOff(AppStrings.onLabel.toUpperCase());
                awakenSwitch.setVisibility(View.VISIBLE);
                awakenSwitch.setSwitchTypeface(mediumTypeface);
                // Attempts go to setBackgroundMusic. It saves the new state, prompts first or sets
                // the switch back.
                awakenSwitch.setOnChangeAttemptListener(new MySwitch.AttemptListener() {
                    @Override
                    public void onChangeAttempt(boolean checked) {

                        setBackgroundMusic(checked);
                    }
                });

                // Row 0 carries the long description, and the footer text follows the current
                // before-or-after choice.
                String descr = AppStrings.awakenEndDescription + "\n\n\n" + AppStrings.delayEndingHeader;
                description.setText(descr);
                description.setVisibility(View.VISIBLE);
                ((TextView)footerView.findViewById(R.id.sideMenu_footerDescription)).
                        setText(isAfterEnding?AppStrings.awakenEndAfterDelayDescription :AppStrings.awakenEndBeforeDelayDescription);


            }else if(position == 1){

                title = AppStrings.awakenBeforeDelayEndingLabel;
                titleHolder.setText(title);

            }else if(position == 2){

                title = AppStrings.awakenAfterDelayEndingLabel;
                titleHolder.setText(title);
            }

            // Row 1 is marked when isAfterEnding is false and row 2 when it is true. Row 0 is
            // never marked.
            if(     (position == 1 && !isAfterEnding) || (position == 2 && isAfterEnding) )
            {
                view.setBackgroundColor(Color.parseColor("#15ffffff"));
                imageView.setVisibility(View.VISIBLE);
            }
            else
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(View.INVISIBLE);
            }

            // While awaken is off, rows 1 and 2 lose their highlight, use a dimmed text color and
            // the off arrow, and become clickable so item clicks skip them.
            if(position == 1 || position == 2){

                if(!prefs.getBoolean(AppConstants.awakenOn, true)){
                    view.setClickable(true);
                    view.setBackgroundColor(Color.TRANSPARENT);
                    titleHolder.setTextColor(Color.parseColor("#4295a6"));

                    imageView.setImageResource(R.drawable.side_menu_selection_arrow_off);

                }else{

                    imageView.setImageResource(R.drawable.side_menu_selection_arrow);
                }
            }

        }
        // Return the completed view to render on screen
        return view;
    }

}

    /**
     * The most recently opened hours picker. Its selectedIndex field records which prompt code
     * opened it, and onValueChange reads that field.
     */
    HoursPickerDialogFragment timePicker;

    /**
     * One-shot requests for the row at playingIndex. Clicks, onClosed and onDialogResult set them,
     * and getView clears each one when it acts on it.
     */
    boolean startRequested,stopRequested;
    /**
     * playingIndex is the row whose preview is active, 0 for none. pendingIndex holds a row
     * waiting on the backgroundPreviewPromptCode prompt.
     */
    int playingIndex,pendingIndex;
    /**
     * Delay in seconds for each delay row, parallel to durationLabels. onValueChange takes the
     * last entry as the custom-hours marker.
     */
    private ArrayList<Integer> timerValues;
    private ArrayList<String> durationLabels,sessionLabels,sessionValues;
    /**
     * Play count for each row of the play-count menu, with -1 for looping.
     */
    private ArrayList<Integer> playCountValues;
    /**
     * Told to close or toggle the menu after choices. Calls are skipped while it is null.
     */
    private ToggleListener listener;
    /**
     * The clicked list position. It stays in place while a prompt is open, because onDialogResult
     * and applyTimerSelection index the lists with it after the user answers.
     */
    private int selectedIndex;
    /**
     * The preview player. showMenu releases the old one and makes a new one on each call.
     */
    public AudioPlayer player;
    /**
     * Counts 100 000 ms in 1 ms steps while a preview plays. It exists only after a swipe menu has
     * been shown.
     */
    CountDownTimer progressTimer;
    /**
     * java.util.Timer fades. Each runs its TimerTask on its own background thread, so the volume
     * changes happen off the main thread.
     */
    Timer fadeOutTimer,fadeInTimer;
    /**
     * Elapsed preview time in milliseconds, from 0 to 100000, written by onTick and read by
     * getView to place the wheel.
     */
    float progress;
    /**
     * Last fade volume computed by either fade task.
     */
    double volume;
    /**
     * Makes the fade-out near the end start only once in each preview run. The start path in
     * getView and onFinish clear it.
     */
    boolean timerRunning;
    /**
     * Set by showMenu and used for the activity, the fragment manager and the service player.
     * Every handler that touches it assumes showMenu has already run.
     */
    private SettingsFragment host;
    /**
     * The repeat-induction block inside the play-count footer. It is shown only for counts above 1
     * or looping.
     */
    LinearLayout repeatFooterLayout;
    private MySwitch repeatInductionSwitch,awakenSwitch;

    public CustomViewBehind(Context context) {
        this(context, null);
    }

    /**
     * applyDimension turns 48 dp into pixels for this screen; at a density of 2.0 that gives 96
     * px.
     */
    public CustomViewBehind(Context context, AttributeSet attrs) {
        super(context, attrs);

        marginThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
    }

    public void setCustomViewAbove(CustomViewAbove customViewAbove) {
        viewAbove = customViewAbove;
    }

    /**
     * Both visibility callbacks lead to onVisibilityState, so a preview stops whether this view
     * itself is hidden or the whole window is.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        onVisibilityState(visibility);
    }

    /**
     * Keeps the open or closed state of swipe rows by the position-string keys given in getView,
     * so reused row views come back in the right state.
     */
    private final ViewBinderHelper swipeBinder = new ViewBinderHelper();


    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        onVisibilityState(visibility);
    }

    /**
     * Acts only on GONE or INVISIBLE. It stops the preview player, cancels the timers and resets
     * progress. The list refresh then lets getView see that the player is stopped and turn the row
     * back to its play button. playingIndex is left as it is.
     */
    void onVisibilityState(int visibility)
    {
        if (visibility == GONE || visibility == INVISIBLE)
        {
            if ((player != null && player.isPlaying()))
            {
                Log.d("CustomViewBehind", "WHEEL1: Player Stopped ");
                player.stop();

            }
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progress = 0;
            }
            if(fadeInTimer != null)
                fadeInTimer.cancel();
            if(fadeOutTimer != null)
                fadeOutTimer.cancel();
            if(menuAdapter != null)
                menuAdapter.notifyDataSetChanged();
        }

    }

    /**
     * canvasTransformer reads viewAbove's open percentage, so setCustomViewAbove must have run
     * before a transformer is set. save and restore keep the transform from reaching anything
     * drawn after the children.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (canvasTransformer != null) {
            canvas.save();
            canvasTransformer.transformCanvas(canvas, viewAbove.getPercentOpen());
            super.dispatchDraw(canvas);
            canvas.restore();
        } else
            super.dispatchDraw(canvas);
    }

    /**
     * Both children are placed at the origin with the same size and overlap. Which one shows is
     * decided by the visibility that setMode and scrollBehindTo set. At 1080 px wide with
     * widthOffset 200, each child spans 0..880.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        behindContent.layout(0, 0, width - widthOffset, height);
        if (secondaryContent != null)
            secondaryContent.layout(0, 0, width - widthOffset, height);
    }

    /**
     * getDefaultSize takes the size of an AT_MOST or EXACTLY spec, and 0 for UNSPECIFIED. Passing
     * a non-negative childDimension to getChildMeasureSpec gives an EXACTLY spec of that size, so
     * both children are forced to width minus widthOffset by the full height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        final int contentWidth = getChildMeasureSpec(widthMeasureSpec, 0,  width-widthOffset);
        final int contentHeight = getChildMeasureSpec(heightMeasureSpec, 0, height);
        behindContent.measure(contentWidth, contentHeight);
        if (secondaryContent != null)
            secondaryContent.measure(contentWidth, contentHeight);
    }

    /**
     * A transformer draws from the open percentage, so each scroll has to be redrawn.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        if (canvasTransformer != null)
            invalidate();
    }

    /**
     * The tag on the old view is cleared before the new view is marked, and only a view attached
     * to a parent is marked. drawSelector checks the same tag value, so a view unmarked here stops
     * getting the selector.
     */
    public void setSelectedView(View v) {
        if (selectedView != null) {
            selectedView.setTag(R.id.selected_view, null);
            selectedView = null;
        }
        if (v != null && v.getParent() != null) {
            selectedView = v;
            selectedView.setTag(R.id.selected_view, "CustomViewBehindSelectedView");
            invalidate();
        }
    }

    public void setCanvasTransformer(CanvasTransformer t) {
        canvasTransformer = t;
    }

    /**
     * The offset changes the children's measured size, so a new layout pass is requested.
     */
    public void setWidthOffset(int i) {
        widthOffset = i;
        requestLayout();
    }

    public void setMarginThreshold(int marginThreshold) {
        this.marginThreshold = marginThreshold;
    }

    public int getMarginThreshold() {
        return marginThreshold;
    }

    /**
     * The laid-out width of the current content. It is 0 before the first layout.
     */
    public int getBehindWidth() {
        return behindContent.getWidth();
    }

    public View getContent() {
        return behindContent;
    }

    /**
     * Only one secondary view is kept; the previous one is removed before the new one is added.
     */
    public void setSecondaryContent(View v) {
        if (secondaryContent != null)
            removeView(secondaryContent);
        secondaryContent = v;
        addView(secondaryContent);
    }

    public View getSecondaryContent() {
        return secondaryContent;
    }

    public void setChildrenEnabled(boolean enabled) {
        childrenEnabled = enabled;
    }

    /**
     * The service-side player comes from the host fragment, so this works only after showMenu has
     * set host.
     */
    public ServicePlayer getServiceBinder() {
        return host.getPlayer();
    }

    /**
     * LEFT and RIGHT show only the primary content. LEFT_RIGHT leaves the two children for
     * scrollBehindTo to show and hide. The mode is stored even when it matches no known value.
     */
    public void setMode(int mode) {
        if (mode == LEFT || mode == RIGHT) {
            if (behindContent != null)
                behindContent.setVisibility(View.VISIBLE);
            if (secondaryContent != null)
                secondaryContent.setVisibility(View.INVISIBLE);
        }
        sideMode = mode;
    }

    public int getMode() {
        return sideMode;
    }

    /**
     * Pages run 0 (left menu), 1 (content) and 2 (right menu). Any input is first squeezed into
     * that range, so 5 becomes 2 and -3 becomes 0. A LEFT menu has no page 2, so 2 turns into 0. A
     * RIGHT menu has no page 0, so 0 turns into 2.
     */
    public int clampPage(int page) {
        if (page > 1)
            page = 2;
        else if (page < 1)
            page = 0;
        if (sideMode == LEFT && page > 1)
            return 0;
        if (sideMode == RIGHT && page < 1)
            return 2;
        return page;
    }

    /**
     * Left edge of the menu, measured from the given view's left. For LEFT and LEFT_RIGHT the menu
     * ends at that left edge, and for RIGHT it starts there.
     */
    public int getBehindLeft(View view)
    {
        if(sideMode == LEFT || sideMode == LEFT_RIGHT)
            return view.getLeft() - getBehindWidth();
        else
            if(sideMode == RIGHT )
                return view.getLeft();
        return 0;
    }

    /**
     * Right edge, the mirror of getBehindLeft. It is 0 for an unknown mode.
     */
    public int getBehindRight(View view)
    {
        if(sideMode == LEFT )
            return view.getLeft();
        else
            if(sideMode == RIGHT || sideMode == LEFT_RIGHT)
                return view.getLeft() + getBehindWidth();
        return 0;
    }

    /**
     * Scroll target for a page. With LEFT, a view left at 0 and a behind width of 880, index 0
     * gives -880 and index 2 gives 0. Index 1, or any pair the mode does not cover, returns the
     * view's own left.
     */
    public int getBehindOffset(View view, int index) {
        if(sideMode == LEFT )
        {
            if(index==0)
                return view.getLeft() - getBehindWidth();
            else if(index==2)
                return view.getLeft() ;
        }
        else if(sideMode == RIGHT )
        {
            if(index==0)
                return view.getLeft() ;
            else if(index==2)
                return view.getLeft() + getBehindWidth();
        }
        else if(sideMode == LEFT_RIGHT )
        {
            if(index==0)
                return view.getLeft() - getBehindWidth();
            else if(index==2)
                return view.getLeft() + getBehindWidth();
        }

        return view.getLeft();
    }

    public void setScrollScale(float s) {
        scrollScale = s;
    }

    public float getScrollScale() {
        return scrollScale;
    }

    public void setShadowDrawable(Drawable shadow) {
        shadowDrawable = shadow;
        invalidate();
    }

    public void setSecondaryShadowDrawable(Drawable shadow) {
        secondaryShadow = shadow;
        invalidate();
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
        invalidate();
    }


    public void setFadeEnabled(boolean b) {
        fadeEnabled = b;
    }

    /**
     * Both 0.0 and 1.0 are accepted. Anything outside that range throws before the field changes.
     */
    public void setFadeDegree(float degree) {
        if (degree > 1.0f || degree < 0.0f)
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        fadeDegree = degree;
    }

    public void setSelectorEnabled(boolean b) {
        selectorEnabled = b;
    }

    public void setSelectorBitmap(Bitmap b) {
        selectorBitmap = b;
        refreshDrawableState();
    }

    /**
     * Draws a strip shadowWidth wide, full height, against the edge of the given view that faces
     * the menu. LEFT_RIGHT also draws the secondary shadow on the right edge when one is set. An
     * unknown mode draws the main shadow at x 0.
     */
    public void drawShadow(View view, Canvas canvas) {
        if (shadowDrawable == null || shadowWidth <= 0)
            return;
        int left = 0;
        if(sideMode == LEFT )
            left = (view.getLeft() - shadowWidth);
        else
            if(sideMode == RIGHT )
                left = view.getRight();
            else
                if(sideMode == LEFT_RIGHT )
                {
                    if (secondaryShadow != null) {

                        int right = view.getRight();
                        secondaryShadow.setBounds(right, 0, right + shadowWidth, getHeight());
                        secondaryShadow.draw(canvas);

                    }
                    left = (view.getLeft() - shadowWidth);
                }
        shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
        shadowDrawable.draw(canvas);
    }

    /**
     * Alpha falls as the menu opens: with fadeDegree 0.5 and openPercent 0.25, alpha is (int)(0.5
     * * 255 * 0.75) = 95, and at openPercent 1 it is 0. The dark rectangle covers the menu area
     * beside the view. LEFT_RIGHT fills both sides, and an unknown mode leaves left and right at
     * 0, so the rectangle has no width.
     */
    public void drawFade(View view, Canvas canvas, float openPercent) {
        if (!fadeEnabled)
            return;

        final int alpha = (int) (fadeDegree * 255 * Math.abs(1 - openPercent));
        fadePaint.setColor(Color.argb(alpha, 0, 0, 0));
        int left = 0;
        int right = 0;
        if(sideMode == LEFT )
        {
            left = (view.getLeft() - getBehindWidth());
            right = view.getLeft();
        }
        else
            if(sideMode == RIGHT )
            {
                left = view.getRight();
                right = view.getRight() + getBehindWidth();
            }
            else
                if(sideMode == LEFT_RIGHT )
                {
                    canvas.drawRect(view.getLeft() - getBehindWidth(), 0, view.getLeft(), getHeight(), fadePaint);
                    left = view.getRight();
                    right = view.getRight() + getBehindWidth();
                }

        canvas.drawRect(left, 0, right, getHeight(), fadePaint);
    }

    /**
     * Reveals the selector bitmap in step with openPercent: a 40 px bitmap at 0.5 open shows 20
     * px. The clip keeps it within the band next to the view's edge. Only LEFT and RIGHT draw it.
     */
    public void drawSelector(View view, Canvas canvas, float openPercent) {
        if (!selectorEnabled)
            return;
        if (selectorBitmap != null && selectedView != null) {
            String tag = (String) selectedView.getTag(R.id.selected_view);
            if (tag.equals("CustomViewBehindSelectedView")) {
                canvas.save();
                int offset = (int) (selectorBitmap.getWidth() * openPercent);
                if(sideMode == LEFT )
                {
                    int right = view.getLeft();
                    int left = right - offset;
                    canvas.clipRect(left, 0, right, getHeight());
                    canvas.drawBitmap(selectorBitmap, left, getSelectorTop(), null);
                }

                else
                    if(sideMode == RIGHT )
                    {
                        int left = view.getRight();
                        int right = left + offset;
                        canvas.clipRect(left, 0, right, getHeight());
                        canvas.drawBitmap(selectorBitmap, right - selectorBitmap.getWidth(), getSelectorTop(), null);
                    }
                canvas.restore();
            }
        }
    }

    /**
     * Centers the bitmap on the selected row: with row top 100, row height 60 and bitmap height
     * 20, top is 100 + (60 - 20) / 2 = 120.
     */
    private int getSelectorTop() {
        int y = selectedView.getTop();
        y += (selectedView.getHeight() - selectorBitmap.getHeight()) / 2;
        return y;
    }

    public void setTouchMode(int i) {
        touchMode = i;
    }

    /**
     * Index 0 is the left menu and 2 the right menu. A drag may start only on or beyond the
     * content edge that faces that menu. LEFT_RIGHT with index 1, or an unknown mode, never drags.
     */
    public boolean canDragFrom(View view, int index, float downX) {
        if(sideMode == LEFT || (sideMode == LEFT_RIGHT && index == 0))
            return (downX >= view.getLeft());
        if(sideMode == RIGHT || (sideMode == LEFT_RIGHT && index == 2))
            return (downX <= view.getRight());
        return false;
    }

    /**
     * LEFT opens on a positive x offset and RIGHT on a negative one. LEFT_RIGHT counts every
     * offset as opening, and an unknown mode counts none.
     */
    public boolean isSwipeOpening(float xOffset) {
        if(sideMode == LEFT )
            return xOffset > 0;
        else
            if(sideMode == RIGHT )
                return xOffset < 0;
        return sideMode == LEFT_RIGHT;
    }


    /**
     * The mirror of isSwipeOpening. LEFT_RIGHT again answers true for every offset.
     */
    public boolean isSwipeClosing(float xOffset) {
        if(sideMode == LEFT )
            return xOffset < 0;
        else
            if(sideMode == RIGHT )
                return xOffset > 0;
        return sideMode == LEFT_RIGHT;
    }

    /**
     * Chooses between the edge check and accepting every touch, by touchMode.
     */
    public boolean isTouchAllowed(View view,int index, float downX) {
        switch (touchMode) {
            case TOUCHMODE_MARGIN:
                return canDragFrom(view,index, downX);
            case TOUCHMODE_FULLSCREEN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Bounds are inclusive. With LEFT, a left edge at 0 and a threshold of 96, a touch at x 0..96
     * counts. LEFT_RIGHT accepts a band at either edge.
     */
    public boolean isInMarginArea(View view, int downX) {

        int left = view.getLeft();
        int right = view.getRight();

        if(sideMode == LEFT )
            return (downX >= left && downX <= left + marginThreshold);
        else
            if(sideMode == RIGHT )
            {
                return (downX <= right && downX >= right -marginThreshold );
            }
            else
                if(sideMode == LEFT_RIGHT )
                {
                    return (     (    downX >= left  && downX <= left + marginThreshold )   ||    (downX <= right && downX >= right -marginThreshold ) );
                }
        return false;
    }

    /**
     * Moves the menu by a scaled share of the content's x so it trails the content. With LEFT, a
     * behind width of 880 and scrollScale 0.33, x = -880 scrolls to 0 and x = 0 scrolls to 290.
     * The last setVisibility also calls onVisibilityChanged, so scrolling the menu fully closed
     * stops any preview.
     */
    public void scrollBehindTo(final View view, int x, int y)
    {

        int visibility = View.VISIBLE;
        if(sideMode == LEFT )
        {

            if (x >= view.getLeft()) visibility = View.INVISIBLE;

            scrollTo((int) ((x + getBehindWidth()) * scrollScale), y);
        } else
            if(sideMode == LEFT_RIGHT )
            {


                // In LEFT_RIGHT the sign of x picks the side: at or right of the content's left
                // only the secondary shows, and at or left of it only the primary shows.
                behindContent.setVisibility(x >= view.getLeft() ? View.INVISIBLE : View.VISIBLE);
                secondaryContent.setVisibility(x <= view.getLeft() ? View.INVISIBLE : View.VISIBLE);

                // At x 0 neither menu is uncovered, so the whole view is hidden.
                if (x == 0)	visibility = View.INVISIBLE;

                if(x <= view.getLeft())
                    scrollTo((int) ((x + getBehindWidth()) * scrollScale), y);
                else
                    scrollTo((int) (getBehindWidth() - getWidth() + (x-getBehindWidth()) * scrollScale), y);
            } else
                if(sideMode == RIGHT )
                {


                    if (x <= view.getLeft()) visibility = View.INVISIBLE;
                    // RIGHT uses the same scaled formula as the right half of LEFT_RIGHT.
                    scrollTo((int) (getBehindWidth() - getWidth() + (x-getBehindWidth()) * scrollScale), y);
                }

        if (visibility == View.INVISIBLE)
            Log.v(TAG, "behind INVISIBLE");


        setVisibility(visibility);
    }


    /**
     * Replaces the content and prepares one menu type. The fields are set before any list work
     * because getView and the click handlers read menuType, host and listener. Each call also
     * drops any preview state: playingIndex goes to 0 and the old player is released and replaced.
     */
    public void showMenu(View v, int menuType, ToggleListener listener, SettingsFragment host)
    {


        if(behindContent != null)
            removeView(behindContent);

        this.menuType = menuType;
        this.host = host;
        this.listener = listener;
        this.behindContent = v;
        addView(behindContent);

        playingIndex = 0;
        if(player != null)
            player.release();
        player = new AudioPlayer(App.getContext());
        timerRunning = false;

        if(menuType == MENU_TYPE_SWIPE){

            // Lets only one swipe row stay open and locks row 0, the None row. Rows are then
            // opened at 800 ms and closed at 1200 ms, which briefly shows row 2's swipe action.
            swipeBinder.setOpenOnlyOne(true);
            swipeBinder.lockSwipe("0");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // open one row!
                    swipeBinder.openLayout("2");


                }
            }, 800);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // close it again
                    swipeBinder.closeLayout("2");


                }
            }, 1200);


            // Runs for 100 000 ms in 1 ms steps. Each tick stores the elapsed time, e.g.
            // millisUntilFinished 9000 gives progress 91000. Once elapsed passes 90 000 ms the
            // fade-out starts, and timerRunning keeps it from starting again on later ticks.
            progressTimer = new CountDownTimer(100000L, 1L) {

                @Override
                public void onTick(long millisUntilFinished) {

                    progress = 100000L - millisUntilFinished;

                    // fade out during the last 10 seconds
                    if (progress > 90000.0f && !timerRunning) {
                        timerRunning = true;
                        fadeOutBackgroundAudio();

                    }



                }

                @Override
                public void onFinish() {

                    // At the end the run is reset and the player stopped. The refresh lets getView
                    // show the row as stopped.
                    progress = 0;
                    timerRunning = false;
                    if(player.isPlaying())
                    player.stop();
                    menuAdapter.notifyDataSetChanged();

                }
            };

        }


        // Everything below, including the typefaces and the adapter, depends on the content
        // holding this list.
        sideListView = v.findViewById(R.id.side_screen_listView);

        if(sideListView != null){

            if(menuType == MENU_TYPE_SWIPE){

                // Order matters: index 0 is None, which matches lockSwipe("0") and the
                // playingIndex > 0 check. The other titles are stored as the background music
                // choice and turned into file names for preview.
                swipeTitles = new ArrayList<String>();
                swipeTitles.add(AppStrings.noneLabel);
                swipeTitles.add(AppStrings.presetPureEmbraceName);
                swipeTitles.add(AppStrings.presetLettingGoName);
                swipeTitles.add(AppStrings.presetAdriftName);
                swipeTitles.add(AppStrings.presetFloatingName);
                swipeTitles.add(AppStrings.presetBrookName);
                swipeTitles.add(AppStrings.presetBeachName);
                swipeTitles.add(AppStrings.presetRainName);

                // A plain empty view added as footer, below the last track.
                View tView = new View(host.getActivity());

                sideListView.addFooterView(tView);

            }
            else if(menuType == MENU_TYPE_VOICE_OPTIONS)
            {
                // Parallel lists: the label at position i is stored as inductionMusic and the
                // value at i as inductionVal.
                sessionLabels = new ArrayList<String>();

                sessionLabels.add(AppStrings.tensionReleaseLabel);
                sessionLabels.add(AppStrings.relaxingColorLabel);

                sessionValues = new ArrayList<String>();
                sessionValues.add(AppConstants.inductionATrack);
                sessionValues.add(AppConstants.inductionBTrack);

                v.findViewById(R.id.side_screen_bottom_separator).setVisibility(View.VISIBLE);
            }
            else
            {
                if(menuType == MENU_TYPE_AWAKEN_AT_END)
                {

                    LayoutInflater inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Its text is set per bind from getView's row 0.
                    footerView =  inflater.inflate(R.layout.layout_side_menu_footer, null);
                }
                else
                {
                    // The delay lists are built for the play-count menu too, because
                    // applyTimerSelection and onDialogResult reset the delay to entry 0 from
                    // there.
                    durationLabels = new ArrayList<String>();

                    // The last label is the hours placeholder that goes with the -1 value.
                    // onValueChange relies on both lists ending with that pair.
                    durationLabels.add(AppStrings.noneLabel);
                    durationLabels.add(AppStrings.duration5Minutes);
                    durationLabels.add(AppStrings.duration10Minutes);
                    durationLabels.add(AppStrings.duration20Minutes);
                    durationLabels.add(AppStrings.duration30Minutes);
                    durationLabels.add(AppStrings.hoursPlaceholder);

                    // delay in seconds, -1 for a custom number of hours
                    timerValues = new ArrayList<Integer>();

                    timerValues.add(0);
                    timerValues.add(300);
                    timerValues.add(600);
                    timerValues.add(1200);
                    timerValues.add(1800);
                    timerValues.add(-1);

                    if(menuType == MENU_TYPE_DELAY_ENDING){

                        LayoutInflater inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // The delay menu's footer shows a fixed description.
                        footerView =  inflater.inflate(R.layout.layout_side_menu_footer, null);
                        ((TextView)footerView.findViewById(R.id.sideMenu_footerDescription)).setText(AppStrings.continueBackgroundDescription);

                    }
                    else {

                        // play counts, -1 for looping
                        playCountValues = new ArrayList<Integer>();

                        playCountValues.add(1);
                        playCountValues.add(2);
                        playCountValues.add(3);
                        playCountValues.add(-1);

                        LayoutInflater inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        footerView =  inflater.inflate(R.layout.layout_side_menu_item_repeat_induction, null);

                        repeatFooterLayout = footerView.findViewById(R.id.sideMenu_footerLayout);
                        SharedPreferences prefs = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);

                        TextView repeatlabel,description;

                        repeatlabel = repeatFooterLayout.findViewById(R.id.sideMenu_repeatInductionText);
                        repeatlabel.setText(AppStrings.repeatInductionLabel);
                        // German and Russian get a 10 sp label.
                        if(AppStrings.languageCode.equalsIgnoreCase("DE") ||  AppStrings.languageCode.equalsIgnoreCase("RU")){
                            repeatlabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        }

                        description = repeatFooterLayout.findViewById(R.id.sideMenu_repeatInductionDescription);
                        description.setText(AppStrings.inductionDescription);

                        repeatInductionSwitch  = repeatFooterLayout.findViewById(R.id.sideMenu_repeatInductionToggleSwtich);
                        // Repeat induction counts as on when never saved.
                        boolean loopstatus = prefs.getBoolean(AppConstants.repeatInduction, true);
                        repeatInductionSwitch.setChecked(loopstatus);
                        repeatInductionSwitch.setTextOn(AppStrings.offLabel.toUpperCase());
                        repeatInductionSwitch.setTextOff(AppStrings.onLabel.toUpperCase());
                        repeatInductionSwitch.setSwitchTypeface(mediumTypeface);
                        // Attempts go to setRepeatInduction, which saves the new state, prompts
                        // first or sets the switch back.
                        repeatInductionSwitch.setOnChangeAttemptListener(new MySwitch.AttemptListener() {
                            @Override
                            public void onChangeAttempt(boolean checked) {
                                setRepeatInduction(checked);
                            }
                        });

                        int savedLoopOption = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE).getInt(AppConstants.voiceLoop, 1);
                        // The repeat-induction footer appears only for looping (-1) or counts
                        // above 1, so a count of 1 hides it. It is also hidden whenever
                        // AppStrings.repeatInductionOption is 0.
                        repeatFooterLayout.setVisibility((savedLoopOption <= 1 && savedLoopOption != -1)? View.GONE : View.VISIBLE);

                        if(AppStrings.repeatInductionOption == 0)
                            repeatFooterLayout.setVisibility(View.GONE);

                    }
                }

                // Added as not selectable, so taps on the footer never reach the item click
                // listener.
                sideListView.addFooterView(footerView, null, false);
            }


            mediumTypeface = Typeface.createFromAsset(v.getResources().getAssets(),"HelveticaNeueLTStd-Md.otf");
            boldTypeface = Typeface.createFromAsset(v.getResources().getAssets(),"HelveticaNeueLTStd-Bd.otf");

            // Resource 0 is never inflated by the base class, because getView inflates each row
            // itself.
            menuAdapter = new MenuAdapter(host.getActivity(), 0);
            sideListView.setAdapter(menuAdapter);

            // Shared pattern for each menu type: without a purchase the menu closes and the unlock
            // screen opens. While a session plays, a prompt is shown and the choice waits for
            // onDialogResult. Otherwise the preference is written and AppState applies it. The
            // code after the branches then refreshes the rows and tells the listener.
            sideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Log.d("CustomViewBehind", "CVB_LOG: Item Clicked = " + position);
                    // Stored for the prompts: onDialogResult and applyTimerSelection read
                    // selectedIndex after the user answers.
                    selectedIndex = position;
                    // The host's activity is cast to HomeActivity, and its listenFragment supplies
                    // the session state.
                    final HomeActivity activity = (HomeActivity) CustomViewBehind.this.host.getActivity();
                    final AppState state = activity.listenFragment;
                    SharedPreferences pref = CustomViewBehind.this.host.getActivity().getPreferences(CustomViewBehind.this.host.getActivity().MODE_PRIVATE);
                    final boolean purchased = pref.getBoolean(AppConstants.purchasedPrefKey, false);
                    final SharedPreferences.Editor editor = pref.edit();

                    if (CustomViewBehind.this.menuType == MENU_TYPE_DELAY_ENDING)
                    {
                        if(!purchased){
                            Analytics.logEvent(activity, "Settings Screen Clicks", "Delay Ending opened Unlock Screen");
                            closeAfterDelay(activity);
                            return;
                        }

                        Analytics.logEvent(activity, "Settings Screen Clicks", "Delay Ending Changed");

                        // When a prompt is already showing, nothing is saved and the code falls
                        // through to the refresh and the listener call.
                        if(state.isPlaying()){
                            if(    CustomViewBehind.this.host.getFragmentManager().findFragmentByTag(DIALOG_TAG) == null)
                            {
                                PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.delayEndingRestartNotice, AppConstants.delayEndingPromptCode,false);
                                dialogEndSessionNotice.show(CustomViewBehind.this.host.getFragmentManager(), DIALOG_TAG);

                                return;
                            }
                        }
                        else
                        {
                            // A delay and an endless voice loop (-1) are not kept together. This
                            // prompt's confirm (delayEndingLoopPromptCode) sets the loop back to 1.
                            if(pref.getInt(AppConstants.voiceLoop, 1)==-1)
                            {
                                PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.delayEndingLoopConflictNotice, AppConstants.delayEndingLoopPromptCode,true);
                                dialogEndSessionNotice.show(CustomViewBehind.this.host.getFragmentManager(), DIALOG_TAG);

                                return;
                            }

                            // The custom row opens the hours picker. The delay is saved only when
                            // onValueChange reports a value.
                            if (timerValues.get(position) == -1)
                            {
                                timePicker = new HoursPickerDialogFragment();
                                timePicker.setValueChangeListener(CustomViewBehind.this);
                                timePicker.show(CustomViewBehind.this.host.getFragmentManager(), "time picker");
                            }

                            else
                            {
                                // A fixed choice clears the custom hour count. Position 2, for
                                // example, stores 600 seconds with the 10-minute label.
                                editor.putInt(AppConstants.backgroundDelayPicker, 0);
                                editor.putInt(AppConstants.backgroundDelay, timerValues.get(position));
                                editor.putString(AppConstants.backgroundDelayName, durationLabels.get(position));
                                editor.apply();
                                state.applySettings();
                            }
                        }

                    }
                    else
                    if (CustomViewBehind.this.menuType == MENU_TYPE_VOICE_OPTIONS)
                    {
                        // The choice is applied later in the inductionPromptCode branch, using
                        // selectedIndex.
                        if (state.isPlaying()) {
                            PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.inductionRestartNotice, AppConstants.inductionPromptCode,false);
                            dialogEndSessionNotice.show(CustomViewBehind.this.host.getFragmentManager(), DIALOG_TAG);
                            return;
                        }

                        editor.putString(AppConstants.inductionMusic, sessionLabels.get(position));
                        editor.putString(AppConstants.inductionVal, sessionValues.get(position));
                        editor.apply();
                        state.reloadSettings();

                    }
                    else
                    if (CustomViewBehind.this.menuType == MENU_TYPE_PLAY_COUNT)
                    {
                        if (!purchased) {
                            Analytics.logEvent(activity, "Settings Screen Clicks", "Play Count opened Unlock Screen");
                            closeAfterDelay(activity);
                            return;
                        }
                        Analytics.logEvent(activity, "Settings Screen Clicks", "Play Count Changed");

                        if (state.isPlaying()) {
                            PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.playCountRestartNotice, AppConstants.playCountPromptCode,false);
                            dialogEndSessionNotice.show(CustomViewBehind.this.host.getFragmentManager(), DIALOG_TAG);
                            return;
                        }

                        // Choosing the loop goes through confirmChange, which may prompt about
                        // awaken or a delay before applyTimerSelection saves it.
                        int value = playCountValues.get(position);
                        if (value == -1) {
                            confirmChange();
                            return;
                        }

                        if (state.isPlaying()) {
                            PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.playCountRestartNotice, AppConstants.playCountPromptCode,false);
                            dialogEndSessionNotice.show(CustomViewBehind.this.host.getFragmentManager(), DIALOG_TAG);
                            return;
                        }
                        // Position 1, for example, stores a count of 2. loopFinished is cleared so
                        // the new count starts fresh.
                        editor.putInt(AppConstants.voiceLoop, value);
                        editor.apply();
                        state.loopFinished = false;
                        state.applySettings();

                    }
                    else  if(CustomViewBehind.this.menuType == MENU_TYPE_AWAKEN_AT_END)
                    {

                        Log.d("CustomViewBehind", "Awaken: Index = " + position);

                            // While a session plays, the configDelay prompt is used. Its result
                            // branch turns selectedIndex 1 or 2 into before or after.
                            if(!purchased)
                            {

                                Analytics.logEvent(activity, "Settings Screen Clicks", "Awaken End opened Unlock Screen");

                                closeAfterDelay(activity);

                                return;
                            }

                            Analytics.logEvent(activity, "Settings Screen Clicks", "Awaken End Changed");

                            if (state.isPlaying())
                            {
                                if(CustomViewBehind.this.host.getFragmentManager().findFragmentByTag(DIALOG_TAG) == null)
                                {
                                    PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.awakenEndRestartNotice,AppConstants.configDelay,false);
                                    dialogEndSessionNotice.show(CustomViewBehind.this.host.getFragmentManager(), DIALOG_TAG);
                                    return;
                                }
                            }
                            else
                            {
                                // Row 1 means waking before the delayed ending and row 2 means
                                // after. Other positions change nothing but still apply settings.
                                if(position == 1){
                                    editor.putBoolean(AppConstants.awakenAfterEnding, false);
                                }else if (position == 2){
                                    editor.putBoolean(AppConstants.awakenAfterEnding, true);
                                }

                                editor.apply();
                                state.applySettings();
                            }


                    }

                    // Refreshes the rows to show the saved choice before the listener decides what
                    // the menu does next.
                    menuAdapter.notifyDataSetChanged();

                    if(CustomViewBehind.this.listener != null)
                    {


                        // The footer's repeat block follows the new count: 1 hides it, and 2, 3 or
                        // -1 show it unless the repeat option is 0. The listener then gets false.
                        if(CustomViewBehind.this.menuType == MENU_TYPE_PLAY_COUNT)
                        {

                            int value = playCountValues.get(position);
                            LinearLayout layout = footerView.findViewById(R.id.sideMenu_footerLayout);
                            layout.setVisibility((value <= 1 && value != -1)? View.GONE : View.VISIBLE);
                            if(AppStrings.repeatInductionOption == 0)
                                layout.setVisibility(View.GONE);

                        }
                        else if(CustomViewBehind.this.menuType != MENU_TYPE_SWIPE && CustomViewBehind.this.menuType != MENU_TYPE_DELAY_ENDING && CustomViewBehind.this.menuType != MENU_TYPE_AWAKEN_AT_END){
                            CustomViewBehind.this.listener.onToggle(true);
                            return;
                        }
                        CustomViewBehind.this.listener.onToggle(false);
                    }

                }
            });
        }




    }

    /**
     * 0 matches no menu type, so getCount returns 0 until showMenu sets a real type.
     */
    private int menuType = 0;

    /**
     * Handles a tap on a background track row. With a purchase, the title is saved and the
     * service's pause player is released, after first noting whether it was sounding. Background
     * music is then stopped and reloaded, and playback resumes when the voice, the next track or
     * the old pause player was active. Without a purchase the menu closes and the unlock screen
     * opens.
     */
    void onMenuItemClick(View view) {

        int index = (Integer) view.getTag();
        FragmentActivity fragmentActivity = host.getActivity();
        boolean restartNeeded = false;
        // Mode 0 is Context.MODE_PRIVATE, so this opens the same preferences file that the other
        // handlers use.
        SharedPreferences pref = fragmentActivity.getPreferences(0);
        SharedPreferences.Editor editor = pref.edit();
        HomeActivity activity = (HomeActivity) host.getActivity();
        boolean purchased = pref.getBoolean(AppConstants.purchasedPrefKey, false);
        AppState state = activity.listenFragment;
        Log.d("CVB_LOG: ", "" + index);

        if (purchased) {

            Analytics.logEvent(activity, "Settings Screen Clicks", "Background Music Changed");
            editor.putString(AppConstants.backgroundMusic, swipeTitles.get(index));
            editor.apply();

            boolean wasPlaying;
            // The playing state has to be read before release, because afterwards the component is
            // gone.
            if (getServiceBinder().getPauseComponent() != null) {
                wasPlaying = getServiceBinder().getPauseComponent().isPlaying();
                getServiceBinder().getPauseComponent().release();
                getServiceBinder().setPauseComponent((AudioPlayer) null);
            } else {
                wasPlaying = false;
            }

            state.stopBackgroundMusic();
            state.loadBackgroundMusic();

            try {
                // trackNumber is used 1-based, so 1 reads tracks[0]. An out-of-range value throws,
                // is caught below and leaves restartNeeded false.
                String track = state.tracks[state.trackNumber - 1];
                boolean voicePlaying = getServiceBinder().getPlayButtonComponent() != null ? getServiceBinder().getPlayButtonComponent().isPlaying() : false;

                // && binds tighter than ||, so this reads as: (current track is the chosen
                // induction, the hypnotic session or the awaken track, and the voice is playing)
                // or the next component is playing.
                if ((track.equalsIgnoreCase(pref.getString(AppConstants.inductionVal, AppConstants.inductionATrack))
                        || track.equalsIgnoreCase(AppConstants.hypnoticSessionTrack)
                        || track.equalsIgnoreCase(AppConstants.awakenTrack)) && voicePlaying
                        || getServiceBinder().getNextComponent() != null && getServiceBinder().getNextComponent().isPlaying()) {
                    restartNeeded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An existing play component alone is enough to resume, even when it is not playing.
            if (getServiceBinder().getPlayButtonComponent() != null || restartNeeded || wasPlaying) {
                state.resumePlayback();
            }

            menuAdapter.notifyDataSetChanged();
            return;
        }

        Analytics.logEvent(activity, "Settings Screen Clicks", "Background opened Unlock Screen");
        closeAfterDelay(activity);
    }

    /**
     * Closes the menu first and opens the unlock screen 400 ms later on the current thread's
     * looper.
     */
    private void closeAfterDelay(final HomeActivity activity) {
        if(listener != null){

            listener.onToggle(false);
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {


                activity.showUnlockScreen(true);


            }
        }, 400);
    }

    /**
     * Cancels any earlier fade-out and takes the session's background volume once as the starting
     * point. Every fade step multiplies that volume by the curve. The player stops when the volume
     * reaches 0 or below. A curve with k = 0 falls in a straight line, giving half volume at half
     * time.
     */
    public void fadeOutBackgroundAudio()
    {
        if (player == null)
            return;
        AppStrings.logWarning("stop background audio with fade");
        if (fadeOutTimer != null)
            fadeOutTimer.cancel();

        final float baseVolume = ((HomeActivity) host.getActivity()).listenFragment.getBackgroundVolume();
        fadeOutTimer = new Timer();
        fadeOutTimer.scheduleAtFixedRate(new TimerTask() {
            // The task's own counter shadows the outer progress field, so the preview's elapsed
            // time is left untouched.
            long progress = 0;

            @Override
            public void run()
            {                               /* ease out curve */

                // progress grows by the timer period on each run, so it holds elapsed ms and i is
                // the elapsed fraction of AppConstants.backgroundFadeOutSeconds seconds.
                // (1 - i) * exp(-k * i) is 1 at i = 0, 0 at i = 1 and negative after, so once i
                // reaches 1 the volume <= 0 branch ends the fade.
                float i = (progress / (AppConstants.backgroundFadeOutSeconds * 1000.0f));
                float vol = (float) ((1 - i) * Math.exp((-AppConstants.fadeOutCurve * i)));

                try {
                    volume = vol * baseVolume;

                    if (volume <= 0.0)
                    {
                        AppStrings.logWarning("background player volume set to 0 in fading");
                        player.stop();
                        player.setVolume(0.0f, 0.0f);
                        fadeOutTimer.cancel();

                    }
                    else
                    {
                        AppStrings.logWarning("background player volume set to " + String.valueOf(volume));
                        player.setVolume((float) volume, (float) volume);

                    }
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                // Advanced after use, so the first run computes with 0 and sets the full base
                // volume.
                progress += AppConstants.fadeStepMillis;
            }
        }, 0, AppConstants.fadeStepMillis);
}


    /**
     * Cancels only an earlier fade-in. A running fade-out is left alone here, and the start path
     * in getView cancels it before calling this.
     */
    public void fadeInBackgroundAudio()
    {
        if (player == null)
            return;
        AppStrings.logWarning("playing background audio with fade");

        if(fadeInTimer != null)
            fadeInTimer.cancel();

        // Playback starts silent, so the first step of the curve at i = 0 is also silence.
        player.setVolume(0.0f,0.0f);
        player.play();

        // Read once, so changing the session volume mid-fade does not move the target.
        final float maxVolume = ((HomeActivity) host.getActivity()).listenFragment.getBackgroundVolume();
        fadeInTimer = new Timer();
        fadeInTimer.scheduleAtFixedRate(new TimerTask()
        {
            long progress  = 0;

            @Override
            public void run()
            {

                try
                {
                    /* ease in curve */

                    float i = (progress / (AppConstants.fadeOutSeconds * 1000.0f));
                    // Ease-in: i * exp(c * (i - 1)) is 0 at i = 0 and exactly 1 at i = 1. Volume
                    // rises from silence to maxVolume over AppConstants.fadeOutSeconds seconds,
                    // and the >= maxVolume branch then pins it and stops the timer.
                    float vol = (float) (i * Math.exp((AppConstants.fadeInCurve * (i - 1))));

                    volume = vol * maxVolume;
                    if(volume >= maxVolume){
                        AppStrings.logWarning("background player volume set to " + String.valueOf(maxVolume));
                        player.setVolume(maxVolume,maxVolume);
                        fadeInTimer.cancel();
                    }
                    else
                    {
                        AppStrings.logWarning("background player volume set to " + String.valueOf(volume));
                        player.setVolume((float) volume, (float) volume);

                    }
                }
                catch (Exception e)
                {

                    AppStrings.logWarning("exception in setting volume for background player");

                }
                // The elapsed time goes up by one timer period on each run, the same step as the
                // fade-out.
                progress+= AppConstants.fadeStepMillis;
            }
        }, 0, AppConstants.fadeStepMillis);
    }

    /**
     * Handles an attempted change of repeat induction. It is saved at once when no session plays.
     * While playing, the repeatInductionPromptCode prompt decides, and no second prompt opens.
     * Without a purchase the switch is set back.
     */
    private void setRepeatInduction(boolean isChecked){

        HomeActivity activity = (HomeActivity) host.getActivity();
        AppState state = activity.listenFragment;
        SharedPreferences pref = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
        boolean purchased = pref.getBoolean(AppConstants.purchasedPrefKey, false);

        if(purchased){

            if(!state.isPlaying()){
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(AppConstants.repeatInduction,isChecked);
                editor.apply();
                state.reloadSettings();
                // Shows the saved state. The prompt path leaves the switch as it is, and
                // onDialogResult or onDialogCancelled settle it.
                repeatInductionSwitch.setChecked(isChecked);
            }
            else {

                if(host.getFragmentManager().findFragmentByTag(DIALOG_TAG) != null)
                    return;

                PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.repeatInductionRestartNotice, AppConstants.repeatInductionPromptCode,false);
                dialogEndSessionNotice.show(host.getFragmentManager(), DIALOG_TAG);
            }

        }
        else{

            // Without a purchase the switch is set to the opposite of the attempted value before
            // the unlock screen opens.
            repeatInductionSwitch.setChecked(!isChecked);
            closeAfterDelay(activity);


        }

    }

    /**
     * Handles attempts on the awaken switch in row 0. When no session plays, the value is saved
     * and the rows are refreshed, so rows 1 and 2 change how they look and whether they take
     * clicks. While playing, the awakenPromptCode prompt decides. Without a purchase the switch is
     * set back and the unlock screen opens.
     */
    private void setBackgroundMusic(boolean checked) {

        HomeActivity activity = (HomeActivity) host.getActivity();
        AppState state = activity.listenFragment;
        SharedPreferences pref = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
        boolean purchased = pref.getBoolean(AppConstants.purchasedPrefKey, false);

        if(purchased){


            if(!state.isPlaying()){

                // Turning awaken back on while the voice loops endlessly (-1) asks first. The
                // awakenLoopPromptCode confirm flips awakenOn and sets the loop to 1.
                if(pref.getInt(AppConstants.voiceLoop, 1)==-1 && !pref.getBoolean(AppConstants.awakenOn,true))
                {

                    if(host.getFragmentManager().findFragmentByTag(DIALOG_TAG) != null)
                        return;
                    PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.awakenEndLoopConflictNotice,AppConstants.awakenLoopPromptCode,true);
                    dialogEndSessionNotice.show(host.getFragmentManager(), DIALOG_TAG);

                    return;
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(AppConstants.awakenOn,checked);
                editor.apply();
                state.reloadSettings();

                // awakenSwitch is the switch from the row bound last; the refresh just after
                // rebinds row 0 from the saved preference anyway.
                awakenSwitch.setChecked(checked);
                menuAdapter.notifyDataSetChanged();


            }else{

                // While a session plays, a second prompt is never opened. The awakenPromptCode
                // confirm flips awakenOn and ends a -1 loop.
                if(host.getFragmentManager().findFragmentByTag(DIALOG_TAG) != null)
                    return;



                PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.awakenEndRestartNotice,AppConstants.awakenPromptCode,false);
                dialogEndSessionNotice.show(host.getFragmentManager(), DIALOG_TAG);

            }

        }
        else{

            awakenSwitch.setChecked(!checked);
            closeAfterDelay(activity);


        }


    }

    @Override
    public void onOpened(SwipeRevealLayout view) {

        Log.d(TAG, "CVB_LOG: On Opened");
    }

    /**
     * Any row closing while the preview plays requests a stop. The stop then happens for the row
     * at playingIndex on the refresh.
     */
    @Override
    public void onClosed(SwipeRevealLayout view) {

        Log.d(TAG, "CVB_LOG: On Closed");

        if(player != null){
            if(player.isPlaying()){

                stopRequested = true;
                menuAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onSlide(SwipeRevealLayout view, float slideOffset) {

    }



    /**
     * Both return true while children are disabled, so this group consumes the whole gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !childrenEnabled;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !childrenEnabled;
    }

    /**
     * The picker reports the chosen hours. The delay is always stored as the last timerValues
     * entry (-1, custom hours) with its label. timePicker.selectedIndex tells which flow opened
     * the picker. delayEndingPromptCode came from the prompt while playing and ends a -1 loop.
     * delayEndingLoopPromptCode came from the loop conflict and always sets the loop to 1. Both
     * reset the marker to 0, and any other value just applies the settings.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // number of hours picked
        int value = picker.getValue();

        // value is the number of hours, stored in backgroundDelayPicker and shown on the custom
        // row through Analytics.formatHours.
        SharedPreferences pref = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
        final AppState state = ((HomeActivity) host.getActivity()).listenFragment;
        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt(AppConstants.backgroundDelayPicker, value);
        // With six entries the last index is 5, which stores -1 and the hours placeholder label.
        editor.putInt(AppConstants.backgroundDelay, timerValues.get(timerValues.size()-1));
        editor.putString(AppConstants.backgroundDelayName, durationLabels.get(timerValues.size()-1));
        editor.apply();
        if( timePicker.selectedIndex == AppConstants.delayEndingPromptCode){
            timePicker.selectedIndex = 0;
            if(pref.getInt(AppConstants.voiceLoop, 1)==-1)
            {
                state.loopFinished = false;
                editor.putInt(AppConstants.voiceLoop, 1);
                editor.apply();
            }
            state.reloadSettings();
        }else if( timePicker.selectedIndex != AppConstants.delayEndingLoopPromptCode) {
            state.applySettings();
        }
        else {
            timePicker.selectedIndex = 0;
            state.loopFinished = false;
            editor.putInt(AppConstants.voiceLoop, 1);
            editor.apply();
            state.reloadSettings();
        }


        menuAdapter.notifyDataSetChanged();
        if(listener != null)
            listener.onToggle(false);

    }

    /**
     * Saves a new play count together with what it conflicts with. Awaken is turned off and the
     * delay goes back to entry 0, which is 0 seconds with the None label. selectedIndex must still
     * point at the play-count row that was tapped. It is reached from the loop row, either
     * directly through confirmChange or after the loop-conflict prompt.
     */
    private void applyTimerSelection()
    {
        int value = playCountValues.get(selectedIndex);
        SharedPreferences pref = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(AppConstants.awakenOn, false);
        editor.putInt(AppConstants.backgroundDelay,timerValues.get(0));
        editor.putString(AppConstants.backgroundDelayName, durationLabels.get(0));
        editor.putInt(AppConstants.voiceLoop, value);
        repeatFooterLayout.setVisibility((value <= 1 && value != -1)? View.INVISIBLE : View.VISIBLE);
        editor.apply();
        menuAdapter.notifyDataSetChanged();
        AppState state = ((HomeActivity) host.getActivity()).listenFragment;
        state.loopFinished = false;
        state.reloadSettings();
        if(listener != null)
            listener.onToggle(false);
    }

    /**
     * Looping clashes with awaken being on, or with any non-zero delay. Awaken counts as on when
     * never saved, so the first loop choice usually prompts. With neither set, the loop is saved
     * at once.
     */
    private void confirmChange(){

        SharedPreferences pref = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
        Boolean awakenOn = pref.getBoolean(AppConstants.awakenOn, true);
        Boolean delaySet = pref.getInt(AppConstants.backgroundDelay,0) != 0 ;


        if( awakenOn || delaySet){

            PromptDialog dialogEndSessionNotice = new PromptDialog(CustomViewBehind.this, AppStrings.loopConflictNotice,AppConstants.loopConflictPromptCode,true);
            dialogEndSessionNotice.show(host.getFragmentManager(), DIALOG_TAG);

        }else{

            applyTimerSelection();
        }
    }

    /**
     * Dispatches a confirmed prompt by its code, which must match the code the PromptDialog was
     * built with. Every branch except loopConflictPromptCode and backgroundPreviewPromptCode
     * closes the menu at the end. loopConflictPromptCode returns early because applyTimerSelection
     * already closes it, and backgroundPreviewPromptCode keeps the menu open for the preview. The
     * list is refreshed only when success is true.
     */
    @Override
    public void onDialogResult(boolean success, int code) {

        final AppState state = ((HomeActivity) host.getActivity()).listenFragment;
        SharedPreferences pref = host.getActivity().getPreferences(host.getActivity().MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        HoursPickerDialogFragment picker;

        if(code == AppConstants.delayEndingPromptCode){

            // A fixed delay is saved right away and ends a -1 loop. The custom row opens the
            // picker, marked with this code, and onValueChange finishes the job.
            if (timerValues.get(selectedIndex) != -1){

                editor.putInt(AppConstants.backgroundDelay,timerValues.get(selectedIndex));
                editor.putString(AppConstants.backgroundDelayName, durationLabels.get(selectedIndex));
                if(pref.getInt(AppConstants.voiceLoop, 1)==-1)
                {
                    state.loopFinished = false;
                    editor.putInt(AppConstants.voiceLoop, 1);
                }
                editor.apply();
                state.reloadSettings();

            }else{

                timePicker = new HoursPickerDialogFragment();
                timePicker.setValueChangeListener(CustomViewBehind.this);
                timePicker.show(host.getFragmentManager(), "time picker");
                picker = CustomViewBehind.this.timePicker;
                picker.selectedIndex = AppConstants.delayEndingPromptCode;

            }

        }else if(code == AppConstants.inductionPromptCode){
            editor.putString(AppConstants.inductionMusic, sessionLabels.get(selectedIndex));
            editor.putString(AppConstants.inductionVal, sessionValues.get(selectedIndex));
            editor.apply();
            state.reloadSettings();

        }else if(code == AppConstants.playCountPromptCode){

            // Saving a loop (-1) also turns awaken off and resets the delay to entry 0, the same
            // as applyTimerSelection.
            int value = playCountValues.get(selectedIndex);
            editor.putInt(AppConstants.voiceLoop, value);
            footerView.setVisibility((value <= 1 && value != -1)? View.INVISIBLE : View.VISIBLE);
            if(value == -1){
                editor.putBoolean(AppConstants.awakenOn,false);
                editor.putInt(AppConstants.backgroundDelay,timerValues.get(0));
                editor.putString(AppConstants.backgroundDelayName, durationLabels.get(0));
            }

            editor.apply();
            state.loopFinished = false;
            state.reloadSettings();
        }else if( code == AppConstants.loopConflictPromptCode)
        {
            applyTimerSelection();
            return;
        }
        else if(code == AppConstants.delayEndingLoopPromptCode){

            // This prompt came from the delay and loop conflict, so the loop is always set back to
            // 1, here or in onValueChange.
            if (timerValues.get(selectedIndex) != -1){

                editor.putInt(AppConstants.backgroundDelay,timerValues.get(selectedIndex));
                editor.putString(AppConstants.backgroundDelayName, durationLabels.get(selectedIndex));
                state.loopFinished = false;
                editor.putInt(AppConstants.voiceLoop, 1);
                editor.apply();
                state.reloadSettings();

            }else {
                timePicker = new HoursPickerDialogFragment();
                timePicker.setValueChangeListener(CustomViewBehind.this);
                timePicker.show(host.getFragmentManager(), "time picker");
                picker = CustomViewBehind.this.timePicker;
                picker.selectedIndex = AppConstants.delayEndingLoopPromptCode;

            }

        }else if(code == AppConstants.repeatInductionPromptCode){

            Log.d("CustomViewBehind", "Awaken: Is Yes? " + success);
            // The switch's current state is what gets saved.
            boolean checked = repeatInductionSwitch.isChecked();
            repeatInductionSwitch.setChecked(checked);
            editor.putBoolean(AppConstants.repeatInduction,checked);
            editor.apply();
            state.reloadSettings();

        }
        else if(code == AppConstants.backgroundPreviewPromptCode){
            // The start itself happens on the next rebind of the row in getView. playingIndex
            // takes the row parked in pendingIndex. The menu stays open, as hiding it stops the
            // preview.
            state.reloadSettings();
            // The request and the row move together before the refresh, so the rebind that follows
            // starts this row.
            startRequested = true;
            playingIndex = pendingIndex;
            menuAdapter.notifyDataSetChanged();
            return;
        }
        else if(code == AppConstants.configDelay){

            // selectedIndex 1 stores before and 2 stores after. Row 0 saves nothing but still
            // reloads.
            if(selectedIndex == 1){
                editor.putBoolean(AppConstants.awakenAfterEnding, false);
            }else if (selectedIndex == 2){
                editor.putBoolean(AppConstants.awakenAfterEnding, true);
            }

            editor.apply();
            state.reloadSettings();
        }
        else if(code == AppConstants.awakenPromptCode)
        {

            // The saved value is flipped rather than read from the switch. A -1 loop is also
            // ended, since awaken and endless looping are not kept together.
            boolean checked = pref.getBoolean(AppConstants.awakenOn, true);
            Log.d("CustomViewBehind", "Awaken: selected switch " + checked);

            editor.putBoolean(AppConstants.awakenOn, !checked);
            if(pref.getInt(AppConstants.voiceLoop, 1)==-1)
            {
                state.loopFinished = false;
                editor.putInt(AppConstants.voiceLoop, 1);
            }
            editor.apply();
            state.reloadSettings();

            host.refreshList();
        }
        else if(code == AppConstants.awakenLoopPromptCode)
        {
            Log.d("CustomViewBehind", "Awaken: Audio Loop ");
            boolean awakenOn = pref.getBoolean(AppConstants.awakenOn, true);

            // Flips awaken and sets the loop to 1. host.refreshList is then called, but not
            // state.reloadSettings.
            editor.putBoolean(AppConstants.awakenOn, !awakenOn);
            editor.putInt(AppConstants.voiceLoop, 1);
            editor.apply();
            state.loopFinished = false;
            host.refreshList();
        }



        // Reached by every branch that did not return early.
        if(listener != null)
            listener.onToggle(false);

        if(success)
            menuAdapter.notifyDataSetChanged();

    }

    /**
     * Awaken prompts only refresh, and getView sets the switch back from the saved awakenOn. For
     * repeat induction the switch is flipped here. Other codes change nothing.
     */
    @Override
    public void onDialogCancelled(boolean success, int code) {
        if( code == AppConstants.awakenPromptCode || code == AppConstants.awakenLoopPromptCode)
        {
            Log.d("CustomViewBehind", "Awaken: selected switch Cancel" + success);
            menuAdapter.notifyDataSetChanged();
        }
        else if(code == AppConstants.repeatInductionPromptCode)
        {
            boolean checked = !repeatInductionSwitch.isChecked();
            repeatInductionSwitch.setChecked(checked);
        }
    }

    /**
     * Tag object for swipe rows, so reused views keep their swipe layout and front layout without
     * another lookup.
     */
    private class ItemHolder {
        SwipeRevealLayout swipeLayout;
        View frontLayout;
    }
}
