/*
 * Defines a Binder contract for ten operations on files and directories, app data size, a command
 * string and modification times, together with its Stub receiver and Proxy sender. A caller gets
 * an IRoot from asInterface; each Proxy method packs its arguments after the interface token,
 * transacts with the matching code and unpacks the reply. Stub.onTransact reads the arguments back
 * in the same order, dispatches to the abstract method and writes the int, long or boolean result.
 * exec and getFileModifyTime also return data through an array or list argument, which is written
 * into the reply after the result and then copied into the caller's object.
 */
package com.drarivik.backupmaster.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IRoot extends IInterface {
	boolean isFileExist(String filepath) throws RemoteException;
	long getAppDataSize(String packname) throws RemoteException;
	int copyFile(String src, String dst, boolean bChgPerm) throws RemoteException;
	int copyDir(String src_dir, String dst_dir, boolean bCopySelf, boolean bChgPerm) throws RemoteException;
	int exec(String cmd, String[] strResult) throws RemoteException;
	int replaceFile(String self_packname, String src, String dst) throws RemoteException;
	int replaceDir(String self_packname, String src_dir, String dst_dir) throws RemoteException;
	int deleteFile(String file_path, boolean bRMSelf) throws RemoteException;
	int deleteDir(String dir_path, boolean bRMSelf) throws RemoteException;
	int getFileModifyTime(List<String>fileName,List<String> fileModifyTime)throws RemoteException;
	public abstract class Stub extends Binder implements IRoot {
		/**
		 * Token written first in every request and checked by enforceInterface; it must be
		 * identical in both processes, and asInterface uses it to detect a local implementation.
		 */
		private static final String DESCRIPTOR = "com.drarivik.backupmaster.aidl.IRoot";
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder, the object itself when it lives in this process under
		 * DESCRIPTOR, and otherwise a Proxy that marshals each call.
		 */
		public static IRoot asInterface(IBinder binder) {
			if (binder == null)
				return null;
			
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRoot)
				return (IRoot)iin;
			
			return new Proxy(binder);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Proxy and onTransact must agree on these offsets; reordering or inserting an entry
		 * shifts the codes of all later methods.
		 */
		static final int TRANSACTION_isFileExist = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getAppDataSize = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_copyFile = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_copyDir = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_exec = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_replaceFile = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_replaceDir = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_deleteFile = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_deleteDir = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getFileModifyTime = IBinder.FIRST_CALL_TRANSACTION + 9;
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_isFileExist: {
				data.enforceInterface(DESCRIPTOR);
				String filepath = data.readString();
				boolean b = isFileExist(filepath);
				reply.writeNoException();
				reply.writeInt(b ? 1 : 0);
				return true;
			}
			case TRANSACTION_getAppDataSize: {
				data.enforceInterface(DESCRIPTOR);
				String packname = data.readString();
				long size = getAppDataSize(packname);
				reply.writeNoException();
				// The size travels as a 64-bit long, so the Proxy must read it with readLong to
				// keep the reply aligned.
				reply.writeLong(size);
				return true;
			}
			case TRANSACTION_copyFile: {
				data.enforceInterface(DESCRIPTOR);
				String src = data.readString();
				String dst = data.readString();
				// Booleans arrive as ints; any non-zero value is read as true, matching the 1 or 0
				// the Proxy writes.
				boolean bChgPerm = data.readInt() != 0;
				int res = copyFile(src, dst, bChgPerm);
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_copyDir: {
				data.enforceInterface(DESCRIPTOR);
				String src_dir = data.readString();
				String dst_dir = data.readString();
				// bCopySelf is read before bChgPerm, the order Proxy.copyDir writes them; swapping
				// either side would silently exchange the two flags.
				boolean bCopySelf = data.readInt() != 0; 
				boolean bChgPerm = data.readInt() != 0;
				int res = copyDir(src_dir, dst_dir, bCopySelf, bChgPerm);
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_exec: {
				data.enforceInterface(DESCRIPTOR);
				String cmd = data.readString();
				// createStringArray builds a new array of the length the caller sent, so the
				// implementation can fill its slots; the same array is written back after the
				// result.
				String[] strResult = data.createStringArray();
				int res = exec(cmd,strResult);
				reply.writeNoException();
				reply.writeInt(res);
				// Written after the int because Proxy.exec reads res first and then the array.
				reply.writeStringArray(strResult);
				return true;
			}
			case TRANSACTION_replaceFile: {
				data.enforceInterface(DESCRIPTOR);
				String self_packname = data.readString();
				String src = data.readString();
				String dst = data.readString();
				int res = replaceFile(self_packname, src, dst);
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_replaceDir: {
				data.enforceInterface(DESCRIPTOR);
				String self_packname = data.readString();
				String src_dir = data.readString();
				String dst_dir = data.readString();
				int res = replaceDir(self_packname, src_dir, dst_dir);
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_deleteFile: {
				data.enforceInterface(DESCRIPTOR);
				String file_path = data.readString();
				boolean bRMSelf = data.readInt() != 0;
				int res = deleteFile(file_path, bRMSelf);
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_deleteDir: {
				data.enforceInterface(DESCRIPTOR);
				String dir_path = data.readString();
				boolean bRMSelf = data.readInt() != 0;
				int res = deleteDir(dir_path, bRMSelf);
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_getFileModifyTime: {
				data.enforceInterface(DESCRIPTOR);
				// Only the names travel in; the times list is created empty here, so whatever the
				// caller already had in fileModifyTime is never sent.
				List<String> fileName = data.createStringArrayList();
				List<String> fileModifyTime = new ArrayList<String>();
				int res = getFileModifyTime(fileName,fileModifyTime);
				reply.writeNoException();
				reply.writeInt(res);
				// Follows res, in the order Proxy.getFileModifyTime reads them.
				reply.writeStringList(fileModifyTime);
				return true;
			}
			// Descriptor query from the framework; answered with the token and no enforceInterface
			// check.
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Unhandled codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client side: mRemote is the remote binder, and each method makes one blocking round
		 * trip, recycling both parcels in a finally block even if the call throws.
		 */
		private static class Proxy implements IRoot {
			private IBinder mRemote;
			Proxy (IBinder remote) {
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
			public boolean isFileExist(String filepath) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean b ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(filepath);
					mRemote.transact(TRANSACTION_isFileExist, data, reply, 0);
					// Rethrows any exception the service wrote into the reply before the result is
					// read.
					reply.readException();
					b = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return b;
			}
			@Override
			public long getAppDataSize(String packname) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				long size ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packname);
					mRemote.transact(TRANSACTION_getAppDataSize, data, reply, 0);
					reply.readException();
					size = reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return size;
			}
			@Override
			public int copyFile(String src, String dst, boolean bChgPerm)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(src);
					data.writeString(dst);
					// Flag encoded as 1 or 0, decoded in onTransact as readInt() != 0.
					data.writeInt(bChgPerm ? 1 : 0);
					mRemote.transact(TRANSACTION_copyFile, data, reply, 0);
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			@Override
			public int copyDir(String src_dir, String dst_dir, boolean bCopySelf, boolean bChgPerm)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(src_dir);
					data.writeString(dst_dir);
					data.writeInt(bCopySelf ? 1 : 0);
					// Written after bCopySelf; onTransact reads the two flags in exactly this
					// order.
					data.writeInt(bChgPerm ? 1 : 0);
					mRemote.transact(TRANSACTION_copyDir, data, reply, 0);
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			@Override
			public int exec(String cmd, String[] strResult)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(cmd);
					// The array is sent so the service receives its length; an array of length 3,
					// for example, arrives as three slots the implementation can fill.
					data.writeStringArray(strResult);
					mRemote.transact(TRANSACTION_exec, data, reply, 0);
					reply.readException();
					res = reply.readInt();
					// readStringArray copies the returned elements into strResult in place, which
					// needs the returned length to equal strResult.length; the Stub writes back
					// the very array it created from this one, so the lengths agree.
					reply.readStringArray(strResult);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			@Override
			public int replaceFile(String self_packname, String src, String dst)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(self_packname);
					data.writeString(src);
					data.writeString(dst);
					mRemote.transact(TRANSACTION_replaceFile, data, reply, 0);
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			@Override
			public int replaceDir(String self_packname, String src_dir,
					String dst_dir) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(self_packname);
					data.writeString(src_dir);
					data.writeString(dst_dir);
					mRemote.transact(TRANSACTION_replaceDir, data, reply, 0);
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			@Override
			public int deleteFile(String file_path, boolean bRMSelf)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(file_path);
					data.writeInt(bRMSelf ? 1 : 0);
					mRemote.transact(TRANSACTION_deleteFile, data, reply, 0);
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			@Override
			public int deleteDir(String dir_path, boolean bRMSelf)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(dir_path);
					data.writeInt(bRMSelf ? 1 : 0);
					mRemote.transact(TRANSACTION_deleteDir, data, reply, 0);
					reply.readException();
					res = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			@Override
			public int getFileModifyTime(List<String> fileName, List<String> fileModifyTime)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int res ;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStringList(fileName);
					mRemote.transact(TRANSACTION_getFileModifyTime, data, reply, 0);
					reply.readException();
					res = reply.readInt();
					// readStringList overwrites, extends or trims fileModifyTime so it ends up
					// holding exactly the returned strings; a list with 5 entries given 2 results
					// ends with those 2.
					reply.readStringList(fileModifyTime);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
			
		}
	}
}
