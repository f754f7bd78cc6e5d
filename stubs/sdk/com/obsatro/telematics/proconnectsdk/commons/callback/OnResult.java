// Stand-in for the ProConnect device SDK (com.obsatro.telematics.proconnectsdk), which no registry serves:
// binder callback through which a service hands back its result.
package com.obsatro.telematics.proconnectsdk.commons.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Result callback of the SDK services. */
public interface OnResult extends IInterface {

    abstract class Stub extends Binder implements OnResult {
        private static final String DESCRIPTOR = "com.obsatro.telematics.proconnectsdk.commons.callback.OnResult";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, else a proxy holding the remote binder. */
        public static OnResult asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof OnResult) {
                return (OnResult) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements OnResult {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
