package http;

/**
 * Hears the reply of a JsonRequestTask: onResponse with the reply's text, onIdle when no reply
 * came.
 */
public interface ResponseListener {
    void onResponse(String json);

    void onIdle();
}
