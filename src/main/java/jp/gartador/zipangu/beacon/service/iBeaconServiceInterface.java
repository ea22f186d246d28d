/*
 * Defines the Binder interface a client uses to register and unregister an iBeaconServiceCallback
 * with the scanning service. A Proxy writes the callback's Binder into a Parcel and sends it
 * one-way. The service-side Stub reads it back with iBeaconServiceCallback.Stub.asInterface and
 * calls registerCallback or unregisterCallback, which iBeaconService implements. Calls from the
 * same process skip Parcels, because asInterface returns the local Stub. Remote calls are one-way,
 * so registration may not have taken effect when the proxy method returns, and beacons scanned
 * just after registering can be missed.
 */
package jp.gartador.zipangu.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceInterface extends IInterface {

	/**
	 * リモートサービスへのリクエストメソッド定義
	 */
	public abstract class Stub extends Binder implements iBeaconServiceInterface {
		private static final String DESCRIPTOR = "jp.gartador.zipangu.beacon.service.iBeaconServiceInterface";
        /**
         * Offsets 0 and 1 above FIRST_CALL_TRANSACTION must be the same in every Proxy and Stub
         * that talk to each other.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        
        public Stub() {
        	this.attachInterface(this, DESCRIPTOR);
        }
        public static iBeaconServiceInterface asInterface(IBinder obj) {
			if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof iBeaconServiceInterface))) {
                return ((iBeaconServiceInterface)iin);
            }
            return new Stub.Proxy(obj);        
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
						case INTERFACE_TRANSACTION:
						{
							reply.writeString(DESCRIPTOR);
							return true;
						}
						case TRANSACTION_registerCallback:
						{
							data.enforceInterface(DESCRIPTOR);
							iBeaconServiceCallback _arg0;
							// readStrongBinder returns the client's Binder, which asInterface
							// turns into a Proxy so the service can call back across processes.
							_arg0 = iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
							this.registerCallback(_arg0);
							return true;
						}
						case TRANSACTION_unregisterCallback:{
							data.enforceInterface(DESCRIPTOR);
							iBeaconServiceCallback _arg0;
							_arg0 = iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
							this.unregisterCallback(_arg0);
							return true;
						}
				}
				return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements iBeaconServiceInterface {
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
			 * コールバッククラスを登録する
			 * @param cb
			 * @throws RemoteException
			 */
			public void registerCallback(iBeaconServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                // A null callback is sent as a null Binder, and on the receiving side
	                // asInterface turns it back into null.
	                _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
	                mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null, IBinder.FLAG_ONEWAY);
				}
	            finally {
	                _data.recycle();
	            }			
			}

			/**
			 * コールバッククラスの登録を解除する
			 * @param cb
			 * @throws RemoteException
			 */
			public void unregisterCallback(iBeaconServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
	                // The callback's Binder is what gets sent, so unregistering finds the entry
	                // when it is given the same callback object used at registration.
	                mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, null, IBinder.FLAG_ONEWAY);
				}
	            finally {
	                _data.recycle();
	            }			
			}
		}
	}
	
	/**
	 * iBeaconService implements both methods through its Stub instance; when they arrive from
	 * another process they do not wait for the service to finish.
	 */
	public void registerCallback(iBeaconServiceCallback cb) throws RemoteException;
	public void unregisterCallback(iBeaconServiceCallback cb) throws RemoteException;
}
