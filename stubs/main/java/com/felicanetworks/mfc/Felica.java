// Stand-in for the FeliCa SDK's Felica service: activation with permits, then open/select/read on the phone's chip (Chip) or a card held to it.
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Commands need an activation, then open, then a select of system 0xFE00. The activation result
 * reaches the listener from another thread, as the real service reports it later.
 */
public class Felica extends Service {
    private boolean activated;
    private boolean opened;
    private boolean selected;
    /** After select(1, code): the commands go to the card held to the phone (Chip.held). */
    private boolean held;

    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /** A permit that is empty is refused: the listener gets error 3. */
    public synchronized void activateFelica(String[] permits, FelicaEventListener listener) throws FelicaException {
        if (activated) {
            throw new FelicaException(42, "already activated");
        }
        if (permits == null || listener == null) {
            throw new FelicaException(1, "no permits or listener");
        }
        boolean valid = permits.length > 0;
        for (String permit : permits) {
            valid &= permit != null && !permit.isEmpty();
        }
        activated = valid;
        final boolean granted = valid;
        new Thread(() -> {
            if (granted) {
                listener.finished();
            } else {
                listener.errorOccurred(3, "permit refused");
            }
        }, "felica-activation").start();
    }

    public synchronized void inactivateFelica() throws FelicaException {
        activated = false;
        opened = false;
        selected = false;
    }

    public synchronized void open() throws FelicaException {
        if (!activated) {
            throw new FelicaException(1, "not activated");
        }
        opened = true;
    }

    public synchronized void close() throws FelicaException {
        opened = false;
        selected = false;
        held = false;
    }

    public synchronized void select(int systemCode) throws FelicaException {
        if (!opened) {
            throw new FelicaException(1, "not open");
        }
        if (Chip.busy) {
            throw new FelicaException(7, "busy");
        }
        if (systemCode != 0xFE00) {
            throw new FelicaException(11, "no system " + Integer.toHexString(systemCode));
        }
        selected = true;
        held = false;
    }

    /**
     * Target 1 is a card held to the phone, reached through the chip's reader: type 9 while none is
     * there (the app retries until its wait runs out). Any other target is the phone's own chip.
     */
    public synchronized void select(int target, int systemCode) throws FelicaException {
        select(systemCode);
        if (target == 1 && Chip.held == null) {
            selected = false;
            throw new FelicaException(9, "no card held");
        }
        held = target == 1;
    }

    public synchronized int getKeyVersion(int serviceCode) throws FelicaException {
        ready();
        if (held) {
            Chip.checkHeld(serviceCode);
        } else {
            Chip.checkService(serviceCode);
        }
        return 1;
    }

    public synchronized byte[] getIDm() throws FelicaException {
        ready();
        return Chip.IDM.clone();
    }

    public synchronized byte[] getICCode() throws FelicaException {
        ready();
        return Chip.IC_CODE.clone();
    }

    public synchronized byte[] getContainerIssueInformation() throws FelicaException {
        ready();
        return Chip.ISSUE_INFO.clone();
    }

    public synchronized Data[] read(BlockList blockList) throws FelicaException {
        ready();
        Data[] data = new Data[blockList.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = held ? Chip.readHeld(blockList.blocks.get(i)) : Chip.read(blockList.blocks.get(i));
        }
        return data;
    }

    private void ready() throws FelicaException {
        if (!selected) {
            throw new FelicaException(1, "not selected");
        }
    }
}
