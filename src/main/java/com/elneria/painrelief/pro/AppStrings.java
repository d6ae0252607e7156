/*
 * Holds the app's user-visible text, its web addresses and its integer option flags as public
 * static fields, which other classes read directly by name, along with two small helpers. One
 * helper converts dp to pixels and the other logs warnings tagged with the app name. None of the
 * fields is final, so any class can reassign one at runtime, and every later read sees the new
 * value. The fields have no synchronization. A string is read when it is used, not copied, so a
 * change made before a screen is built shows up on that screen.
 */
package com.elneria.painrelief.pro;

import android.content.Context;
import android.util.Log;

/**
 * Only static members and no instance state, so the class acts as a namespace for shared values.
 */
public class AppStrings {

    /**
     * A literal copy of the package name above; renaming the package does not update this value.
     */
    public static String packageName = "com.elneria.painrelief.pro";
    /**
     * The alt=json query parameter asks the feed for JSON rather than XML.
     */
    public static String productsSpreadsheetUrl = "https://spreadsheets.google.com/feeds/list/YOUR_SPREADSHEET_ID/od6/public/values?alt=json";
    /**
     * The market: scheme is handed to whatever app-store app handles it, and the escaped quotes
     * make the pub: search match the publisher name as an exact phrase.
     */
    public static String marketSearchUrl = "market://search?q=pub:\"Bayline+Studio\"";
    public static String moreAppsUrl = "https://bayline.example/moregp2/painreliefpro.html";
    /**
     * shopUrl and shopBaseUrl hold the same value but are separate fields, so reassigning one
     * leaves the other unchanged.
     */
    public static String shopUrl = "https://shop.bayline.example";
    public static String shopBaseUrl = "https://shop.bayline.example";
    public static String shopOptInUrl = "https://bayline.example/shop-optin/gp/index-general.html";
    /**
     * Matches the last path segment of shopOptInUrl but is not derived from it, so the two must be
     * changed together.
     */
    public static String shopOptInCategory = "general";
    public static String appPageUrl = "https://bayline.example/app/pain-relief-hypnosis/";
    public static String termsUrl = "https://bayline.example/terms/";
    public static String appStoreId = "YOUR_APP_STORE_ID";
    public static String publisherAccountId = "YOUR_PUBLISHER_ACCOUNT_ID";

    /**
     * Title and body for the notice shown about the Hypnotic Booster needing headphones.
     */
    public static String headphonesRequiredTitle = "Headphones Required";
    public static String headphonesRequiredMessage = "To obtain the benefits of the Hypnotic Booster, you must listen with headphones.";

    /**
     * Multiplies a dp value by the display's density scale factor. Despite its name, the parameter
     * is a dp amount, not a dpi. For example, 16 at density 2.0 gives 32.0 px, and at density 1.0
     * it stays 16.0. The result is a float, so callers must round or truncate it themselves.
     */
    public static float dpToPx(Context context, float densityDpi) {
        return densityDpi * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses appName as the log tag, read at call time, so reassigning appName changes the tag on
     * later warnings.
     */
    public static void logWarning(String message) {
        Log.w(appName, message);
    }

    /**
     * Upper-case two-letter language code.
     */
    public static String languageCode = "EN";

    /**
     * Both support article addresses and the host below are plain http, not https.
     */
    public static String supportArticleUrl = "http://support.bayline.example/knowledgebase/articles/1149538";
    public static String supportArticleUrlAlt = "http://support.bayline.example/knowledgebase/articles/405513/";
    public static String uservoiceHost = "bayline.uservoice.example";

    /**
     * A separate English name that is distinct from appName, which is the one used as the log tag.
     */
    public static String appNameEn = "Pain Relief Pro EN";
    public static String appName = "Pain Relief";
    public static String socialAppId = "YOUR_SOCIAL_APP_ID";
    public static String adPlacementId = "youradplacementid";

    public static String emptyString = "";
    public static String emptyPlaceholderA = "";
    public static String emptyPlaceholderB = "";
    public static String internetRequiredMessage = "This content requires an Internet connection.";
    public static String shopLabel = "Shop";
    public static String justForYouLabel = "Just for You";
    public static String interactLabel = "Interact";
    public static String wantToHearLabel = "We Want to Hear from You";
    public static String shareWithFriendsLabel = "Share with Your Friends";
    public static String instructionsForUseLabel = "Instructions for Use";
    public static String termsAndConditionsLabel = "Terms & Conditions";
    public static String moreLabel = "More";
    public static String settingsLabel = "Settings";
    public static String moreHypnosisAppsLabel = "More Hypnosis Apps";
    public static String supportAndFaqsLabel = "Support & FAQs";
    public static String sendLogsLabel = "Send Logs (if requested)";
    public static String sendFeedbackLabel = "Send Feedback";
    public static String likeFacebookLabel = "Like Us on Facebook";
    public static String followTwitterLabel = "Follow Us on Twitter";
    public static String followPlusLabel = "Follow Us on Google+";
    public static String shareVkLabel = "Share on VK";
    public static String shareLineLabel = "Share on LINE";
    public static String shareWhatsAppLabel = "Share on WhatsApp";
    public static String inductionLabel = "Induction";
    public static String repeatInductionLabel = "Repeat Induction";
    public static String audioInstructionsLabel = "Audio Instructions";
    public static String awakenAtEndLabel = "Awaken at End";
    public static String awakenBeforeDelayEndingLabel = "Awaken before Delay Ending";
    public static String awakenAfterDelayEndingLabel = "Awaken after Delay Ending";
    public static String delayEndingLabel = "Delay Ending";
    public static String backgroundLabel = "Background";
    public static String playCountLabel = "Play Count";
    public static String restorePurchaseLabel = "Restore In-App Purchase";
    public static String rewindToBeginningLabel = "Rewind to Beginning";
    public static String disabledLabel = "DISABLED";
    public static String enabledLabel = "ENABLED";
    public static String backgroundBadge = "BACKGROUND";
    public static String voiceBadge = "VOICE";
    public static String loopVoiceBanner = "VOICE IS SET TO LOOP";
    public static String errorMessageRetry = "Some error occurred. Please try again later.";
    public static String errorMessageGeneric = "Some error occurred. Please try again later.";
    public static String errorMessageRetryAlt = "Some error occurred. Please try again later.";
    public static String enjoyingPrompt = "Enjoying this app?";
    public static String shareViaEmailLabel = "Share via Email";
    public static String yesLabel = "Yes";
    public static String noLabel = "No";
    /**
     * Contains <br /> tags, so it shows line breaks only where the text is rendered as HTML. In a
     * plain TextView the tags appear literally.
     */
    public static String negativeFeedbackMessage = "We\u2019re sorry to hear that.<br /><br />We\u2019ll try to do better in the future.";
    public static String ratingPrompt = "How about rating it?";
    public static String rateNowLabel = "Yes, Rate It Now!";
    public static String sureLabel = "Sure";
    public static String loopLabel = "Loop";
    public static String offerConfirmMessage = "Are you sure you don't want this one-time offer?";
    public static String offerAcceptLabel = "I do want the offer!";
    public static String offerDeclineLabel = "I don't want to save";
    public static String cancelLabel = "Cancel";
    public static String blankText = "";
    public static String genericErrorMessage = "Some error occurred. Please try again later.";
    /**
     * Help text for the Induction setting. The restart notices below pair one-to-one with settings
     * that cannot change mid-playback.
     */
    public static String inductionDescription = "The induction is the relaxing portion at the beginning designed to help you enter a hypnotic trance.";
    public static String audioInstructionsRestartNotice = "Changing the Audio Instructions setting during playback requires starting over.";
    public static String awakenEndRestartNotice = "Changing the Awaken at End setting during playback requires starting over.";
    public static String delayEndingRestartNotice = "Changing the Delay Ending setting during playback requires starting over.";
    public static String playCountRestartNotice = "Changing the Play Count setting during playback requires starting over.";
    /**
     * These three notices describe the mutual exclusion between Loop and the Awaken at End and
     * Delay Ending settings. The text states the rule; enforcing it is left to whoever shows the
     * notice.
     */
    public static String awakenEndLoopConflictNotice = "In order to enable Awaken at End, the Loop setting will be disabled.";
    public static String delayEndingLoopConflictNotice = "In order to enable the Delay Ending feature, the Loop setting will be disabled.";
    public static String loopConflictNotice = "In order to use the Loop setting, the Awaken at End and Delay Ending settings will be disabled.";
    public static String repeatInductionRestartNotice = "Changing the Repeat Induction setting during playback requires starting over.";
    public static String inductionRestartNotice = "Changing the Induction setting during playback requires starting over.";
    public static String settingRestartNotice = "Changing this setting during playback requires starting over.";
    public static String backgroundPreviewRestartNotice = "Previewing a background sound during playback requires starting over.";
    public static String awakenEndDescription = "When enabled, a brief audio will play instructing you to awaken out of the hypnotic trance. Disable when you wish to transition directly into sleep, such as at bedtime.";
    public static String awakenEndAfterDelayDescription = "The Awaken at End audio will play after any Delay Ending background audio.";
    public static String awakenEndBeforeDelayDescription = "The Awaken at End audio will play before any Delay Ending background audio.";
    public static String delayEndingHeader = "WHEN DELAY ENDING IS ENABLED\u2026";
    public static String lowVolumeTitle = "Low System Volume Detected";
    public static String lowVolumeMessage = "Increase the volume using the button on the side of your device.";
    public static String okLabel = "OK";
    /**
     * Uses the same ellipsis character as the header above.
     */
    public static String hoursPlaceholder = "Hours\u2026";
    public static String noneLabel = "None";
    public static String duration1Minute = "1 minute";
    public static String duration5Minutes = "5 minutes";
    public static String duration10Minutes = "10 minutes";
    public static String duration20Minutes = "20 minutes";
    public static String duration30Minutes = "30 minutes";
    /**
     * The eight hour labels are used in order as the hours picker's displayed values. Picker value
     * n shows element n-1, so value 3 shows duration3Hours. Reordering or removing one mislabels
     * the picker.
     */
    public static String duration1Hour = "1 hour";
    public static String duration2Hours = "2 hours";
    public static String duration3Hours = "3 hours";
    public static String duration4Hours = "4 hours";
    public static String duration5Hours = "5 hours";
    public static String duration6Hours = "6 hours";
    public static String duration7Hours = "7 hours";
    public static String duration8Hours = "8 hours";
    public static String sharingPromptLabel = "Sharing Prompt";
    public static String maybeLaterLabel = "Maybe Later";
    public static String continueBackgroundDescription = "Continue playing background sounds for the specified amount of time after the voice audio ends.";
    public static String sharingPromptDescription = "Receive prompts to share your success with your friends.";
    public static String audioStateLabel = "Audio state";
    public static String instructionsTitle = "Instructions";
    public static String presetPureEmbraceName = "Pure Embrace";
    public static String presetLettingGoName = "Letting Go";
    public static String presetAdriftName = "Adrift";
    public static String presetFloatingName = "Floating";
    public static String presetBrookName = "Brook";
    public static String presetBeachName = "Beach";
    public static String presetRainName = "Rain";
    public static String tensionReleaseLabel = "Tension Release";
    public static String relaxingColorLabel = "Relaxing Color";
    /**
     * &nbsp; is an HTML entity and keeps the two words together only when rendered as HTML.
     */
    public static String learnMoreLabel = "Learn&nbsp;more...";
    public static String upgradeNowFormat = "Upgrade Now for %@";
    public static String upgradeNowLabel = "Upgrade Now";
    public static String advancedFeaturesUnlockedMessage = "The advanced features are now available!";
    public static String notPurchasedMessage = "Oops, you have not purchased this item in the past.";
    public static String boosterTitle = "Hypnotic Booster";
    public static String boosterTitleUpper = "HYPNOTIC BOOSTER";
    public static String boosterDescription = "A powerful feature that adjusts your brainwave frequency to make you more receptive to hypnosis \u2014 achieve your goals even faster!";
    public static String shareEmailLabel = "Share via Email";
    public static String shareTwitterMessage = "I'm relieving chronic pain thanks to an app from @BaylineStudio! Check it out! https://go.bayline.example/3kRk";
    public static String shareFacebookLabel = "Share on Facebook";
    public static String shareTwitterLabel = "Share on Twitter";
    public static String sharePlusLabel = "Share on Google+";
    public static String shareEmailButtonLabel = "Share via Email";
    public static String shareWhatsAppButtonLabel = "Share on WhatsApp";
    public static String shareLineButtonLabel = "Share on LINE";
    public static String shareVkButtonLabel = "Share on VK";
    public static String shareFacebookButtonLabel = "Share on Facebook";
    public static String shareTwitterButtonLabel = "Share on Twitter";
    public static String sharePlusButtonLabel = "Share on Google+";
    /**
     * HTML variant of the share message with an anchor tag. shareMessageWithLink below is the
     * plain-text form for targets that do not render HTML.
     */
    public static String shareHtmlMessage = "I'm relieving chronic pain thanks to a great hypnosis app from Bayline Studio! Check it out! <a href =https://go.bayline.example/3kRk > https://go.bayline.example/3kRk </a>";
    public static String shareShortMessage = "Check out this great hypnosis app!";
    public static String shareMessageWithLink = "I'm relieving chronic pain thanks to a great hypnosis app from Bayline Studio! Check it out! https://go.bayline.example/3kRk";
    /**
     * int fields declared without an initializer start at 0 by Java's default.
     */
    public static int loopOption;

    /** 0 = Play store build; 1 = Amazon Appstore build. */
    public static int sessionCounter = 0;

    /**
     * Integer option flags that other code reads and writes. Their meanings come from the code
     * that compares against them, not from this class.
     */
    public static int repeatInductionOption = 1;

    public static int inductionMenuOption = 1;

    public static int hideRestoreOption = 1;

    public static int boosterWithoutHeadphonesOption;
    public static int inductionOption;

    public static int sessionLogsOption = 1;

    public static int audioOption;
    public static int volumeOption;
    public static int playMode = 0;
    public static int loopMode = 1;
    public static int twitterMode = 1;
    public static int whatsAppMode = 0;
    public static int lineMode = 0;
    public static int facebookMode = 0;
    /**
     * Digits stored as strings for display, not parsed numbers.
     */
    public static String numberOne = "1";
    public static String numberTwo = "2";
    public static String numberThree = "3";
    /**
     * Labels for toggle state.
     */
    public static String onLabel = "ON";
    public static String offLabel = "OFF";
}
