/*
 * Receives the value carried by a command-answer frame while a command waits.
 */
package com.velraria.protocol;

public interface CommandCallback {
    void onAnswer(int result);

}
