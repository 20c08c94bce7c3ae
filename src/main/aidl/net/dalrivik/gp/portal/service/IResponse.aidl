package net.dalrivik.gp.portal.service;

/** One answer of the portal: a status (0 is success) and the answer's bytes. */
interface IResponse {
    int getStatus();
    byte[] getData();
}
