/*
 * Stand-in server (see StandInServer): what an endpoint answers, the code, msg and data of the reply envelope
 * [code, msg, funcid, nonce, data]. Code 0 is ok; any other code makes the app show msg.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public final class Reply {
    public final int code;
    public final String msg;
    public final JsonArray data;

    private Reply(int code, String msg, JsonArray data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /** Success with msg "OK" (some screens check it). */
    public static Reply ok(JsonArray data) {
        return new Reply(0, "OK", data);
    }

    /** Success whose data is the given values. */
    public static Reply ok(Object... values) {
        return ok(array(values));
    }

    public static Reply fail(int code, String msg) {
        return new Reply(code, msg, new JsonArray());
    }

    /** A JSON array of strings, numbers, booleans and JSON elements (null gives JSON null). */
    public static JsonArray array(Object... values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            if (value == null) {
                array.add(JsonNull.INSTANCE);
            } else if (value instanceof JsonElement) {
                array.add((JsonElement) value);
            } else if (value instanceof Number) {
                array.add((Number) value);
            } else if (value instanceof Boolean) {
                array.add((Boolean) value);
            } else {
                array.add(value.toString());
            }
        }
        return array;
    }
}
