/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package nextapp.websharing;
public interface SharingListener extends android.os.IInterface
{
  /** Default implementation for SharingListener. */
  public static class Default implements nextapp.websharing.SharingListener
  {
    @Override public void connectivityInterrupted() throws android.os.RemoteException
    {
    }
    @Override public void connectivityRestored() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements nextapp.websharing.SharingListener
  {
    private static final java.lang.String DESCRIPTOR = "nextapp.websharing.SharingListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an nextapp.websharing.SharingListener interface,
     * generating a proxy if needed.
     */
    public static nextapp.websharing.SharingListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof nextapp.websharing.SharingListener))) {
        return ((nextapp.websharing.SharingListener)iin);
      }
      return new nextapp.websharing.SharingListener.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_connectivityInterrupted:
        {
          data.enforceInterface(descriptor);
          this.connectivityInterrupted();
          return true;
        }
        case TRANSACTION_connectivityRestored:
        {
          data.enforceInterface(descriptor);
          this.connectivityRestored();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements nextapp.websharing.SharingListener
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void connectivityInterrupted() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_connectivityInterrupted, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().connectivityInterrupted();
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void connectivityRestored() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_connectivityRestored, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().connectivityRestored();
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static nextapp.websharing.SharingListener sDefaultImpl;
    }
    static final int TRANSACTION_connectivityInterrupted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_connectivityRestored = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(nextapp.websharing.SharingListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static nextapp.websharing.SharingListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void connectivityInterrupted() throws android.os.RemoteException;
  public void connectivityRestored() throws android.os.RemoteException;
}
