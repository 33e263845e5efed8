/*
 * Kinds of player; STREAM is the only one declared.
 */
package com.cydevia.laguharrisj;

public enum PlayerType {
    STREAM
}
