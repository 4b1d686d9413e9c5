package com.ixlalor.os;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor framework's binder interface {@code com.ixlalor.os.IParamService} of the
 * device's parameter service (ServiceManager name "ParamService"), which a plain Android build
 * lacks. The app reaches it by reflection: {@code Stub.asInterface(binder)}, then
 * {@code getParamIntSYNC(id)}. Only the in-process (local) side exists here; the service itself is
 * {@link com.ixlalor.stubs.vendor.ParamService}.
 */
public interface IParamService extends IInterface {
    String DESCRIPTOR = "com.ixlalor.os.IParamService";

    /** The integer value of parameter id (24 is the region flag). */
    int getParamIntSYNC(int id) throws RemoteException;

    /** Binder side of the service, as AIDL makes it (local calls only). */
    abstract class Stub extends Binder implements IParamService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind binder, or null when there is none. */
        public static IParamService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // AIDL's asInterface would wrap a binder without this local interface in a remote
            // Proxy; here that binder gives null.
            return local instanceof IParamService ? (IParamService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
