/*
 * Turns each interface method into one binder transaction. token() starts a Parcel with the
 * descriptor, the method writes its arguments, and transact() sends them under a fixed code and
 * hands back the reply. readInt or readString then takes the single result and recycles the reply,
 * so every Parcel obtained here is recycled exactly once.
 */
package aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls the VPN service in its own process: each call writes the interface token and its
 * arguments in the order SystemVpnStub.onTransact reads them, then reads the exception header and
 * the result. A dead service surfaces as DeadObjectException.
 */
public final class ServiceProxy implements ISystemVpnService {
    /**
     * Binder of the service; it must be set before the first call, since every transaction goes
     * through it.
     */
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Owns both Parcels: data is always recycled, but reply is recycled here only when transact or
     * readException throws, and otherwise the caller must recycle it after reading.
     */
    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    private static Parcel token() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.torletra.ISystemVpnService");
        return data;
    }

    private int readInt(Parcel reply) {
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    private String readString(Parcel reply) {
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public final int startVpn(String configJson) {
        Parcel data = token();
        data.writeString(configJson);
        return readInt(transact(1, data));
    }

    @Override
    public final int stopVpn() {
        return readInt(transact(2, token()));
    }

    @Override
    public final int connect(String host, int port, String method, String config) {
        Parcel data = token();
        data.writeString(host);
        data.writeInt(port);
        data.writeString(method);
        data.writeString(config);
        return readInt(transact(3, data));
    }

    @Override
    public final boolean isRunning() {
        // The service answers isRunning with an int, and any non-zero value counts as running.
        return readInt(transact(4, token())) != 0;
    }

    @Override
    public final int setMode(boolean global) {
        Parcel data = token();
        data.writeInt(global ? 1 : 0);
        // The codes skip 5 to 7 and setMode uses 8; each code must equal the one the serving side
        // dispatches on, or the call reaches the wrong method.
        return readInt(transact(8, data));
    }

    @Override
    public final String getStatus() {
        return readString(transact(9, token()));
    }

    @Override
    public final int switchNode(String json) {
        Parcel data = token();
        data.writeString(json);
        return readInt(transact(10, data));
    }

    @Override
    public final String updateRules() {
        return readString(transact(11, token()));
    }

    // The Kotlin interface declares no checked exceptions, so RemoteException (DeadObjectException
    // included) is rethrown as it is for the callers' catch blocks.
    private Parcel transact(int code, Parcel data) {
        try {
            return call(code, data);
        } catch (Throwable thrown) {
            throw ServiceProxy.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable, checked or not, is thrown
     * unchanged; the RuntimeException return type only lets the caller write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
