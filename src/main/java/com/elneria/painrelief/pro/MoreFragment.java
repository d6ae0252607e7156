/*
 * Shows a WebView that loads a remote apps page when the device is online and a bundled
 * per-language HTML asset otherwise. It repeats that choice each time the hidden fragment is shown
 * again. Tapped links never navigate inside the WebView: links to the own site are dropped and all
 * others go to an outside app. The header buttons follow the same purchase and rating rules as the
 * interact screen, with events logged under More Screen Clicks.
 */
package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * JavaScript is switched on for the loaded page, and the annotation silences the lint warning that
 * this setting raises.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MoreFragment extends Fragment {
    /**
     * Kept as a field so onHiddenChanged can reload it. It is assigned in onCreateView, which must
     * run before the fragment is shown again.
     */
    private WebView webView;

    public void setupHeaderButtons(View view) {
        final HomeActivity homeActivity = (HomeActivity)this.getActivity();
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Read once here. For purchased apps, the left button becomes a rate star once
        // sessionCount reaches a positive showSharingStarAfter; otherwise the button opens the
        // unlock screen.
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
                    Analytics.logEvent(getActivity(), "More Screen Clicks", "Rate Button Clicked");
                    homeActivity.openReviewScreen();
                } else {
                    Analytics.logEvent(getActivity(), "More Screen Clicks", "Lock Button Clicked");
                    homeActivity.showUnlockScreen(false);
                }
            }
        });

        ImageButton shareButton = view.findViewById(R.id.shareImageButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getActivity(), "More Screen Clicks", "Share Button Clicked");
                homeActivity.openShareScreen();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_more_fragment, container, false);

        TextView title = v.findViewById(R.id.title_more);
        title.setTypeface(((HomeActivity)this.getActivity()).typefaceThin);
        title.setText(AppStrings.moreLabel);

        webView = v.findViewById(R.id.more_screen_webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);

        if(Analytics.isOnline(getContext())) {
            webView.loadUrl(AppStrings.moreAppsUrl);
        } else {
            webView.loadUrl("file:///android_asset/default_" + AppStrings.languageCode + ".html");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both branches return true, so the WebView never navigates on a tapped link.
                // External URLs start an ACTION_VIEW activity; a link that no app takes is
                // ignored.
                boolean linkIsLocal = false;
                // links to the own site are swallowed, all others open outside the app
                if(url.contains("apps.example"))
                    linkIsLocal = true;

                if(linkIsLocal) {
                    return true;
                } else {
                    Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        });

        setupHeaderButtons(v);

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when the fragment is shown after being hidden, not on its first display. If the
        // device comes back online between hide and show, the page switches to the remote one.
        if (!hidden) {
            if(Analytics.isOnline(getContext())) {
                webView.loadUrl(AppStrings.moreAppsUrl);
            } else {
                webView.loadUrl("file:///android_asset/default_" + AppStrings.languageCode + ".html");
            }
        }
    }
}
