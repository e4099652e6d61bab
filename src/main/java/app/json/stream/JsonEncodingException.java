/*
 * A final, checked IOException subtype that carries only a message string and no cause.
 */
package app.json.stream;

import java.io.IOException;

public final class JsonEncodingException extends IOException {
    private static final long serialVersionUID = 1L;

    public JsonEncodingException(String message) {
        super(message);
    }
}
