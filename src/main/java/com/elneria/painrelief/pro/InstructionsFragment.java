/*
 * Builds the instructions screen from three parts: a title in the host activity's thin typeface, a
 * WebView showing a bundled HTML page chosen by screen size, and two image buttons. The left
 * button depends on the purchase flag in the activity's preferences. After a purchase it becomes a
 * rate star once enough sessions have passed and opens the review screen. Otherwise it keeps its
 * layout appearance and opens the unlock screen. The share button always opens the share screen.
 * Every path casts the host to HomeActivity, so the fragment works only inside that activity.
 */
package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

public class InstructionsFragment extends Fragment {

    /**
     * Reads the purchase and session state once, when the buttons are bound. The listeners keep
     * those values until the view is recreated.
     */
    public void bindButtons(View rootView) {
        final HomeActivity homeActivity = (HomeActivity) getActivity();
        final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        final boolean purchased = prefs.getBoolean(AppConstants.purchasedPrefKey, false);

        ImageButton leftButton = rootView.findViewById(R.id.unlockImageButton);
        // Without a purchase the button's image and visibility are left as the layout defines
        // them.
        if (purchased) {
            int showSharingStarAfter = prefs.getInt(AppConstants.showSharingStarAfter, 0);
            int sessionCount = prefs.getInt(AppConstants.sessionCount, 0);
            // A threshold of 0 keeps the star hidden. With a threshold of 5, a session count of 4
            // hides the button and a count of 5 or more shows the star.
            if (showSharingStarAfter > 0 && showSharingStarAfter <= sessionCount) {
                leftButton.setImageResource(R.drawable.listen_star_symbol);
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.GONE);
            }
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the purchased value captured at bind time, so a purchase made while
                    // this view exists still opens the unlock screen until the view is rebuilt.
                    if (purchased) {
                        Analytics.logEvent(getActivity(), "Instructions Screen Clicks", "Rate Button Clicked");
                        homeActivity.openReviewScreen();
                    } else {
                        Analytics.logEvent(getActivity(), "Instructions Screen Clicks", "Lock Button Clicked");
                        homeActivity.showUnlockScreen(false);
                    }
                }
            });

        ((ImageButton) rootView.findViewById(R.id.shareImageButton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.logEvent(getActivity(), "Instructions Screen Clicks", "Share Button Clicked");
                    homeActivity.openShareScreen();
                }
            });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_instructions_fragment, container, false);

        TextView titleLabel = rootView.findViewById(R.id.title_instructions);
        // typefaceThin comes from HomeActivity. The cast throws ClassCastException under any other
        // host.
        titleLabel.setTypeface(((HomeActivity) getActivity()).typefaceThin);
        titleLabel.setText(AppStrings.instructionsTitle);

        WebView instructionsView = rootView.findViewById(R.id.instructions_screen_webView);
        instructionsView.setBackgroundColor(Color.TRANSPARENT);
        int screenLayout = getActivity().getResources().getConfiguration().screenLayout;
        // The size bits are masked out of screenLayout. Because the size constants are ordered
        // small < normal < large < xlarge, both large and xlarge screens get the tablet page.
        boolean isTablet = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        String asset = isTablet ? "file:///android_asset/hypnoticInstruction-ipad.html" : "file:///android_asset/hypnoticInstruction.html";
        instructionsView.loadUrl(asset);
        // Draws this WebView with a software layer, which turns off hardware acceleration for this
        // view only.
        instructionsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Runs after inflation because bindButtons looks its buttons up in rootView.
        bindButtons(rootView);
        return rootView;
    }
}
