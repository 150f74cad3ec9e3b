/*
 * Stand-in for the JSR 120 (Wireless Messaging API) interface of the same name, which no registry
 * serves: only what the game calls. The phone supplies the real API.
 */
package javax.wireless.messaging;

/**
 * JSR 120's Message declares getAddress, setAddress and getTimestamp; this stub declares none.
 */
public interface Message {
}
