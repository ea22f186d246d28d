/*
 * Defines a one-way Binder callback through which the service pushes each scanned beacon to a
 * client. Stub is the receiving side: onTransact checks the interface token, reads three strings
 * and two ints, and calls getBeacon. Proxy is the sending side and writes the same values in the
 * same order. The read order in onTransact and the write order in getBeacon therefore have to
 * change together. asInterface returns the local object when caller and callee share a process,
 * and wraps the Binder in a Proxy otherwise.
 */
package jp.gartador.zipangu.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceCallback extends IInterface {
	/**
	 * サービスからバインド側へのコールバックメソッド定義
	 */
	public abstract class Stub extends Binder implements iBeaconServiceCallback {
		private static final String DESCRIPTOR = "jp.gartador.zipangu.beacon.service.iBeaconServiceCallback";
		/**
		 * Proxy and Stub must agree on this code, which is the first one after
		 * FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_getBeacon = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static iBeaconServiceCallback asInterface(IBinder obj) {
			if ((obj==null)) {
				return null;
			}
			// queryLocalInterface finds an object only if it was attached with this DESCRIPTOR in
			// the same process.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof iBeaconServiceCallback))) {
				return ((iBeaconServiceCallback)iin);
			}
			return new iBeaconServiceCallback.Stub.Proxy(obj);
		}
		@Override
		public IBinder asBinder() {
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code)
			{
			// Answers the framework's descriptor query with this interface's name.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getBeacon:
			{
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				String _arg2;
				_arg2 = data.readString();
				int _arg3;
				_arg3 = data.readInt();
				int _arg4;
				_arg4 = data.readInt();

				this.getBeacon(_arg0, _arg1, _arg2, _arg3, _arg4);
				return true;
			}
			}
			// Unknown codes fall through to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements iBeaconServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}
			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * ビーコンを取得する
			 * @param uuid
			 * @param major
			 * @param minor
			 * @param rssi
			 * @param txPower
			 * @throws RemoteException
			 */
			public void getBeacon(String uuid, String major, String minor,
					int rssi, int txPower) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(uuid);
					_data.writeString(major);
					_data.writeString(minor);
					_data.writeInt(rssi);
					_data.writeInt(txPower);
					// FLAG_ONEWAY with a null reply returns without waiting, so the sender never
					// sees exceptions thrown by the client's getBeacon.
					mRemote.transact(Stub.TRANSACTION_getBeacon, _data, null,
							IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}

			}
		}
	}

	public void getBeacon(String uuid, String major, String minor, int rssi, int txPower)
			throws RemoteException;
}
