/*
 * Hand-written Binder plumbing for IAuthCallback. On the receiving side, AuthCallbackStub unpacks
 * incoming transactions in onTransact and calls the matching method. On the calling side,
 * AuthCallbackProxy packs each call into a Parcel. Both sides must agree on the descriptor string
 * and on the codes: 1 for onError, 2 for onCode, 3 for onSuccess. A nullable error or token is
 * preceded by an int, 1 when present and 0 for null.
 */
package sdk.meizu.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that receives the result of an authorization: an error,
 * an authorization code or a token.
 */
public interface IAuthCallback extends IInterface {

	public void onError(OAuthError error) throws RemoteException;

	public void onCode(String code) throws RemoteException;

	public void onSuccess(OAuthToken token) throws RemoteException;

	static abstract class AuthCallbackStub extends Binder implements
			IAuthCallback {

		public AuthCallbackStub() {
			// Registers this object under the descriptor so queryLocalInterface can find it when
			// caller and callee share a process.
			this.attachInterface(this, "sdk.meizu.auth.IAuthCallback");
		}

		/**
		 * In the same process this returns the stub itself and calls skip marshalling. Otherwise
		 * calls go through a proxy.
		 */
		public static IAuthCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			} else {
				IInterface iin = obj
						.queryLocalInterface("sdk.meizu.auth.IAuthCallback");
				return ((iin != null) && (iin instanceof IAuthCallback)) ? ((IAuthCallback) iin)
						: (new AuthCallbackProxy(obj));
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Reads each transaction in the same order the proxy wrote it. enforceInterface throws
		 * when the leading token is not this descriptor. Codes not handled here go to Binder's
		 * default handling.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers descriptor queries from the framework.
			case IBinder.INTERFACE_TRANSACTION: {
				reply.writeString("sdk.meizu.auth.IAuthCallback");
				return true;
			}
			case 1: {
				data.enforceInterface("sdk.meizu.auth.IAuthCallback");
				OAuthError e;
				// The flag int tells whether an error follows; 0 delivers null to onError.
				if (data.readInt() != 0) {
					e = OAuthError.CREATOR.createFromParcel(data);
				} else {
					e = null;
				}

				this.onError(e);
				reply.writeNoException();
				return true;
			}
			case 2: {
				data.enforceInterface("sdk.meizu.auth.IAuthCallback");
				String _code = data.readString();
				this.onCode(_code);
				reply.writeNoException();
				return true;
			}
			case 3: {
				data.enforceInterface("sdk.meizu.auth.IAuthCallback");
				OAuthToken t;

				if (data.readInt() != 0) {
					t = OAuthToken.CREATOR.createFromParcel(data);
				} else {
					t = null;
				}
				this.onSuccess(t);
				reply.writeNoException();
				return true;
			}
			default: {
				return super.onTransact(code, data, reply, flags);
			}
			}
		}

		private static class AuthCallbackProxy implements IAuthCallback {
			private IBinder remote;

			AuthCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public void onCode(String code) throws RemoteException {

				// Parcels come from a pool and are recycled in finally even if transact throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("sdk.meizu.auth.IAuthCallback");
					_data.writeString(code);
					// Flags 0 makes the call synchronous, waiting for the stub's reply.
					remote.transact(2, _data, _reply, 0);
					// Rethrows any exception the remote side wrote into the reply; the stub writes
					// none.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void onError(OAuthError error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("sdk.meizu.auth.IAuthCallback");
					if (error != null) {
						_data.writeInt(1);
						error.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onSuccess(OAuthToken token) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("sdk.meizu.auth.IAuthCallback");
					if (token != null) {
						_data.writeInt(1);
						token.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

		}

	}
}
