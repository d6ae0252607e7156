package com.elneria.painrelief.pro.purchase;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.elneria.painrelief.pro.UnlockActivity;

/**
 * Hands the Amazon in-app SDK's answers to the unlock screen: the receipts of a purchase and of
 * the purchase updates go to handlePurchaseUpdate, an already purchased answer unlocks at once,
 * and the unlock product's price goes to the Upgrade button.
 */
public class PurchaseListener implements PurchasingListener {

    private final UnlockActivity activity;

    public PurchaseListener(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // every purchase answer carries its own user data
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            Product product = response.getProductData().get(MySku.UPDATEAPP.getSku());
            if (product != null) {
                activity.setPriceText(product.getPrice());
            }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                activity.handlePurchaseUpdate(response.getReceipt(), response.getUserData());
                break;
            case ALREADY_PURCHASED:
                activity.unlockAndClose();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (Receipt receipt : response.getReceipts()) {
                activity.handlePurchaseUpdate(receipt, response.getUserData());
            }
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }
}
