/*
 * Defines a Binder IPC contract with four calls, plus its two ends: Stub, which a service
 * subclasses to receive calls, and Proxy, which asInterface hands to a client to send them. Each
 * Proxy method writes the interface token and any argument into a pooled Parcel, transacts with a
 * fixed code, then reads a possible exception and the result from the reply. Stub.onTransact
 * checks the token, reads arguments in the same order, calls the abstract method and writes the
 * result back. Codes and read/write order must match on both sides, or values are read from the
 * wrong positions.
 */
package com.drarivik.backupmaster.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInterfaceFactory extends IInterface {
	int getVersion() throws RemoteException;

	boolean updateUid() throws RemoteException;
	
	IBinder getInterface(String tag) throws RemoteException;
	
	void stop_service() throws RemoteException;
	
	abstract public class Stub extends Binder implements IInterfaceFactory {
		
		/**
		 * Interface token written first in every request and checked by enforceInterface, so both
		 * processes must use the same string; asInterface also uses it to find a same-process
		 * implementation.
		 */
		private static final String DESCRIPTOR = "com.drarivik.backupmaster.aidl.IInterfaceFactory";
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null; a binder living in this process and attached under DESCRIPTOR
		 * is returned as itself, so calls skip marshalling; anything else is wrapped in a Proxy.
		 */
		public static IInterfaceFactory asInterface(IBinder binder) {

			if (binder == null)
				return null;

			IInterface iin = binder
					.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IInterfaceFactory) 
				return (IInterfaceFactory)iin;
			

			return new Proxy(binder);
		}
		
		@Override
		public IBinder asBinder() {

			return this;
		}
		
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must agree between Proxy and
		 * onTransact; inserting a method in the middle would shift every later code.
		 */
		final static int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION+0;
		final static int TRANSACTION_updateUid = IBinder.FIRST_CALL_TRANSACTION+1;
		final static int TRANSACTION_getInterface = IBinder.FIRST_CALL_TRANSACTION+2;
		final static int TRANSACTION_stop_service = IBinder.FIRST_CALL_TRANSACTION+3;
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			switch (code) {
			case TRANSACTION_getVersion: {
				data.enforceInterface(DESCRIPTOR);
				int res = getVersion();
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_updateUid: {
				data.enforceInterface(DESCRIPTOR);
				boolean res = updateUid();
				reply.writeNoException();
				// A boolean crosses as an int, 1 or 0; Proxy.updateUid reads any non-zero value as
				// true.
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			case TRANSACTION_getInterface: {
				data.enforceInterface(DESCRIPTOR);
				String tag = data.readString();
				IBinder res = getInterface(tag);
				reply.writeNoException();
				reply.writeStrongBinder(res);
				return true;
			}
			case TRANSACTION_stop_service: {
				data.enforceInterface(DESCRIPTOR);
				stop_service();
				reply.writeNoException();
				return true;
			}
			// Answers the framework's descriptor query with the token, without enforcing a token
			// in the request.
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IInterfaceFactory {
			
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
			
			@Override
			public int getVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes a two-way call that blocks until the remote side has written
					// the reply.
					mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
					// Rethrows an exception the remote side wrote into the reply, before any
					// result is read.
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			
			@Override
			public boolean updateUid() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_updateUid, data, reply, 0);
					reply.readException();
					res = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			
			@Override
			public IBinder getInterface(String tag) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IBinder res;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(tag);
					mRemote.transact(TRANSACTION_getInterface, data, reply, 0);
					reply.readException();
					res = reply.readStrongBinder();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			
			@Override
			public void stop_service() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stop_service, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
