// Stand-in for the FeliCa SDK's read result of one block; getType() is 1 random, 2 cyclic, 3 purse.
package com.felicanetworks.mfc;

public abstract class Data {
    public abstract int getType();
}
