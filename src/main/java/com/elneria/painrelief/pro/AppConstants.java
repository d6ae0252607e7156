/*
 * Holds the shared string keys, track file names, integer codes and audio timing values that other
 * classes read by name. Every field is public static and not final, so any class can reassign one
 * at runtime and all later readers see the new value. UnlockActivity stores its purchase flag
 * under purchasedPrefKey, starts the store purchase screen with purchaseRequestCode and falls back
 * to errorCode when a restore query fails.
 */
package com.elneria.painrelief.pro;

public class AppConstants {

    /**
     * Key strings are compared as exact text, so case and spacing matter; sessionCount is the one
     * key here written with a space instead of an underscore or no separator.
     */
    public static String applyInstructions = "Apply_Instructions";
    public static String instructionsOn = "Instructions_On";
    public static String awakenOn = "Awaken_On";
    public static String backgroundMusic = "Background_Music";
    public static String inductionMusic = "Induction_Music";
    public static String inductionVal = "induction_val";
    public static String hypnoticEnabled = "Hypnotic_Enabled";
    public static String sessionCount = "Session Count";
    public static String backgroundDelay = "Background_Delay";
    public static String backgroundDelayPicker = "Background_Delay_Picker";
    public static String backgroundDelayName = "Background_Delay_Name";
    public static String voiceLoop = "Voice_Loop";
    public static String repeatInduction = "Repeat_Induction";
    public static String kiipCount = "KiipCount";
    public static String voiceVolume = "Voice_volume";
    public static String backgroundVolume = "Background_volume";
    public static String hypnoticVolume = "Hypnotic_volume";
    public static String moreVersion = "moreversion";
    public static String shopVersion = "shopversion";
    public static String showMoreSaleBadge = "showmoresalebadge";
    public static String showMoreNewBadge = "showmorenewbadge";
    public static String showShopNewBadge = "showshopnewbadge";
    public static String shopUrlOverride = "shopurloverride";

    public static String lastShopVersion = "lastshopversion";
    public static String lastMoreVersion = "lastmoreversion";

    public static String configNumber = "confignumber";


    /**
     * Integer codes here and below are plain ints with no shared type, so code that compares them
     * can only tell them apart by value; every code in this class currently has a different
     * number.
     */
    public static int instructionsPromptCode = 84;

    /**
     * Track file names, each with the .m4a extension and matched as exact text.
     */
    public static String awakenTrack = "awaken.m4a";
    public static String pureEmbraceTrack = "pure_embrace.m4a";
    public static String floatingTrack = "floating.m4a";
    public static String adriftTrack = "adrift.m4a";
    public static String lettingGoTrack = "letting_go.m4a";
    public static String brookTrack = "brook.m4a";
    public static String beachTrack = "beach.m4a";
    public static String rainTrack = "rain.m4a";
    public static String hypnoticBoosterTrack = "hypnotic_booster.m4a";
    /**
     * More lookup key strings, grouped by the screen feature their names refer to.
     */
    public static String noThanksKey = "nothanks";
    public static String optInKey = "optin";
    public static String supportUrl = "support_url";
    public static String supportUrlEnable = "support_url_enable";
    public static String nativeRatingEnable = "nativerating_enable";

    public static String enjoyAppNo = "enjoyapp_no";
    public static String ratingCount = "rating_count";

    public static String ratingTryAgainAfter = "rating_tryagain_after";
    public static String ratingTryAgainSessionEnd = "rating_tryagain_sessionend";
    public static String showSharingStarAfter = "showsharingstarafter";
    public static String showSharingStripEvery = "showsharingstripevery";
    public static String toShowShareStrip = "toshowsharestrip";
    public static String toShowShareSwitch = "toshowshareswitch";
    public static String shareStripEnabled = "sharestripenabled";

    public static String showColoredIcons = "showcoloredicons";

    public static String discountPopupEnable = "discountpopup_enable";
    public static String discountShowAfter = "discount_showafter";

    public static String showInstructionLink = "showinstructionlink";
    public static String instructionLinkUrl = "instructionlink_url";
    public static String unlockShowOnStartup = "unlock_showonstartup";
    public static String toShowUnlockPopup = "toshowunlockpopup";
    public static String awakenAfterEnding = "awaken_after_ending";

    public static String instructionsTrack = "instructions.m4a";
    public static String inductionATrack = "induction_a.m4a";
    public static String inductionBTrack = "induction_b.m4a";
    public static String hypnoticSessionTrack = "hypnotic_session.m4a";

    public static int sessionLimitDeal = 85;
    public static int purchaseCheckValue = 185;

    public static int delayEndingPromptCode = 851;
    public static int sessionLimitBonus = 86;
    public static int playCountPromptCode = 87;
    public static int delayEndingLoopPromptCode = 88;
    public static int sessionLimitMax = 89;
    public static int repeatInductionPromptCode = 90;
    public static int inductionPromptCode = 91;
    public static int backgroundPreviewPromptCode = 92;

    public static int configDelay = 444;

    public static int loopConflictPromptCode = 93;
    public static int awakenPromptCode = 94;
    public static int awakenLoopPromptCode = 95;

    /**
     * Pattern in java.text.SimpleDateFormat syntax: two-digit day, two-digit month and four-digit
     * year joined by hyphens.
     */
    public static String dateFormat = "dd-MM-yyyy";

    /**
     * Passed to startIntentSenderForResult in UnlockActivity and checked again in its
     * onActivityResult; both sides read this field, so changing the number keeps them in step.
     */
    public static int purchaseRequestCode = 122;
    /**
     * UnlockActivity's restore query returns this when the billing call throws or answers with an
     * unhandled code; it must stay different from that class's 100, 2 and 3 result codes, or a
     * failure would be shown as a restore, an unavailable store or no purchase.
     */
    public static int errorCode = 4;

    /**
     * Fade lengths are floats in seconds, while fadeStepMillis below is an int in milliseconds, so
     * a 3.0 second fade has to be multiplied by 1000 before it is compared with the 50 ms step.
     */
    public static float fadeInSeconds = 0.3f;
    public static float fadeOutSeconds = 3.0f;

    public static float fadeInCurve = 2.0f;
    public static float backgroundFadeOutSeconds = 12.0f;

    public static float fadeOutCurve = 2.0f;
    public static float delayMajor = 13.0f;

    public static int fadeStepMillis = 50;

    /**
     * Volume factors as floats; loudVolume is above the 1.0 of fullVolume and quietVolume is below
     * it.
     */
    public static float fullVolume = 1.0f;
    public static float quietVolume = 0.4f;
    public static float loudVolume = 2.0f;

    /**
     * Boolean key in the HomeActivity SharedPreferences file that UnlockActivity sets to true
     * after a purchase or a restore.
     */
    public static String purchasedPrefKey = "Purchased_Pro";
}
