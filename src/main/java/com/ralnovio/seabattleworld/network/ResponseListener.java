/*
 * Callback contract: onResponse receives a ServerException, onFailure a text message.
 */
package com.ralnovio.seabattleworld.network;

public interface ResponseListener {
    void onResponse(ServerException exception);

    void onFailure(String message);
}
