package app.messaging;

/**
 * A source of push tokens; receivers register through Callback.
 */
public class TokenSource {

    public interface Callback {
    }
}
