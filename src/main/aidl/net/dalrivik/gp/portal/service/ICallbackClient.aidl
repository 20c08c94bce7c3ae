package net.dalrivik.gp.portal.service;

import net.dalrivik.gp.portal.service.IResponse;

/** The game's side of an asynchronous exchange: the portal hands the answer back here. */
interface ICallbackClient {
    void returnOnSend(IResponse result);
}
