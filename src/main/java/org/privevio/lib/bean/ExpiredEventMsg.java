package org.privevio.lib.bean;

/**
 * EventBus message: the server answered 80013, the session token has expired.
 */
public class ExpiredEventMsg {
}
