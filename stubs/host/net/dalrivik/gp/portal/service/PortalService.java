package net.dalrivik.gp.portal.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.UUID;

/**
 * Stand-in for the portal app's bound service (the portal is another program, not rebuilt here).
 * It keeps the values that the game shares and the game's transaction id in its own
 * SharedPreferences, hands out a token, and answers each request with status 0 and the request's
 * bytes as data: the game's server behind the portal is not rebuilt either.
 */
public class PortalService extends Service {
    private SharedPreferences shared;

    @Override
    public void onCreate() {
        super.onCreate();
        shared = getSharedPreferences("portal_shared", MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /** One answer: a status and the data. */
    public static class Answer extends IResponse.Stub {
        private final int status;
        private final byte[] data;

        public Answer(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    public class Binder extends IPortalService.Stub {
        @Override
        public byte[] getToken() {
            String token = shared.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                shared.edit().putString("token", token).commit();
            }
            return token.getBytes();
        }

        @Override
        public IResponse send(byte[] data) {
            return new Answer(0, data);
        }

        @Override
        public void sendAndCallback(byte[] data, ICallbackClient client) throws RemoteException {
            client.returnOnSend(send(data));
        }

        @Override
        public String getGameTransactionId(String key) {
            return shared.getString("game_transaction_id", null);
        }

        @Override
        public void setGameTransactionId(String transactionId) {
            shared.edit().putString("game_transaction_id", transactionId).commit();
        }

        @Override
        public boolean getSharedBoolean(String key, boolean defaultValue) {
            return shared.getBoolean(key, defaultValue);
        }

        @Override
        public void setSharedBoolean(String key, boolean value) {
            shared.edit().putBoolean(key, value).commit();
        }

        @Override
        public int getSharedInt(String key, int defaultValue) {
            return shared.getInt(key, defaultValue);
        }

        @Override
        public void setSharedInt(String key, int value) {
            shared.edit().putInt(key, value).commit();
        }

        @Override
        public long getSharedLong(String key, long defaultValue) {
            return shared.getLong(key, defaultValue);
        }

        @Override
        public void setSharedLong(String key, long value) {
            shared.edit().putLong(key, value).commit();
        }

        @Override
        public void setSharedString(String key, String value) {
            shared.edit().putString(key, value).commit();
        }
    }
}
