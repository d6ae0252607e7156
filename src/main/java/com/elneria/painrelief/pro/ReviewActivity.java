/*
 * Runs a three-step review popup on one screen: a single message view and two buttons are
 * relabelled and rewired for each step instead of switching layouts. The enjoying question comes
 * first; Yes moves to the rating step and No to the feedback step. Each button on the last two
 * steps finishes the activity, so no step is shown twice.
 */
package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Review popup: asks whether the user enjoys the app. Yes leads to the rating prompt (rate now in
 * the store, or maybe later); No leads to the negative feedback text with a Send Feedback button.
 */
public class ReviewActivity extends Activity {
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_review);
        // The three views are looked up once and reused by every step; each setOnClickListener
        // call replaces the previous step's listener, so an earlier step's handler never fires.
        messageView = findViewById(R.id.review_message);
        positiveButton = findViewById(R.id.review_positiveButton);
        negativeButton = findViewById(R.id.review_negativeButton);
        showEnjoyingPrompt();
    }

    private void showEnjoyingPrompt() {
        messageView.setText(AppStrings.enjoyingPrompt);
        positiveButton.setText(AppStrings.yesLabel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(ReviewActivity.this, "Review Screen Clicks", "Yes Clicked");
                showRatingPrompt();
            }
        });
        negativeButton.setText(AppStrings.noLabel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(ReviewActivity.this, "Review Screen Clicks", "No Clicked");
                showNegativeFeedback();
            }
        });
    }

    private void showRatingPrompt() {
        messageView.setText(AppStrings.ratingPrompt);
        positiveButton.setText(AppStrings.rateNowLabel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(ReviewActivity.this, "Review Screen Clicks", "Rate Now Clicked");
                Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppStrings.packageName));
                try {
                    startActivity(rate);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ReviewActivity.this, AppStrings.errorMessageRetry, Toast.LENGTH_SHORT).show();
                }
                // Reached whether or not the store opened, so the popup closes in both cases.
                finish();
            }
        });
        negativeButton.setText(AppStrings.maybeLaterLabel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(ReviewActivity.this, "Review Screen Clicks", "Maybe Later Clicked");
                finish();
            }
        });
    }

    private void showNegativeFeedback() {
        // The feedback message holds HTML markup, which is rendered as styled text here rather
        // than shown raw.
        messageView.setText(Html.fromHtml(AppStrings.negativeFeedbackMessage));
        positiveButton.setText(AppStrings.sendFeedbackLabel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(ReviewActivity.this, "Review Screen Clicks", "Send Feedback Clicked");
                // Opening support is left to HomeActivity, and this screen closes right after
                // starting it.
                HomeActivity.openSupport(ReviewActivity.this);
                finish();
            }
        });
        negativeButton.setText(AppStrings.cancelLabel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel is the only button that closes without logging an analytics event.
                finish();
            }
        });
    }
}
