/*
 * Asks a remote service to process the file at a path and report back through an
 * ICompressInterface callback. Clients wrap the service's IBinder with Stub.asInterface and call
 * start. The Proxy parcels the path and the callback's binder. On the service side,
 * Stub.onTransact reads them in the same order, rebuilds the callback with
 * ICompressInterface.Stub.asInterface and calls the implementation's start. The transaction uses
 * flag 0, so the caller blocks until the service's start returns.
 */
package com.dortefen.certify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemote extends IInterface {

    abstract class Stub extends Binder implements IRemote {

        /**
         * Written by the Proxy and checked by enforceInterface; a mismatched token throws before
         * start is reached.
         */
        private static final String DESCRIPTOR = "com.dortefen.certify.IRemote";

        static final int TRANSACTION_start = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemote asInterface(IBinder binder) {
            if (binder == null)
                return null;

            // Returns the registered Stub when the service runs in the caller's process, so start
            // is then a direct method call.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IRemote)
                return (IRemote) iInterface;

            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder; asInterface wraps a foreign one in a
                    // Proxy and turns a null binder back into null.
                    start(data.readString(), ICompressInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Answers descriptor queries from the framework with this interface's token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemote {

            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void start(String path, ICompressInterface compressInterface) {
                final Parcel dataParcel = Parcel.obtain();
                final Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeString(path);
                    // A null callback is sent as a null binder, so the service side sees null too.
                    dataParcel.writeStrongBinder(null == compressInterface ? null : compressInterface.asBinder());
                    binder.transact(TRANSACTION_start, dataParcel, replyParcel, 0);
                    // Rethrows an exception reported by the service's start, which onTransact
                    // would have written instead of writeNoException.
                    replyParcel.readException();
                } catch (RemoteException e) {
                    throw rethrowUnchecked(e);
                } finally {
                    // Recycled in finally so the pooled parcels return even when transact fails.
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            // Rethrows a checked exception without declaring it, since start has no throws clause
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
                throw (T) throwable;
            }
        }
    }

    void start(String path, ICompressInterface compressInterface);
}
