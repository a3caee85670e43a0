// Stand-in for the FeliCa SDK's checked exception; getType() tells the kind of failure.
package com.felicanetworks.mfc;

/**
 * Types the stand-in raises: 1 not activated or not open, 7 the chip is busy with another
 * application, 11 the system or service is not on the chip (card not issued), 42 already activated.
 */
public class FelicaException extends Exception {
    private final int type;

    public FelicaException(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
