/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves here: only what the game calls.
 */
package javax.wireless.messaging;

/** A message handed to {@link MessageConnection#send(Message)}. */
public interface Message
{
}
