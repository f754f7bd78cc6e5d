/*
 * Binder IPC contract for a vehicle-details service: a caller can request the details once,
 * register a change callback, or remove it, each call keyed by a CallerIdentity. Stub is the
 * service side. Its onTransact unpacks the arguments in the same order Proxy packed them, then
 * calls the abstract methods a service subclass implements. Proxy is the client side: it writes
 * the interface token, the arguments and the transaction code into a Parcel, then blocks in
 * transact until the reply arrives. asInterface chooses between the two, so code in the same
 * process calls the Stub directly without marshalling.
 */
package com.obsatro.telematics.proconnectsdk.commons.vehicledetails.service;

public interface VehicleDetailsServiceAidl extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.obsatro.telematics.proconnectsdk.commons.vehicledetails.service.VehicleDetailsServiceAidl {
        /**
         * Interface token that Proxy writes and enforceInterface checks on every call; both sides
         * must use the identical string or the call is rejected before any argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.obsatro.telematics.proconnectsdk.commons.vehicledetails.service.VehicleDetailsServiceAidl";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface on this binder return the
            // object itself, which is what lets asInterface skip the Proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an instance of this interface.
         * If the object is in the same process, the instance is returned
         * directly, otherwise a dynamically created and configured
         * {@link Proxy} instance is returned.
         */
        public static com.obsatro.telematics.proconnectsdk.commons.vehicledetails.service.VehicleDetailsServiceAidl asInterface(android.os.IBinder binder) {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if (binder == null) {
                return null;
            }
            final android.os.IInterface interface1 = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check covers a local object registered under this descriptor that
            // does not implement this interface; it falls through to a Proxy.
            if (interface1 != null && interface1 instanceof com.obsatro.telematics.proconnectsdk.commons.vehicledetails.service.VehicleDetailsServiceAidl) {
                return (com.obsatro.telematics.proconnectsdk.commons.vehicledetails.service.VehicleDetailsServiceAidl) interface1;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case must read its arguments in exactly the order and format the matching Proxy
            // method wrote them; unknown codes go to Binder's default handling at the end.
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; answering with
                // DESCRIPTOR lets the other side confirm which interface this binder speaks.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVehicleDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    final com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity _arg0;
                    // A leading int of 0 marks a null CallerIdentity; Proxy writes 1 when the
                    // object is present, and its fields follow directly.
                    if ((0 != data.readInt())) {
                        _arg0 = com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    final com.obsatro.telematics.proconnectsdk.commons.callback.OnResult _arg1;
                    // The callback arrives as a binder reference and is turned back into a
                    // callable OnResult, which the service can keep and use to call into the
                    // caller's process.
                    _arg1 = com.obsatro.telematics.proconnectsdk.commons.callback.OnResult.Stub.asInterface(data.readStrongBinder());
                    this.getVehicleDetails(_arg0, _arg1);
                    // Writes the success marker that Proxy's readException expects at the start of
                    // the reply.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnVehicleDetailsChangedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    final com.obsatro.telematics.proconnectsdk.commons.callback.OnResult _arg1;
                    _arg1 = com.obsatro.telematics.proconnectsdk.commons.callback.OnResult.Stub.asInterface(data.readStrongBinder());
                    this.setOnVehicleDetailsChangedCallback(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Only a CallerIdentity follows here; no callback binder is read, matching what
                // the Proxy method writes.
                case TRANSACTION_removeOnVehicleDetailsChangedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.removeOnVehicleDetailsChangedCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Proxy class
         */
        private static class Proxy implements com.obsatro.telematics.proconnectsdk.commons.vehicledetails.service.VehicleDetailsServiceAidl {
            /**
             * Binder of the remote Stub; every call is sent through it, and asBinder returns it
             * rather than the proxy.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getVehicleDetails(com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity callerIdentity, com.obsatro.telematics.proconnectsdk.commons.callback.OnResult results) throws android.os.RemoteException {
                // Both parcels come from the shared pool and are handed back in the finally block,
                // even if transact or readException throws.
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1/0 presence flag that onTransact reads before the CallerIdentity
                    // fields.
                    if ((callerIdentity != null)) {
                        _data.writeInt(1);
                        callerIdentity.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((results != null)) ? (results.asBinder()) : (null)));
                    // Flags 0 make this a two-way call: the thread blocks until the service's
                    // onTransact has run and filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getVehicleDetails, _data, _reply, 0);
                    // Rethrows an exception reported in the reply; otherwise it consumes the
                    // success marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setOnVehicleDetailsChangedCallback(com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity callerIdentity, com.obsatro.telematics.proconnectsdk.commons.callback.OnResult callback) throws android.os.RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((callerIdentity != null)) {
                        _data.writeInt(1);
                        callerIdentity.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_setOnVehicleDetailsChangedCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeOnVehicleDetailsChangedCallback(com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity callerIdentity) throws android.os.RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((callerIdentity != null)) {
                        _data.writeInt(1);
                        callerIdentity.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_removeOnVehicleDetailsChangedCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in method order. Stub and Proxy share
         * these constants, so any renumbering must reach every client and service together.
         */
        static final int TRANSACTION_getVehicleDetails = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setOnVehicleDetailsChangedCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_removeOnVehicleDetailsChangedCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    /**
     * callerIdentity and results may both arrive as null, because the marshalling passes nulls
     * through.
     */
    void getVehicleDetails(com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity callerIdentity, com.obsatro.telematics.proconnectsdk.commons.callback.OnResult results) throws android.os.RemoteException;

    void setOnVehicleDetailsChangedCallback(com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity callerIdentity, com.obsatro.telematics.proconnectsdk.commons.callback.OnResult callback) throws android.os.RemoteException;

    void removeOnVehicleDetailsChangedCallback(com.obsatro.telematics.proconnectsdk.commons.parcelable.CallerIdentity callerIdentity) throws android.os.RemoteException;
}
