/*
 * Defines a binder IPC interface with one call, getUser, which takes a number string and returns a
 * string array. Stub is the service-side base class. asInterface returns the local object when
 * caller and service share a process, and otherwise wraps the binder in Proxy. Proxy writes the
 * interface token and argument into a parcel and transacts. Stub.onTransact checks the token,
 * reads the argument, calls getUser and writes back the no-exception marker and the result, in the
 * order Proxy reads them.
 */
package com.dalmeto.call;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallInterface extends IInterface {
    public abstract String[] getUser(String msisdn) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ICallInterface {
        private static final String DESCRIPTOR = "com.dalmeto.call.ICallInterface";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.dalmeto.call.ICallInterface interface, generating a proxy if needed.
         */
        public static com.dalmeto.call.ICallInterface asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object only in the process whose Stub constructor
            // attached it; remote binders fall through to a new Proxy.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.dalmeto.call.ICallInterface))) {
                return ((com.dalmeto.call.ICallInterface)iin);
            }
            return new com.dalmeto.call.ICallInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION answers a descriptor query without calling getUser.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getUser: {
                    // enforceInterface throws a SecurityException when the caller wrote a
                    // different token, which is why Proxy writes DESCRIPTOR before the argument.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String[] _result = this.getUser(_arg0);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Transaction code for getUser; Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_getUser = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements com.dalmeto.call.ICallInterface {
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
            public String[] getUser(String msisdn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msisdn);
                    mRemote.transact(Stub.TRANSACTION_getUser, _data, _reply, 0);
                    // readException rethrows any exception the remote side wrote in place of the
                    // no-exception marker, before the array is read.
                    _reply.readException();
                    _result = _reply.createStringArray();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }
}
