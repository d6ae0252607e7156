package com.elneria.painrelief.pro;

import analytics.Analytics;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.uservoice.uservoicesdk.d_2;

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
        messageView = (TextView) findViewById(R.id.review_message);
        positiveButton = (Button) findViewById(R.id.review_positiveButton);
        negativeButton = (Button) findViewById(R.id.review_negativeButton);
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
        messageView.setText(Html.fromHtml(AppStrings.negativeFeedbackMessage));
        positiveButton.setText(AppStrings.sendFeedbackLabel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent(ReviewActivity.this, "Review Screen Clicks", "Send Feedback Clicked");
                openSupport();
                finish();
            }
        });
        negativeButton.setText(AppStrings.cancelLabel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** As HomeActivity.openSupport: the configured support page when enabled, else the help desk. */
    private void openSupport() {
        if (!Analytics.isOnline(this)) {
            Toast.makeText(this, AppStrings.internetRequiredMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = App.getPrefs();
        if (prefs.getInt(AppConstants.supportUrlEnable, 0) == 1) {
            String url = prefs.getString(AppConstants.supportUrl, AppStrings.supportArticleUrl);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(this, AppStrings.errorMessageRetryAlt, Toast.LENGTH_SHORT).show();
            }
        } else {
            d_2.a(this);
        }
    }
}
