/*
 * Carries a compression result back across processes through a one-method Binder callback, using a
 * hand-written Stub and Proxy pair. The receiving side subclasses Stub and implements onFinish.
 * The sending side turns an IBinder into an ICompressInterface with asInterface, which returns the
 * local object when both ends share a process and a Proxy otherwise. The Proxy writes the
 * interface token, the result as an int, then path and tip. Stub.onTransact reads them back in
 * exactly that order, so any change to the arguments must be made on both sides together.
 */
package com.dortefen.certify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICompressInterface extends IInterface {

    abstract class Stub extends Binder implements ICompressInterface {

        /**
         * Token that the Proxy writes first and enforceInterface checks in onTransact; a caller
         * writing a different token makes onTransact throw before any argument is read.
         */
        private static final String DESCRIPTOR = "com.dortefen.certify.ICompressInterface";

        /**
         * FIRST_CALL_TRANSACTION is the lowest code free for user calls; Stub and Proxy both use
         * this constant, so they agree on the code.
         */
        static final int TRANSACTION_onFinish = FIRST_CALL_TRANSACTION;

        public static ICompressInterface asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // queryLocalInterface finds the Stub registered in the constructor when the binder
            // lives in this process, so in-process calls skip parceling entirely.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ICompressInterface)
                return (ICompressInterface) iInterface;
            return new Proxy(binder);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR; without it, asInterface would wrap even a
            // local Stub in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onFinish:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int: the Proxy writes 1 or 0, and any non-zero
                    // value reads as true.
                    boolean result = data.readInt() != 0;
                    String path = data.readString();
                    String tip = data.readString();
                    onFinish(result, path, tip);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICompressInterface {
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
            public void onFinish(boolean result, String path, String tip) {
                Parcel dataParcel = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();

                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    dataParcel.writeInt(result ? 1 : 0);
                    dataParcel.writeString(path);
                    dataParcel.writeString(tip);
                    binder.transact(TRANSACTION_onFinish, dataParcel, replyParcel, 0);
                    // Turns an exception that the remote side recorded in the reply into a local
                    // throw; a successful call carries writeNoException and passes through.
                    replyParcel.readException();
                } catch (RemoteException e) {
                    throw rethrowUnchecked(e);
                } finally {
                    // Both parcels are returned to the pool on every path, including when transact
                    // throws.
                    replyParcel.recycle();
                    dataParcel.recycle();
                }
            }

            // Rethrows a checked exception without declaring it, since onFinish has no throws clause
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
                throw (T) throwable;
            }
        }
    }

    /**
     * PicService calls this once per task with result false when decoding or writing failed; path
     * is null only when no bitmap was decoded, and tip is empty on success.
     */
    void onFinish(boolean result, String path, String tip);
}
