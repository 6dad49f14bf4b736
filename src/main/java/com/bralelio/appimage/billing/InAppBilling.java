/*
 * Wraps the Google Play in-app billing service (AIDL interface IInAppBillingService, API version
 * 3) for this app: it binds to the Play Store, checks billing support, queries product and
 * subscription details, lists and consumes purchases, and starts purchase flows. Callers get an
 * instance only through bind(), whose listener receives it once the service connects. Every query
 * builds a Bundle of product ids or a type string, calls the service on
 * AsyncTask.THREAD_POOL_EXECUTOR inside a SketchFuture, and parses the returned JSON strings into
 * the Parcelable Purchase, Subscription and StandardItem types. Purchase results come back through
 * the caller's activity and are handed to the static onActivityResult. The mService field is the
 * shared state: it is null before connection and after unbind or disconnect, and each public query
 * checks it first.
 */
package com.bralelio.appimage.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling
{
	/**
	 * Response codes compared against the RESPONSE_CODE value in bundles and intents returned by
	 * the billing service; responseToString maps each back to its name.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	public static final int RESULT_UNKNOWN_ERROR = -1;
	
	/**
	 * Values of the purchaseState JSON field stored in Purchase.state.
	 */
	public static final int STATE_PURCHASED = 0;
	public static final int STATE_CANCELLED = 1;
	public static final int STATE_REFUNDED = 2;
	
	/**
	 * Called once the service connects; the argument is the bound instance when in-app billing is
	 * supported, otherwise null.
	 */
	public static interface OnBoundListener
	{
		public void onBound(InAppBilling iab);
	}
	
	/**
	 * One owned purchase parsed from the service's purchase JSON, or restored from a Parcel.
	 */
	public static class Purchase implements Parcelable
	{
		public final String orderId;
		public final String productId;
		public final String payload;
		public final String token;
		public final long purchaseDate;
		public final int state;
		public final boolean autoRenewing;
		/**
		 * Holds the unparsed purchase JSON exactly as the service returned it.
		 */
		public final String receipt;
		public final String signature;
		
		Purchase(String orderId, String productId, String payload,
				String token, String signature, String receipt,	long purchaseDate,
				int state, boolean autoRenewing)
		{
			this.orderId = orderId;
			this.productId = productId;
			this.payload = payload;
			this.token = token;
			this.purchaseDate = purchaseDate;
			this.state = state;
			this.autoRenewing = autoRenewing;
			// The receipt stays as received, so any check against this signature must decode it
			// with the URL-safe Base64 alphabet.
			this.signature = signature != null ? signature.replace('+', '-').replace('/', '_') : null;	//Make url-safe
			this.receipt = receipt;
		}
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one order without
		 * the other shifts every later field. The signature is read as stored, so it is not
		 * converted a second time.
		 */
		Purchase(Parcel parcel)
		{
			orderId = parcel.readString();
			productId = parcel.readString();
			payload = parcel.readString();
			token = parcel.readString();
			receipt = parcel.readString();
			signature = parcel.readString();
			purchaseDate = parcel.readLong();
			state = parcel.readInt();
			autoRenewing = parcel.readInt() > 0;
		}
		
		@Override
		public String toString()
		{
			// Any state other than 0 or 2 is printed as CANCELLED.
			return "{orderId: " + orderId +
					", productId: " + productId +
					", date: " + purchaseDate +
					", state: " + (state == STATE_PURCHASED ? "PURCHASED" : (state == STATE_REFUNDED ? "REFUNDED" : "CANCELLED")) + "}";
		}
		
		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeString(orderId);
			parcel.writeString(productId);
			parcel.writeString(payload);
			parcel.writeString(token);
			parcel.writeString(receipt);
			parcel.writeString(signature);
			parcel.writeLong(purchaseDate);
			parcel.writeInt(state);
			parcel.writeInt(autoRenewing ? 1 : 0);
		}

		public static final Creator<Purchase> CREATOR = new Creator<InAppBilling.Purchase>()
		{
			@Override
			public Purchase[] newArray(int size)
			{
				return new Purchase[size];
			}
			
			@Override
			public Purchase createFromParcel(Parcel parcel)
			{
				return new Purchase(parcel);
			}
		};
	}
	
	public static class Subscription implements Parcelable
	{
		public final String productId;
		public final String title;
		public final String description;
		public final String priceString;
		public final String currency;
		/**
		 * Price in micro-units, so 1990000 means 1.99 in the given currency.
		 */
		public final long priceMicros;
		/**
		 * Billing period and free trial length in days, converted from ISO 8601 period strings by
		 * getNumberOfDays; 0 when the field is missing or empty.
		 */
		public final int period;
		public final int freePeriod;
		
		//Intro price offers
		public final String introPriceString;
		public final long introPriceMicros;
		public final int introPricePeriod;
		/**
		 * Number of billing periods the introductory price applies for, 0 when no offer is
		 * present.
		 */
		public final int introPriceCycles;
		
		Subscription(String productId, String title, String desc,
				String priceString, String currency, long priceMicros,
				String period,	String freePeriod,
				String introPriceString, long introPriceMicros, String introPriceUnit, int introPriceCycles)
		{
			this.productId = productId;
			this.title = title;
			this.description = desc;
			this.priceString = priceString;
			this.currency = currency;
			this.priceMicros = priceMicros;
			// The intro price and free trial fields come from optString, so they may be empty
			// strings, which convert to 0 days.
			this.period = getNumberOfDays(period);
			this.freePeriod = getNumberOfDays(freePeriod);
			this.introPriceString = introPriceString;
			this.introPriceMicros = introPriceMicros;
			this.introPricePeriod = getNumberOfDays(introPriceUnit);
			this.introPriceCycles = introPriceCycles;
		}
		
		Subscription(Parcel parcel)
		{
			productId = parcel.readString();
			title = parcel.readString();
			description = parcel.readString();
			priceString = parcel.readString();
			currency = parcel.readString();
			priceMicros = parcel.readLong();
			period = parcel.readInt();
			freePeriod = parcel.readInt();
			introPriceString = parcel.readString();
			introPriceMicros = parcel.readLong();
			introPricePeriod = parcel.readInt();
			introPriceCycles = parcel.readInt();
		}
		
		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeString(productId);
			parcel.writeString(title);
			parcel.writeString(description);
			parcel.writeString(priceString);
			parcel.writeString(currency);
			parcel.writeLong(priceMicros);
			parcel.writeInt(period);
			parcel.writeInt(freePeriod);
			parcel.writeString(introPriceString);
			parcel.writeLong(introPriceMicros);
			parcel.writeInt(introPricePeriod);
			parcel.writeInt(introPriceCycles);
		}
		
		//Converts an ISO 8601 period (e.g. P1Y2M) to an approximate number of days
		public int getNumberOfDays(String duration)
		{
			// Null or empty input returns 0, so optional periods need no separate check.
			if (StringUtils.isNotEmpty(duration))
			{
				duration = duration.toUpperCase();
				if (duration.startsWith("P") || duration.length() <= 1)
				{
					//Get period
					duration = duration.substring(1);
					
					// Units are matched in this fixed order, so components must appear as years,
					// months, weeks, then days.
					String[] periods = new String[] {"Y", "M", "W", "D"};
					int[] periodDays = new int[] {365, 30, 7, 1};
					
					int days = 0;
					for (int a = 0; a < periods.length; a++)
					{
						int i = duration.indexOf(periods[a]);
						if (i > 0)
						{
							// For P1Y2M the text after P is 1Y2M; Y is found at index 1, adding
							// 1*365, and the rest becomes 2M; M is found at index 1, adding 2*30,
							// giving 425 days.
							days += Integer.parseInt(duration.substring(0, i)) * periodDays[a];
							
							//Prepare for next element
							if (duration.length() > i + 1)
							{
								// Drops the number and unit just counted so the next unit's digits
								// start at index 0.
								duration = duration.substring(i + 1);
							}
						}
					}
					return days;
				}
			}
			return 0;
		}
		
		public static final Creator<Subscription> CREATOR = new Creator<InAppBilling.Subscription>()
		{
			@Override
			public Subscription[] newArray(int size)
			{
				return new Subscription[size];
			}
			
			@Override
			public Subscription createFromParcel(Parcel parcel)
			{
				return new Subscription(parcel);
			}
		};
	}
	
	public static class StandardItem implements Parcelable
	{
		public final String productId;
		/**
		 * Id of the Category this product belongs to, looked up from the productId-to-contentId
		 * map built by the caller; null when the product id was not in that map.
		 */
		public final String contentId;
		public final String title;
		public final String description;
		public final long priceMicros;
		public final String priceString;
		public final String currency;
		
		StandardItem(String productId, String contentId, String title,
				String desc, String priceString, String currency, long priceMicros)
		{
			this.productId = productId;
			this.contentId = contentId;
			this.title = title;
			this.description = desc;
			this.priceString = priceString;
			this.currency = currency;
			this.priceMicros = priceMicros;
		}
		
		StandardItem(Parcel parcel)
		{
			productId = parcel.readString();
			contentId = parcel.readString();
			title = parcel.readString();
			description = parcel.readString();
			priceString = parcel.readString();
			currency = parcel.readString();
			priceMicros = parcel.readLong();
		}
		
		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeString(productId);
			parcel.writeString(contentId);
			parcel.writeString(title);
			parcel.writeString(description);
			parcel.writeString(priceString);
			parcel.writeString(currency);
			parcel.writeLong(priceMicros);
		}
		
		public static final Creator<StandardItem> CREATOR = new Creator<InAppBilling.StandardItem>()
		{
			@Override
			public StandardItem[] newArray(int size)
			{
				return new StandardItem[size];
			}
			
			@Override
			public StandardItem createFromParcel(Parcel parcel)
			{
				return new StandardItem(parcel);
			}
		};
	}
	
	/**
	 * Billing API version passed to every service call.
	 */
	private static final int VERSION = 3;
	private static final String TYPE_INAPP = "inapp";
	private static final String TYPE_SUBS = "subs";
	
	/**
	 * Request code for the purchase activity; onActivityResult and willHandleActivityResult
	 * recognise results only by this value.
	 */
	private static final int REQUEST_CODE = 10002;
	
	/**
	 * Set only after in-app billing is confirmed supported; stays false otherwise.
	 */
	private boolean mSupportsSub;
	private final Context mContext;
	/**
	 * Null until the service connects, and reset to null by unbind or a service disconnect.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	
	//Private constructor
	private InAppBilling(Context context)
	{
		// The binding and the later unbindService both use the application context rather than the
		// context passed in.
		mContext = context.getApplicationContext();
	}
	
	/**
	 * No instance is returned here; the listener gets it after connection, or null if in-app
	 * billing is unsupported. It is not called at all if the support check throws.
	 */
	public static void bind(Context context, final OnBoundListener listener)
	{
		(new InAppBilling(context)).bindInternal(listener);
	}
	
	public SketchFuture<List<StandardItem>> getStandardItemsDetails(final List<Category> categories)
	{
		// When not bound, a SketchFuture wrapping an empty list is returned and nothing is
		// submitted to the executor.
		if (mService == null)
		{
			return new SketchFuture<List<StandardItem>>(Collections.<StandardItem>emptyList());
		}
		
		SketchFuture<List<StandardItem>> f = new SketchFuture<List<StandardItem>>(new Callable<List<StandardItem>>()
		{
			@Override
			public List<StandardItem> call() throws Exception
			{
				ArrayList<String> ids = new ArrayList<String>(categories.size());
				final Map<String, String> contentMap = new HashMap<String, String>();	//Map of productId to contentId
				// Categories with no product id are left out of both the request and the map.
				for (Category c : categories)
				{
					String productId = c.getProductId();
					if (StringUtils.isNotEmpty(productId))
					{
						ids.add(productId);
						contentMap.put(productId, c.getId());
					}
				}
				Bundle bundle = toIdsBundle(ids);
				
				List<String> details = getDetailsInternal(bundle, TYPE_INAPP);
				return parseStandardItems(contentMap, details);
			}
		});
		// The future runs the service call on a pool thread; callers read the result from the
		// returned SketchFuture.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(f);
		return f;
	}
	
	public SketchFuture<List<Subscription>> getSubscriptionsDetails(final List<String> ids)
	{
		// Also returns an empty result for a null or empty id list, so no request is made with no
		// ids.
		if (mService == null || ids == null || ids.isEmpty())
		{
			return new SketchFuture<List<InAppBilling.Subscription>>(Collections.<InAppBilling.Subscription>emptyList());
		}
		
		SketchFuture<List<Subscription>> f = new SketchFuture<List<Subscription>>(new Callable<List<Subscription>>(){
			@Override
			public List<Subscription> call() throws Exception
			{
				ArrayList<String> subIds = new ArrayList<String>();
				// Copied into an ArrayList because the Bundle stores a string ArrayList.
				subIds.addAll(ids);
				Bundle bundle = toIdsBundle(subIds);
				
				List<String> details = getDetailsInternal(bundle, TYPE_SUBS);
				return parseSubscriptions(details);
			}});
		AsyncTask.THREAD_POOL_EXECUTOR.execute(f);
		return f;
	}
	
	public SketchFuture<Map<String, Purchase>> getStandardItemPurchases()
	{
		if (mService == null)
		{
			return new SketchFuture<Map<String, InAppBilling.Purchase>>(Collections.<String, Purchase>emptyMap());
		}
		
		SketchFuture<Map<String, Purchase>> f = new SketchFuture<Map<String, InAppBilling.Purchase>>(new Callable<Map<String, Purchase>>()
		{
			@Override
			public Map<String, Purchase> call() throws Exception
			{
				return getPurchasesInternal(TYPE_INAPP);
			}
		});
		AsyncTask.THREAD_POOL_EXECUTOR.execute(f);
		return f;
	}
	
	public SketchFuture<Map<String, Purchase>> getSubscriptionPurchases()
	{
		if (mService == null)
		{
			return new SketchFuture<Map<String, InAppBilling.Purchase>>(Collections.<String, Purchase>emptyMap());
		}
		
		SketchFuture<Map<String, Purchase>> f = new SketchFuture<Map<String, InAppBilling.Purchase>>(new Callable<Map<String, Purchase>>()
		{
			@Override
			public Map<String, Purchase> call() throws Exception
			{
				return getPurchasesInternal(TYPE_SUBS);
			}
		});
		AsyncTask.THREAD_POOL_EXECUTOR.execute(f);
		return f;
	}
	
	public SketchFuture<Category> updateCategoryWithPurchaseInformation(final Category category)
	{
		if (mService == null)
		{
			return new SketchFuture<Category>(category);
		}
		
		SketchFuture<Category> f = new SketchFuture<Category>(new Callable<Category>()
		{
			@Override
			public Category call() throws Exception
			{
				// Maps the single product id to this category's id so the parsed StandardItem
				// carries the contentId used in the check below.
				Map<String, String> contentMap = new HashMap<String, String>();
				contentMap.put(category.getProductId(), category.getId());
				
				List<String> details = getDetailsInternal(toIdsBundle(Collections.singletonList(category)), TYPE_INAPP);
				List<StandardItem> items = parseStandardItems(contentMap, details);
				if (items != null && !items.isEmpty())
				{
					Map<String, Purchase> purchases = getPurchasesInternal(TYPE_INAPP);
					
					StandardItem purchaseInfo = items.get(0);
					// Purchase information is attached only when the returned item belongs to this
					// category; otherwise the category is returned unchanged. The same Category
					// object passed in is modified and returned.
					if (purchaseInfo.contentId.equals(category.getId()))
					{
						category.setPurchaseInformation(purchaseInfo);
						
						// Null when this product is not among the owned in-app purchases, leaving
						// the category without a purchase.
						Purchase p = purchases.get(category.getProductId());
						category.setPurchase(p);
					}
				}
				return category;
			}
		});
		AsyncTask.THREAD_POOL_EXECUTOR.execute(f);
		
		return f;
	}
	
	public SketchFuture<Boolean> consumePurchase(final String token)
	{
		if (mService == null)
		{
			// Reports failure without contacting the service when not bound.
			return new SketchFuture<Boolean>(Boolean.FALSE);
		}
		SketchFuture<Boolean> f = new SketchFuture<Boolean>(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				return Boolean.valueOf(consumePurchaseInternal(token));
			}
		});
		AsyncTask.THREAD_POOL_EXECUTOR.execute(f);
		
		return f;
	}
	
	/**
	 * Both overloads only start the flow; the outcome arrives later through onActivityResult. The
	 * return value tells whether the Play purchase screen was launched.
	 */
	public boolean initiatePurchase(ActivityWrapper wrapper, StandardItem item, String payload)
	{
		return initiatePurchaseInternal(wrapper, TYPE_INAPP, item.productId, payload);
	}
	
	public boolean initiatePurchase(ActivityWrapper wrapper, Subscription sub, String payload)
	{
		return initiatePurchaseInternal(wrapper, TYPE_SUBS, sub.productId, payload);
	}
	
	public String generatePayload(StandardItem item)
	{
		// Decoded form is B:contentId:productId:B followed by 16 random characters, then Base64
		// encoded; validatePayload splits it back on colons.
		String payload = "B:" + item.contentId + ":" + item.productId + ":B" + StringUtils.randomString(16);
		return StringUtils.base64Encode(payload);
	}
	
	public String generatePayload(Subscription sub)
	{
		String payload = "B:" + sub.productId + ":B" + StringUtils.randomString(16);
		return StringUtils.base64Encode(payload);
	}
	
	public boolean validatePayload(StandardItem item, String payload)
	{
		boolean ok = false;
		if (StringUtils.isNotEmpty(payload))
		{
			try
			{
				String p = StringUtils.base64Decode(payload);
				// Splitting on colons means a match is only possible when neither id contains a
				// colon.
				String[] segments = p.split(":");
				if (segments.length == 4)
				{
					// The last segment must be B plus the 16 random characters, hence length 17.
					ok = segments[0].equals("B") &&
							segments[1].equals(item.contentId) &&
							segments[2].equals(item.productId) &&
							segments[3].startsWith("B") && segments[3].length() == 17;
				}
			}
			catch (Exception e)
			{
				//Bad base64, fail
			}
		}
		return ok;
	}
	
	public boolean validatePayload(Subscription sub, String payload)
	{
		// Same check as the item overload but with three segments, since subscription payloads
		// carry no contentId.
		boolean ok = false;
		if (StringUtils.isNotEmpty(payload))
		{
			try
			{
				String p = StringUtils.base64Decode(payload);
				String[] segments = p.split(":");
				if (segments.length == 3)
				{
					ok = segments[0].equals("B") &&
							segments[1].equals(sub.productId) &&
							segments[2].startsWith("B") && segments[2].length() == 17;
				}
			}
			catch (Exception e)
			{
				//Bad base64, fail
			}
		}
		return ok;
	}
	
	/**
	 * After a disconnect mServiceConn is already null, so this only logs a warning.
	 */
	public void unbind()
	{
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
			mService = null;
			mServiceConn = null;
		}
		else
		{
			Log.w("Sketch", "InAppBilling.unbind() Already unbound");
		}
	}
	
	public boolean supportsSubscriptions()
	{
		return mSupportsSub;
	}
	
	//<editor-fold desc="Private">
	private void bindInternal(final OnBoundListener listener)
	{
		// The connection callback fills mService, so public methods are usable only after
		// onServiceConnected has run.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
				mServiceConn = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				try
				{
					mService = IInAppBillingService.Stub.asInterface(service);
					// Subscription support is checked only when in-app billing is supported;
					// otherwise mSupportsSub stays false.
					int response = mService.isBillingSupported(VERSION, "com.bralelio.appimage", TYPE_INAPP);
					if (response == RESULT_OK)
					{
						int subsResponse = mService.isBillingSupported(VERSION, "com.bralelio.appimage", TYPE_SUBS);
						mSupportsSub = subsResponse == RESULT_OK;
					}
					if (listener != null)
					{
						// mService stays set even when the listener receives null.
						listener.onBound(response == RESULT_OK ? InAppBilling.this : null);
					}
				}
				catch (RemoteException e)
				{
					Log.e("Sketch", "Failed to connect to billing service");
				}
			}
		};
		
		// Targets the Play Store package explicitly, since the bind intent is matched by action
		// name.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private boolean initiatePurchaseInternal(ActivityWrapper wrapper, String type, String productId, String payload)
	{
		boolean ok = false;
		if (mService != null)
		{
			try
			{
				// The service returns a bundle holding a response code and, on success, a
				// PendingIntent for the purchase screen.
				Bundle buyIntentBundle = mService.getBuyIntent(VERSION, "com.bralelio.appimage", productId, type, payload);
				if (buyIntentBundle != null)
				{
					int response = buyIntentBundle.getInt("RESPONSE_CODE", RESULT_UNKNOWN_ERROR);
					PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (response == RESULT_OK && buyIntent != null)
					{
						// The purchase screen is started for result with REQUEST_CODE, so the
						// activity's onActivityResult must pass the result to the static
						// onActivityResult below.
						wrapper.getActivity().startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
						ok = true;
					}
				}
			}
			catch (RemoteException e)
			{
				//Failed to get purchase intent
			}
			catch (IntentSender.SendIntentException e)
			{
				//Failed to send intent
			}
		}
		return ok;
	}
	
	/**
	 * Only the request code is checked; resultCode and data are ignored.
	 */
	public static boolean willHandleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return requestCode == REQUEST_CODE;
	}
	
	public static interface PurchaseCallback
	{
		public void onPurchaseCompleted(Purchase p);
		public void onPurchaseCancelled();
		public void onPurchaseError(int response);
	}
	
	/**
	 * Returns true for any result with REQUEST_CODE, even when data is null; in that case no
	 * callback method is called.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data, PurchaseCallback callback)
	{
		boolean handled = false;
		if (requestCode == REQUEST_CODE)
		{
			if (data != null)
			{
				int response = data.getIntExtra("RESPONSE_CODE", RESULT_UNKNOWN_ERROR);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				Purchase p = null;
				if (purchaseData != null)
				{
					// A missing or malformed purchase JSON leaves p null, so onPurchaseCompleted
					// can receive null even with RESULT_OK.
					p = parsePurchase(purchaseData, signature);
				}
				
				if (response == RESULT_OK)
				{
					//purchase completed
					if (callback != null)
					{
						callback.onPurchaseCompleted(p);
					}
				}
				else
				{
					//User cancelled or error
					if (callback != null)
					{
						// Only RESULT_USER_CANCELED counts as a cancel; every other non-OK code,
						// including RESULT_UNKNOWN_ERROR when the extra is absent, goes to
						// onPurchaseError and is logged.
						if (response == RESULT_USER_CANCELED)
						{
							callback.onPurchaseCancelled();
						}
						else
						{
							callback.onPurchaseError(response);
						}
					}
					Log.e("Sketch", "InAppBilling.onActivityResult() " + responseToString(response));
				}
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Categories without a product id are skipped, so the bundle may hold fewer ids than
	 * categories.
	 */
	private Bundle toIdsBundle(List<Category> categories)
	{
		ArrayList<String> ids = new ArrayList<String>(categories.size());
		for (Category c : categories)
		{
			String productId = c.getProductId();
			if (StringUtils.isNotEmpty(productId))
			{
				ids.add(productId);
			}
		}
		return toIdsBundle(ids);
	}
	
	private Bundle toIdsBundle(ArrayList<String> ids)
	{
		final Bundle b = new Bundle();
		// ITEM_ID_LIST is the key the service reads product ids from in getSkuDetails.
		b.putStringArrayList("ITEM_ID_LIST", ids);
		return b;
	}
	
	private List<String> getDetailsInternal(Bundle bundle, String type)
	{
		if (mService != null)
		{
			try
			{
				// Runs on the calling thread and blocks on the remote call, so callers invoke it
				// from the executor.
				Bundle b = mService.getSkuDetails(VERSION, "com.bralelio.appimage", type, bundle);
				int response = b != null ? b.getInt("RESPONSE_CODE", RESULT_UNKNOWN_ERROR) : RESULT_UNKNOWN_ERROR;
				if (response == RESULT_OK)
				{
					// Each entry is one product's details as a JSON string; any failure path
					// returns an empty list instead of null.
					List<String> list = b.getStringArrayList("DETAILS_LIST");
					if (list != null)
					{
						return list;
					}
				}
			}
			catch (RemoteException e)
			{
				Log.e("Sketch", "Failed to get details for " + type + " products");
			}
		}
		return new ArrayList<String>();
	}
	
	private Map<String, Purchase> getPurchasesInternal(String type)
	{
		Map<String, Purchase> map = new HashMap<String, InAppBilling.Purchase>();
		if (mService != null)
		{
			// A null token asks for the first page; each response may carry a token for the next
			// page.
			String continuationToken = null;
			do
			{
				try
				{
					Bundle b = mService.getPurchases(VERSION, "com.bralelio.appimage", type, continuationToken);
					int response = b != null ? b.getInt("RESPONSE_CODE", RESULT_UNKNOWN_ERROR) : RESULT_UNKNOWN_ERROR;
					if (response != RESULT_OK)
					{
						// A non-OK response ends the loop with whatever was collected from earlier
						// pages.
						continuationToken = null;	//error - fail
					}
					else
					{
						continuationToken = b.getString("INAPP_CONTINUATION_TOKEN");
						ArrayList<String> detailsList = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						if (detailsList != null && signatureList != null)
						{
							int a = 0;
							for (String details : detailsList)
							{
								// The signature list is indexed in step with the purchase data
								// list, so entry a of one belongs to entry a of the other.
								Purchase p = parsePurchase(details, signatureList.get(a++));
								if (p != null)
								{
									// Keyed by product id; a later purchase of the same product
									// replaces an earlier one.
									map.put(p.productId, p);
								}
							}
						}
					}
				}
				catch (final RemoteException e)
				{
					// A remote failure on any page leaves the loop, returning the purchases
					// collected so far.
					Log.e("Sketch", "Failed to list purchases of type " + type);
					//Failed - return what we have
					break;
				}
			} while (StringUtils.isNotEmpty(continuationToken));
		}
		return map;
	}
	
	private boolean consumePurchaseInternal(String token)
	{
		// Starts at RESULT_UNKNOWN_ERROR, so a RemoteException makes the method return false.
		int response = -1;
		try
		{
			response = mService.consumePurchase(VERSION, "com.bralelio.appimage", token);
			if (response != RESULT_OK)
			{
				Log.w("Sketch", "InAppBilling.consumePurchase() Failed to consume purchase: " + responseToString(response));
			}
		}
		catch (final RemoteException e)
		{
			Log.e("Sketch", "Failed to consume purchase");
		}
		return response == RESULT_OK;
	}
	
	/**
	 * Entries whose type is not inapp, or that lack any required field, are skipped rather than
	 * failing the whole list.
	 */
	private static List<StandardItem> parseStandardItems(Map<String, String> contentIdMap, List<String> items)
	{
		List<StandardItem> list = new ArrayList<StandardItem>();
		for (String s : items)
		{
			try
			{
				JSONObject json = new JSONObject(s);
				
				String type = json.getString("type");
				if (type.equals(TYPE_INAPP))
				{
					//Parse standard result
					String productId = json.getString("productId");
					String price = json.getString("price");
					String currency = json.getString("price_currency_code");
					String title = json.getString("title");
					String description = json.getString("description");
					long priceMicros = json.getLong("price_amount_micros");
					// contentIdMap.get yields null for a product id the caller did not map.
					list.add(new StandardItem(productId, contentIdMap.get(productId), title, description, price, currency, priceMicros));
				}
			}
			catch (JSONException e)
			{
				//Skip malformed item
			}
		}
		return list;
	}
	
	private static List<Subscription> parseSubscriptions(List<String> items)
	{
		List<Subscription> list = new ArrayList<Subscription>();
		for (String s : items)
		{
			try
			{
				JSONObject json = new JSONObject(s);
				
				String type = json.getString("type");
				if (type.equals(TYPE_SUBS))
				{
					String productId = json.getString("productId");
					String price = json.getString("price");
					String currency = json.getString("price_currency_code");
					String title = json.getString("title");
					String description = json.getString("description");
					long priceMicros = json.getLong("price_amount_micros");
					String period = json.getString("subscriptionPeriod");
					// Optional fields fall back to empty strings or 0 when absent, which the
					// Subscription constructor converts to 0-day periods.
					String freePeriod = json.optString("freeTrialPeriod");
					String introPriceString = json.optString("introductoryPrice");
					long introPriceMicros = json.optLong("introductoryPriceAmountMicros");
					String introPriceUnit = json.optString("introductoryPricePeriod");
					int introPriceCycles = json.optInt("introductoryPriceCycles");
					
					list.add(new Subscription(productId, title, description, price, currency, priceMicros, period, freePeriod,
							introPriceString, introPriceMicros, introPriceUnit, introPriceCycles));
				}
			}
			catch (JSONException e)
			{
				//Skip malformed item
			}
		}
		return list;
	}
	
	/**
	 * Returns null when the JSON is malformed or lacks productId, purchaseToken, purchaseTime or
	 * purchaseState; the raw details string is kept as the receipt.
	 */
	private static Purchase parsePurchase(String details, String signature)
	{
		Purchase p = null;
		try
		{
			JSONObject json = new JSONObject(details);
			
			// Missing orderId or developerPayload become empty strings rather than failing the
			// parse.
			String orderId = json.optString("orderId");
			String payload = json.optString("developerPayload");
			String productId = json.getString("productId");
			String token = json.getString("purchaseToken");
			long purchaseTime = json.getLong("purchaseTime");
			int state = json.getInt("purchaseState");
			boolean autoRenewing = json.optBoolean("autoRenewing");
			
			p = new Purchase(orderId, productId, payload, token, signature, details, purchaseTime, state, autoRenewing);
		}
		catch (JSONException e)
		{
			//Malformed purchase data, return null
		}
		return p;
	}

	/**
	 * Used for log messages; codes outside -1 to 8 give a placeholder text.
	 */
	public static String responseToString(int response)
	{
		switch (response)
		{
			case -1: return "RESULT_UNKNOWN_ERROR";
			case 0: return "RESULT_OK";
			case 1: return "RESULT_USER_CANCELED";
			case 2: return "RESULT_SERVICE_UNAVAILABLE";
			case 3: return "RESULT_BILLING_UNAVAILABLE";
			case 4: return "RESULT_ITEM_UNAVAILABLE";
			case 5: return "RESULT_DEVELOPER_ERROR";
			case 6: return "RESULT_ERROR";
			case 7: return "RESULT_ITEM_ALREADY_OWNED";
			case 8: return "RESULT_ITEM_NOT_OWNED";
			default: return "<unknown response code>";
		}
	}
	//</editor-fold>
}
