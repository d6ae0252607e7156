/*
 * Shows the upgrade screen and runs the in-app purchase and restore flows, then records a
 * successful unlock as a true boolean under AppConstants.purchasedPrefKey in the HomeActivity
 * preferences and finishes with RESULT_OK. When AppStrings.sessionCounter is 1 it goes through the
 * Amazon PurchasingService, whose receipts come back through PurchaseListener into
 * handlePurchaseUpdate; otherwise it binds the Google Play billing service and runs PurchaseTask
 * or RestoreTask off the main thread. Binding is lazy: startPurchase and startRestore set a flag,
 * bind and return, and billingConnection resumes the flow once the service connects. The static
 * dealMode flag is read by onCreate, the SKU choice and the analytics labels.
 */
package com.elneria.painrelief.pro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsLogger;
import com.elneria.painrelief.pro.purchase.MySku;
import com.elneria.painrelief.pro.purchase.PurchaseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockActivity extends Activity {

    /**
     * Null until billingConnection connects and again after a disconnect; each Play path tests it
     * to choose between binding and running a task.
     */
    IInAppBillingService billingService;
    Button upgradeButton;
    /**
     * Set just before binding so onServiceConnected knows to resume a purchase rather than a
     * restore.
     */
    private boolean purchaseAfterBind;
    private boolean restoreAfterBind;
    /**
     * Static, so it is shared by every instance and keeps its value after this activity finishes;
     * it has to be set before the activity is created because onCreate reads it to pick the
     * layout.
     */
    public static boolean dealMode;
    /**
     * True while the next PurchaseTask only fetches the price for the button;
     * PurchaseTask.onPostExecute clears it after one run.
     */
    private boolean priceOnly;
    /**
     * Read in PurchaseTask.onPostExecute; it is only written when the SKU query gets far enough to
     * request a buy intent, otherwise it keeps its earlier value.
     */
    private int purchaseResponseCode;
    private int skuResponseCode;
    /**
     * Restore outcome codes returned by RestoreTask, with AppConstants.errorCode as a fourth; all
     * four values differ so showRestoreResult can branch on them.
     */
    private int restoredResult = 100;
    private int unavailableResult = 2;
    private int noPurchasesResult = 3;
    /**
     * Set once the service connects; onDestroy unbinds only when it is true, since unbinding a
     * connection that never bound throws an IllegalArgumentException.
     */
    private boolean serviceBound = false;

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next startPurchase or startRestore bind again
            // instead of calling a disconnected service.
            billingService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL interface and resumes the request that caused the bind;
            // when purchaseAfterBind is false it runs a restore.
            serviceBound = true;
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (purchaseAfterBind) {
                startPurchase();
            } else {
                startRestore();
            }
        }
    };

    /**
     * Registers a PurchaseListener built on this activity with the Amazon PurchasingService and
     * asks for the user data; does nothing unless sessionCounter is 1.
     */
    private void registerPurchaseListener() {
        if(AppStrings.sessionCounter==1) {
            PurchaseListener purchasesUpdatedListener = new PurchaseListener(this);
            PurchasingService.registerListener(this.getApplicationContext(), purchasesUpdatedListener);
            PurchasingService.getUserData();
        }
    }

    /**
     * Reports FULFILLED to Amazon only for the MySku.UPDATEAPP SKU and then unlocks; any other SKU
     * is reported UNAVAILABLE and unlocks nothing.
     */
    private void handleReceipt(Receipt receipt, UserData userData) {
        final String sku = receipt.getSku();
        if (MySku.UPDATEAPP.getSku().equals(sku)) {
            PurchasingService.notifyFulfillment(receipt.getReceiptId(),FulfillmentResult.FULFILLED);
            grantUnlock();
        } else {
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE );
        }
    }

    private void finishWithTransition() {
        // The slide-down exit animation is applied right after finish so it takes the place of the
        // default close transition.
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    /**
     * Receives receipts from the Amazon listener; cancelled receipts are dropped, and any
     * Throwable from handling, such as a failed fulfillment call, becomes a retry toast.
     */
    public void handlePurchaseUpdate(Receipt receipt, UserData userData) {
        try {
            if (receipt.isCanceled())
                return;
            handleReceipt(receipt,userData);
        } catch (Throwable e) {
            showToast("Purchase cannot be completed, please retry");
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void animateBestValue() {
        // Scales the bestvalue image to 1.0 on both axes together over 100 ms; findViewById
        // returns null when the inflated layout has no such view, and the animation is then
        // skipped.
        ImageView bestValue = findViewById(R.id.bestvalue);
        if(bestValue!=null)
        {
            try {
                ObjectAnimator bestValueScaleXAnimation = ObjectAnimator.ofFloat(bestValue, "scaleX", 1.0f);
                ObjectAnimator bestValueScaleYAnimation = ObjectAnimator.ofFloat(bestValue, "scaleY", 1.0f);

                bestValueScaleXAnimation.setDuration(100);
                bestValueScaleYAnimation.setDuration(100);

                AnimatorSet bestValueScaleAnimation = new AnimatorSet();

                bestValueScaleAnimation.play(bestValueScaleXAnimation).with(bestValueScaleYAnimation);
                bestValueScaleAnimation.start();
            } catch(Exception e) { e.printStackTrace();}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must contain the views looked up below, since those results are used
        // without null checks.
        if(dealMode)
        {
            setContentView(R.layout.layout_activity_unlock_deal);
        }
        else
        {
            setContentView(R.layout.layout_activity_unlock);
        }
        upgradeButton=findViewById(R.id.unlock_upgradeButton);
        upgradeButton.setText(AppStrings.upgradeNowLabel);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the click under deal or normal labels, then starts a purchase; while
                // priceOnly is still set, that run only refreshes the price text.
                Analytics.logEvent(UnlockActivity.this, dealMode ? "Deal Unlock IAP Screen Clicks" : "Unlock IAP Screen Clicks", dealMode ? "Purchase IAP Button Clicked" : "Upgrade Now Clicked");
                startPurchase();
            }
        });
        ImageButton cross = findViewById(R.id.popup_crossButton);
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In deal mode closing needs confirmation: the negative button, labelled with the
                // accept text, has no listener and only dismisses the dialog, while the positive
                // button logs and closes with RESULT_CANCELED.
                if (dealMode) {
                    String acceptDeclineString = AppStrings.offerDeclineLabel;
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnlockActivity.this);
                    builder.setTitle(AppStrings.appName);
                    builder.setMessage(AppStrings.offerConfirmMessage)
                            .setNegativeButton(AppStrings.offerAcceptLabel, null)
                            .setPositiveButton(acceptDeclineString, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    AppEventsLogger.newLogger(UnlockActivity.this).logEvent("IAPCloseButton_Deal");
                                    Analytics.logEvent(UnlockActivity.this, "Deal Unlock IAP Screen Clicks",  "Close Button Clicked");
                                    dialog.dismiss();
                                    setResult(Activity.RESULT_CANCELED);
                                    finishWithTransition();
                                }
                            });
                    builder.show();
                } else {
                    AppEventsLogger.newLogger(UnlockActivity.this).logEvent("IAPCloseButton");
                    Analytics.logEvent(UnlockActivity.this, "Unlock IAP Screen Clicks",  "Close Button Clicked");
                    setResult(Activity.RESULT_CANCELED);
                    finishWithTransition();
                }
            }
        });

        // Amazon setup runs only when sessionCounter is 1; with currentInstallerName fixed to
        // com.amazon the startsWith branch is the one taken.
        if (AppStrings.sessionCounter==1){
            PackageManager packageManager = getPackageManager();
            String currentInstallerName = "com.amazon";
            if (currentInstallerName==null)
            {
                registerPurchaseListener();
            }
            else if (currentInstallerName.startsWith("com.amazon")) {
                registerPurchaseListener();
            } else if ("com.android.vending".equals(currentInstallerName)) {
                registerPurchaseListener();
            }
        }
        // Arms price-only mode before the first PurchaseTask, so the call below fills the button
        // with the Play price instead of opening the purchase screen; once that task clears the
        // flag, button clicks start a real purchase.
        priceOnly=true;
        if(AppStrings.sessionCounter==0) {
            startPurchase();
        }

        TextView restore=findViewById(R.id.unlock_restoreTextView);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(UnlockActivity.this,dealMode ? "Deal Unlock IAP Screen Clicks" : "Unlock IAP Screen Clicks","Restore In-App Clicked");
                startRestore();
            }
        });
        restore.setText(AppStrings.restorePurchaseLabel);
        Typeface customTypefaceMedium = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Md.otf");
        Typeface customTypefaceLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Lt.otf");
        Typeface customTypefaceBold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Roman.otf");
        upgradeButton.setTypeface(customTypefaceMedium);
        restore.setTypeface(customTypefaceLight);

        // to change the image in promotional screen..

        if ((AppStrings.inductionOption==0)&&dealMode!=true){
            // Outside deal mode and with inductionOption 0, the alternate promotional image
            // replaces the default one.
            ImageView selected =findViewById(R.id.unlock_text);
            ImageView nonselected =findViewById(R.id.unlock_sleep_text);
            selected.setVisibility(View.GONE);
            nonselected.setVisibility(View.VISIBLE);
        }
        if(AppStrings.sessionCounter==0){
            // On the Play path the bestvalue image is animated after 1500 ms through a Handler
            // created on the main thread.
            Handler bestValueDelay = new Handler();
            bestValueDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateBestValue();
                }
            }, 1500);
        }
    }

    /**
     * Routes a purchase by sessionCounter: value 1 with the com.amazon name calls
     * PurchasingService.purchase for MySku.UPDATEAPP, and any other value uses Google Play. On the
     * Play path it binds first when billingService is null and returns, leaving billingConnection
     * to call back here once connected.
     */
    public void startPurchase() {
        if(AppStrings.sessionCounter==1) {
            PackageManager packageManager = getPackageManager();
            String amazonMarketInstallerPackage = packageManager.getInstallerPackageName(getPackageName());
            String currentInstallerName = "com.amazon";
            if(currentInstallerName==null) {
                if (billingService == null) {
                    purchaseAfterBind = true;
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                new PurchaseTask().execute((Void) null);
            }
            else if (currentInstallerName.startsWith("com.amazon")) {
                MySku sku = MySku.UPDATEAPP;
                PurchasingService.purchase(sku.getSku());
            } else if ("com.android.vending".equals(currentInstallerName)) {
                if (billingService == null) {
                    purchaseAfterBind = true;
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                new PurchaseTask().execute((Void) null);
            }
        }
        else {
            if (billingService == null) {
                purchaseAfterBind = true;
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            new PurchaseTask().execute((Void) null);
        }
    }

    /**
     * Mirrors startPurchase for restores: the Amazon branch calls getPurchaseUpdates without
     * reset, whose receipts arrive through the listener, and the Play branch runs RestoreTask,
     * binding first when needed.
     */
    public void startRestore() {
        if(AppStrings.sessionCounter==1) {
            PackageManager packageManager = getPackageManager();
            String amazonMarketInstallerPackage = packageManager.getInstallerPackageName(getPackageName());
            String currentInstallerName = "com.amazon";
            if(currentInstallerName==null) {
                if (billingService == null) {
                    restoreAfterBind = true;
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                new RestoreTask().execute(new Void[]{null});
            }
            else if (currentInstallerName.startsWith("com.amazon")) {
                PurchasingService.getPurchaseUpdates(false);
            } else if ("com.android.vending".equals(currentInstallerName)) {
                if (billingService == null) {
                    restoreAfterBind = true;
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                new RestoreTask().execute(new Void[]{null});
            }
        }
        else {
            if (billingService == null) {
                restoreAfterBind = true;
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            new RestoreTask().execute(new Void[]{null});
        }
    }

    /**
     * Builds the label by removing the %@ marker from upgradeNowFormat and appending the price, so
     * a format of Upgrade %@ and a price of 1.99 give Upgrade 1.99; an empty price falls back to
     * upgradeNowLabel.
     */
    public void setPriceText(String result) {
        if(!result.isEmpty()) {
            upgradeButton.setText(AppStrings.upgradeNowFormat.replace("%@","") + result);
        }
        else {
            upgradeButton.setText(AppStrings.upgradeNowLabel);

        }
    }

    /**
     * Raw AsyncTask that queries owned Play purchases in the background and reports one of the
     * four outcome codes on the main thread.
     */
    private class RestoreTask extends AsyncTask {
        /**
         * Reads only the first page of in-app purchases, since the continuation token is null.
         * Response 0 gives restoredResult if either known SKU appears, compared without case, else
         * noPurchasesResult; response 3 gives unavailableResult; any other code or a
         * RemoteException gives AppConstants.errorCode.
         */
        protected Integer queryOwnedPurchases(Void... rawArgs) {
            try {
                Bundle ownedItems = billingService.getPurchases(3,getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                AppStrings.logWarning(" response for restore " + String.valueOf(response));
                if (response == 0) {
                    ArrayList<String> ownedSkus =ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    for (String sku : ownedSkus) {
                        if(sku.equalsIgnoreCase(AppStrings.emptyPlaceholderA) || sku.equalsIgnoreCase(AppStrings.emptyPlaceholderB)) {
                            return restoredResult;
                        }
                    }
                    // Not purchased
                    return noPurchasesResult;
                } else if (response == 3) {
                    return unavailableResult;
                }
            } catch (RemoteException e) {
                e.printStackTrace();

            }
            return AppConstants.errorCode;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because startRestore passes a Void array, which the raw varargs
            // parameter receives unchanged.
            Void[] typedParams = (Void[]) params;
            return queryOwnedPurchases(typedParams);
        }

        @Override
        protected void onPostExecute(Object result) {
            Integer typedResult = (Integer) result;
            showRestoreResult(typedResult);
        }

        /**
         * Comparing the boxed result with the int fields unboxes it, so 100 matches restoredResult
         * by value; restoreAfterBind is cleared whatever the outcome.
         */
        protected void showRestoreResult(Integer result) {
            super.onPostExecute(result);
            restoreAfterBind=false;
            // A successful restore writes the same preference flag, result and toast as
            // grantUnlock.
            if(result == restoredResult) {
                SharedPreferences settings = getSharedPreferences("HomeActivity",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(AppConstants.purchasedPrefKey, true);
                editor.apply();
                setResult(Activity.RESULT_OK);
                finishWithTransition();
                Toast.makeText(UnlockActivity.this, AppStrings.advancedFeaturesUnlockedMessage, Toast.LENGTH_SHORT).show();
            } else if(result == unavailableResult) {
                Toast.makeText(UnlockActivity.this, AppStrings.errorMessageGeneric, Toast.LENGTH_SHORT).show();
            } else if (result==noPurchasesResult) {
                Toast.makeText(UnlockActivity.this, AppStrings.notPurchasedMessage, Toast.LENGTH_SHORT).show();
            } else {
                // Error occure
                Toast.makeText(UnlockActivity.this, AppStrings.genericErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Two-stage Play task: in price-only mode it returns the price string, otherwise the
     * buy-intent Bundle, and null stands for any failure.
     */
    private class PurchaseTask extends AsyncTask<Void, Void, Object> {
        protected Object fetchPurchaseDetails(Void... rawArgs) {
            // Deal mode asks for emptyPlaceholderB and the normal screen for emptyPlaceholderA,
            // the same two SKUs that restore and onActivityResult accept.
            String sku = (dealMode ? AppStrings.emptyPlaceholderB : AppStrings.emptyPlaceholderA
                    );
            ArrayList<String> skuList = new  ArrayList<>();

            skuList.add(sku);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST",
                    skuList);
            try {
                Bundle  skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp",
                        querySkus);
                skuResponseCode=skuDetails.getInt("RESPONSE_CODE");
                // The price is read from the first details entry before the response code is
                // checked; an empty or missing list or bad JSON throws and lands in the catch,
                // giving null.
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                JSONObject skuDetailsObject = new JSONObject(responseList.get(0));
                String priceString = skuDetailsObject.getString("price");
                if(priceOnly) {
                    return priceString;
                }
                // Reached only when priceOnly is false; a buy intent is requested only for
                // response 0, and the Bundle is returned only when that call also answers 0.
                int response = skuDetails.getInt("RESPONSE_CODE");

                if (response==0) {
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            sku, "inapp", null);
                    int response2=buyIntentBundle.getInt("RESPONSE_CODE");
                    purchaseResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (response2 == 0) {
                        return buyIntentBundle;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Void[] typedParams = params;
            return fetchPurchaseDetails(typedParams);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Clears purchaseAfterBind; in price-only mode it sets the button text when a price
            // came back and stops, so no purchase screen opens.
            purchaseAfterBind=false;
            if(priceOnly)
            {
                priceOnly=false;
                if(result!=null) {
                     upgradeButton.setText(AppStrings.upgradeNowFormat.replace("%@","") + result);
                }
                return;
            }

            String quotedSkuResp = String.valueOf(skuResponseCode);
            String quotedPurchaseResp = String.valueOf(purchaseResponseCode);
            // Response 7 from getBuyIntent turns the purchase into a restore; this check comes
            // before the null test because that response also leaves result null.
            if (purchaseResponseCode == 7) {
                // Item is already purchased, restore
                startRestore();
                return;
            }
            if(result!=null) {
                Bundle buyIntentBundle = (Bundle) result;
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Start purchase flow (this brings up the Google Play UI)
                // Result will be delivered through onActivityResult().
                try {
                    // Opens the store purchase screen with no fill-in flags; the outcome returns
                    // to onActivityResult under AppConstants.purchaseRequestCode.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), AppConstants.purchaseRequestCode, new Intent(),

                            Integer.valueOf(0),

                            Integer.valueOf(0), Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // A null result here covers failed SKU queries, exceptions and non-zero buy-intent
                // answers other than 7.
                Toast.makeText(UnlockActivity.this, AppStrings.errorMessageGeneric, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records the unlock in the HomeActivity preferences, returns RESULT_OK and closes; apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public void grantUnlock() {
        try {

            SharedPreferences settings = getSharedPreferences("HomeActivity",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(AppConstants.purchasedPrefKey, true);
            editor.apply();
            setResult(Activity.RESULT_OK);
            finishWithTransition();
            Toast.makeText(UnlockActivity.this, AppStrings.advancedFeaturesUnlockedMessage, Toast.LENGTH_SHORT).show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same steps as grantUnlock; an exception is printed and the screen stays open.
     */
    public void unlockAndClose() {
        try {

            SharedPreferences settings = getSharedPreferences("HomeActivity",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(AppConstants.purchasedPrefKey, true);
            editor.apply();
            setResult(Activity.RESULT_OK);
            finishWithTransition();
            Toast.makeText(UnlockActivity.this, AppStrings.advancedFeaturesUnlockedMessage, Toast.LENGTH_SHORT).show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only RESULT_OK with purchase data whose productId matches either known SKU, ignoring case,
     * unlocks; other SKUs or unparsable JSON leave the screen open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == AppConstants.purchaseRequestCode) {

            if (resultCode == RESULT_OK) {
                String data1 = data.getStringExtra("INAPP_PURCHASE_DATA");
                try {
                    JSONObject jo = new JSONObject(data1);
                    String sku = jo.getString("productId");
                    if(sku.equalsIgnoreCase(AppStrings.emptyPlaceholderA) || sku.equalsIgnoreCase(AppStrings.emptyPlaceholderB)) {
                        SharedPreferences settings = getSharedPreferences("HomeActivity",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(AppConstants.purchasedPrefKey, true);
                        editor.apply();
                        setResult(Activity.RESULT_OK);
                        finishWithTransition();
                        Toast.makeText(this, AppStrings.advancedFeaturesUnlockedMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With sessionCounter 1 the real installer name is read and the Play connection is
        // released only for a null or com.android.vending installer; otherwise it is released
        // whenever it was bound.
        if (AppStrings.sessionCounter == 1) {
            PackageManager packageManager = this.getPackageManager();
            if (serviceBound) {
                String amazonMarketInstallerPackage = packageManager.getInstallerPackageName(this.getPackageName());
                if (amazonMarketInstallerPackage == null || "com.android.vending".equals(amazonMarketInstallerPackage)) {
                    unbindService(billingConnection);
                }
            }
        } else {
            if (serviceBound) {
                unbindService(billingConnection);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the Amazon path each resume refreshes the user data, asks for purchase updates
        // without reset and requests product data for every MySku value; receipts reach the
        // registered PurchaseListener.
        if (AppStrings.sessionCounter==1){
            PackageManager packageManager = this.getPackageManager();
            String amazonMarketInstallerPackage = packageManager.getInstallerPackageName(this.getPackageName());
            String currentInstallerName = "com.amazon";
            if (currentInstallerName==null)
            {
                return;
            }
            else if (currentInstallerName.startsWith("com.amazon")) {
                PurchasingService.getUserData();
                PurchasingService.getPurchaseUpdates(false);
                final Set<String> productSkus = new HashSet<String>();
                for (final MySku mySku : MySku.values()) {
                    productSkus.add(mySku.getSku());
                }
                PurchasingService.getProductData(productSkus);
            } else if ("com.android.vending".equals(currentInstallerName)) {
                return;
            }
        }
        else {
            return;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

     /**
      * Only forwards to the superclass; releasing the billing connection is left to onDestroy.
      */
     protected void onStop() {
        super.onStop();

    }
}
