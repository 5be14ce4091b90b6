/*
 * Binds to the Play Store in-app billing service (API version 3) to check for and buy the
 * "full_upgrade" item. bind loads the RSA public key from a Base64 string resource. Every purchase
 * record is then checked against that key with SHA1withRSA before it counts. bind must therefore
 * run before isFullUpgraded, buyFullUpgrade or verifyPurchaseResult, because they need both the
 * bound service and publicKey. A purchase goes through buyFullUpgrade, which starts the Play
 * purchase screen, and then verifyPurchaseResult with the activity's result.
 */
package gs.envios.app.background;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import gs.envios.app.base.BaseAttachedTask;
import gs.envios.app.ww.R;
import gs.util.service.ServiceBinder.ServiceListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public class BillingHelper extends BaseAttachedTask {
	
	private static final String TAG = "b";
	/**
	 * Indexed by the billing RESPONSE_CODE, so the order must match codes 0 to 8.
	 */
	private static final String[] RESPONSE_MESSAGES = {
			"OK",
			"User canceled",
			"Unknown",
			"Billing unavailable",
			"Item unavailable",
			"Developer error",
			"Error",
			"Item already owned",
			"Item not owned",
	};
	
	private PublicKey publicKey;
	
	public BillingHelper(ServiceListener listener) {
		super(listener);
	}

	@Override
	public void bind(Context ctx) {
		super.bind(ctx);
		try {
			byte[] decodedKey = Base64.decode(ctx.getString(R.string.gms_licencing_key), Base64.DEFAULT);
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Object createService(ComponentName name, IBinder svc) {
        return createBillingService(name, svc);
	}

    @Override
    protected Intent createIntent(Context ctx) {
        // The explicit package restricts the bind to the Play Store's service, since implicit
        // service intents are refused on newer Android versions.
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /**
     * createService goes through this protected factory, so a subclass can supply its own service
     * object.
     */
    protected IInAppBillingService createBillingService(ComponentName name, IBinder svc) {
        return IInAppBillingService.Stub.asInterface(svc);
    }
	
	/**
	 * The three bundle lists run in parallel by index. Returns true at the first "full_upgrade"
	 * entry whose data verifies against its signature. A missing list, a RemoteException or no
	 * verified entry gives false.
	 */
	public boolean isFullUpgraded(Context ctx) {
		try {
			IInAppBillingService iab = (IInAppBillingService) getService();
			Bundle items = iab.getPurchases(3, ctx.getPackageName(), "inapp", null);
			List<String> itemList = items.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			List<String> dataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signs = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if(itemList != null && dataList != null && signs != null) {
				for(int i = 0, len = itemList.size(); i < len; i++) {
					if("full_upgrade".equals(itemList.get(i)) && verifySignature(dataList.get(i), signs.get(i))) return true;
				}
			}
		} catch (RemoteException ex) {
			Log.e(TAG, "isFullUpgraded failed", ex);
		}
		return false;
	}
	
	public void buyFullUpgrade(Activity ctx, int requestCode) {
		try {
			IInAppBillingService iab = (IInAppBillingService) getService();
            Bundle buyIntentBundle = iab.getBuyIntent(3, ctx.getPackageName(), "full_upgrade", "inapp", null);
			if(validateResponse(buyIntentBundle, "performBuyFullUpgrade")) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The purchase outcome arrives in the activity's onActivityResult under
				// requestCode and is meant to go to verifyPurchaseResult.
				ctx.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
			}
		} catch (RemoteException | IntentSender.SendIntentException ex) {
			Log.e(TAG, "performBuyFullUpgrade failed", ex);
		}
	}
	
	private boolean validateResponse(Bundle b, String op) {
		int response = b.getInt("RESPONSE_CODE");
		if(response != 0) {
            // For example, code 7 logs "Item already owned", while 12 or -1 logs "Unknown code".
            final String responseMsg = response < 0 || response >= RESPONSE_MESSAGES.length ? "Unknown code" : RESPONSE_MESSAGES[response];
			Log.e(TAG, "validateResponse of " + op + " failed: " + responseMsg);
			return false;
		}
		return true;
	}

    /**
     * Any result other than RESULT_OK, such as a user cancel, gives false without reading the
     * extras.
     */
    public boolean verifyPurchaseResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            return verifySignature(signedData, signature);
        }
        return false;
    }
	
	/**
	 * The data is hashed from getBytes() in the platform default charset, and the signature is
	 * Base64-decoded first. Crypto exceptions are logged and reported as a failed check.
	 */
	private boolean verifySignature(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
			Log.e(TAG, "verifySignature failed", e);
			return false;
		}
	}
}
