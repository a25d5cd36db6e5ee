package messaging.mime;

/**
 * Listener for incoming messages, set on an sms: connection; nothing calls it.
 */
public interface MessagePart {
}
