/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the AIDL interface of the Play
 * Store's in-app billing service (API version 3), written as the Java that aidl generates from it:
 * the five calls InAppBilling makes, with Stub (the service side) and its Proxy (the caller side).
 */
package com.android.vending.billing;

/**
 * Carries the billing calls across a Binder: asInterface hands back the service object itself when
 * the binder belongs to this process, such as a BillingServiceStandIn, and otherwise wraps it in a
 * Proxy. The Proxy writes the interface token, the API version, the package name and each call's
 * own arguments into a Parcel, then sends it under that call's transaction code. onTransact reads
 * them back in the same order, calls the service method and writes its int result, or its Bundle
 * after a 1 or 0 flag that marks a null Bundle. Behaviour matches the Java that aidl generates,
 * shared steps being pulled into helpers.
 */
public interface IInAppBillingService extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements com.android.vending.billing.IInAppBillingService
	{
		private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.android.vending.billing.IInAppBillingService asInterface(android.os.IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.android.vending.billing.IInAppBillingService))) {
				return ((com.android.vending.billing.IInAppBillingService) iin);
			}
			return new com.android.vending.billing.IInAppBillingService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_isBillingSupported: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.isBillingSupported(data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getSkuDetails: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					java.lang.String _arg1 = data.readString();
					java.lang.String _arg2 = data.readString();
					android.os.Bundle _arg3 = (0 != data.readInt()) ? android.os.Bundle.CREATOR.createFromParcel(data) : null;
					writeBundle(reply, this.getSkuDetails(_arg0, _arg1, _arg2, _arg3));
					return true;
				}
				case TRANSACTION_getBuyIntent: {
					data.enforceInterface(DESCRIPTOR);
					writeBundle(reply, this.getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString()));
					return true;
				}
				case TRANSACTION_getPurchases: {
					data.enforceInterface(DESCRIPTOR);
					writeBundle(reply, this.getPurchases(data.readInt(), data.readString(), data.readString(), data.readString()));
					return true;
				}
				case TRANSACTION_consumePurchase: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.consumePurchase(data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static void writeBundle(android.os.Parcel reply, android.os.Bundle _result)
		{
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			}
			else {
				reply.writeInt(0);
			}
		}

		private static class Proxy implements com.android.vending.billing.IInAppBillingService
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			private android.os.Parcel call(int code, android.os.Parcel _data) throws android.os.RemoteException
			{
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				}
				catch (android.os.RemoteException | RuntimeException e) {
					_reply.recycle();
					throw e;
				}
				finally {
					_data.recycle();
				}
				return _reply;
			}

			private android.os.Bundle readBundle(int code, android.os.Parcel _data) throws android.os.RemoteException
			{
				android.os.Parcel _reply = call(code, _data);
				try {
					return (0 != _reply.readInt()) ? android.os.Bundle.CREATOR.createFromParcel(_reply) : null;
				}
				finally {
					_reply.recycle();
				}
			}

			private android.os.Parcel obtain(int apiVersion, java.lang.String packageName)
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeInt(apiVersion);
				_data.writeString(packageName);
				return _data;
			}

			@Override
			public int isBillingSupported(int apiVersion, java.lang.String packageName, java.lang.String type) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtain(apiVersion, packageName);
				_data.writeString(type);
				android.os.Parcel _reply = call(Stub.TRANSACTION_isBillingSupported, _data);
				try {
					return _reply.readInt();
				}
				finally {
					_reply.recycle();
				}
			}

			@Override
			public android.os.Bundle getSkuDetails(int apiVersion, java.lang.String packageName, java.lang.String type, android.os.Bundle skusBundle) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtain(apiVersion, packageName);
				_data.writeString(type);
				if ((skusBundle != null)) {
					_data.writeInt(1);
					skusBundle.writeToParcel(_data, 0);
				}
				else {
					_data.writeInt(0);
				}
				return readBundle(Stub.TRANSACTION_getSkuDetails, _data);
			}

			@Override
			public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtain(apiVersion, packageName);
				_data.writeString(sku);
				_data.writeString(type);
				_data.writeString(developerPayload);
				return readBundle(Stub.TRANSACTION_getBuyIntent, _data);
			}

			@Override
			public android.os.Bundle getPurchases(int apiVersion, java.lang.String packageName, java.lang.String type, java.lang.String continuationToken) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtain(apiVersion, packageName);
				_data.writeString(type);
				_data.writeString(continuationToken);
				return readBundle(Stub.TRANSACTION_getPurchases, _data);
			}

			@Override
			public int consumePurchase(int apiVersion, java.lang.String packageName, java.lang.String purchaseToken) throws android.os.RemoteException
			{
				android.os.Parcel _data = obtain(apiVersion, packageName);
				_data.writeString(purchaseToken);
				android.os.Parcel _reply = call(Stub.TRANSACTION_consumePurchase, _data);
				try {
					return _reply.readInt();
				}
				finally {
					_reply.recycle();
				}
			}
		}

		static final int TRANSACTION_isBillingSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getSkuDetails = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getBuyIntent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getPurchases = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_consumePurchase = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	public int isBillingSupported(int apiVersion, java.lang.String packageName, java.lang.String type) throws android.os.RemoteException;

	public android.os.Bundle getSkuDetails(int apiVersion, java.lang.String packageName, java.lang.String type, android.os.Bundle skusBundle) throws android.os.RemoteException;

	public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException;

	public android.os.Bundle getPurchases(int apiVersion, java.lang.String packageName, java.lang.String type, java.lang.String continuationToken) throws android.os.RemoteException;

	public int consumePurchase(int apiVersion, java.lang.String packageName, java.lang.String purchaseToken) throws android.os.RemoteException;
}
