package com.belrerix.vokacom.util;

/**
 * Answer of an AsaaseApi request, delivered on the main thread.
 */
public interface AsaaseApiResponse {
    void onResponse(String response);

    /**
     * @param internetError true when no answer came from the server at all
     */
    void onError(boolean internetError, String message);
}
