// Stand-in for the FeliCa SDK's event listener: told from another thread when an activation or an FSC session ends.
package com.felicanetworks.mfc;

public interface FelicaEventListener {
    void finished();

    void errorOccurred(int id, String message);
}
