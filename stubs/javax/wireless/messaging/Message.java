/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a message sent
 * through a MessageConnection. The game calls none of its own members.
 */
package javax.wireless.messaging;

public interface Message {
}
