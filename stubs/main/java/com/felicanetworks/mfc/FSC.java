// Stand-in for the FeliCa SDK's FSC service: runs a center-driven session that writes blocks into the phone's chip (Chip).
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * start(url, listener) returns at once; a thread fetches the session's work with an HTTP GET of
 * url, one line per block "SSSS N HEX" (service code in hex, block number, 32 hex digits), writes
 * the blocks into the chip (or, for the single line "DELETE", deletes the card's area) and then calls the listener: finished(), or errorOccurred with 9001 when
 * the session cannot be fetched, 9014 when its work is malformed, or the FelicaException type of a
 * failed write (7 busy).
 */
public class FSC extends Service {
    public class LocalBinder extends Binder {
        public FSC getInstance() {
            return FSC.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void start(String url, FelicaEventListener listener) {
        new Thread(() -> run(url, listener), "fsc-session").start();
    }

    private static void run(String url, FelicaEventListener listener) {
        String work;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != 200) {
                listener.errorOccurred(9001, "session answered " + connection.getResponseCode());
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                work = body.toString(StandardCharsets.US_ASCII);
            }
        } catch (IOException | RuntimeException e) {
            listener.errorOccurred(9001, "session not reached: " + e);
            return;
        }
        if (work.trim().equals("DELETE")) {
            if (Chip.busy) {
                listener.errorOccurred(7, "busy");
                return;
            }
            Chip.clear();
            listener.finished();
            return;
        }
        String[] lines = work.trim().isEmpty() ? new String[0] : work.trim().split("\n");
        int[][] address = new int[lines.length][];
        byte[][] blocks = new byte[lines.length][16];
        try {
            for (int n = 0; n < lines.length; n++) {
                String[] part = lines[n].trim().split(" ");
                address[n] = new int[] {Integer.parseInt(part[0], 16), Integer.parseInt(part[1])};
                for (int i = 0; i < 16; i++) {
                    blocks[n][i] = (byte) Integer.parseInt(part[2].substring(i * 2, i * 2 + 2), 16);
                }
                if (Chip.offset(address[n][0], address[n][1]) < 0) {
                    throw new IllegalArgumentException(lines[n]);
                }
            }
        } catch (RuntimeException e) {
            listener.errorOccurred(9014, "malformed session: " + e);
            return;
        }
        try {
            synchronized (Chip.class) {
                for (int n = 0; n < lines.length; n++) {
                    Chip.write(address[n][0], address[n][1], blocks[n]);
                }
            }
        } catch (FelicaException e) {
            listener.errorOccurred(e.getType(), e.getMessage());
            return;
        }
        listener.finished();
    }
}
