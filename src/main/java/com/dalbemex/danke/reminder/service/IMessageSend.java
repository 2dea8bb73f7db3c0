/*
 * Hand-written Binder interface for one call, sendMessage, which carries a message id, a phone
 * number and message text across processes. On the calling side, asInterface wraps a remote
 * IBinder in a Proxy that writes the three strings into a Parcel and runs a transaction. On the
 * receiving side, a Stub subclass reads the strings back in the same order in onTransact and
 * passes them to its own sendMessage.
 */
package com.dalbemex.danke.reminder.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessageSend {
    public void sendMessage(String msgId, String phoneNum, String msgNotice);

    abstract class Stub extends Binder implements IMessageSend {
        final static int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 0;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_sendMessage:
                    // Reads must follow the Proxy's write order: id, then number, then text.
                    // Nothing is written to reply.
                    String msgId = data.readString();
                    String phoneNum = data.readString();
                    String msgBody = data.readString();
                    sendMessage(msgId, phoneNum, msgBody);
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * One proxy is shared by all callers in the process, and it is replaced when a different
         * binder arrives.
         */
        private static IMessageSend instance;

        public static IMessageSend asInterface(IBinder p) {
            if (p == null) {
                return null;
            }
            // The proxy is kept while the same binder is passed; a new binder (the service was
            // created again) gets a new proxy.
            if (instance == null || ((Proxy) instance).mRemote != p) {
                instance = new Proxy(p);
            }
            return instance;
        }

        private static class Proxy implements IMessageSend {

            private IBinder mRemote;

            public Proxy(IBinder p) {
                mRemote = p;
            }

            @Override
            public void sendMessage(String msgId, String phoneNum, String msgBody) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeString(msgId);
                    data.writeString(phoneNum);
                    data.writeString(msgBody);
                    // Flags 0 makes the call wait until the remote onTransact returns. A
                    // RemoteException is printed and swallowed, so the caller gets no sign of
                    // failure.
                    mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

        }
    }
}
