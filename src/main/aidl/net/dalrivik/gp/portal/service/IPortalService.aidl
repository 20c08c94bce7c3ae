package net.dalrivik.gp.portal.service;

import net.dalrivik.gp.portal.service.ICallbackClient;
import net.dalrivik.gp.portal.service.IResponse;

/** The portal app's bound service, as the game calls it. */
interface IPortalService {
    byte[] getToken();
    IResponse send(in byte[] data);
    void sendAndCallback(in byte[] data, ICallbackClient client);
    String getGameTransactionId(String key);
    void setGameTransactionId(String transactionId);
    boolean getSharedBoolean(String key, boolean defaultValue);
    void setSharedBoolean(String key, boolean value);
    int getSharedInt(String key, int defaultValue);
    void setSharedInt(String key, int value);
    long getSharedLong(String key, long defaultValue);
    void setSharedLong(String key, long value);
    void setSharedString(String key, String value);
}
