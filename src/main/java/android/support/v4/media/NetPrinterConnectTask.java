package android.support.v4.media;

import android.util.Log;

import app.printing.Globals;

import java.io.IOException;
import java.net.Socket;

import talvitra.net.PrintClient;
import talvitra.net.PrintStatusListener;

/**
 * Opens the socket of a PrintClient to the saved network printer, then tells its listener. A
 * printer that can't be reached leaves the socket null.
 */
public final class NetPrinterConnectTask implements Runnable {
    public final PrintClient client;
    public PrintStatusListener listener;

    public NetPrinterConnectTask(PrintClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        client.socket = null;
        try {
            client.socket = new Socket(Globals.defaultHost, Globals.defaultPort);
        } catch (IOException e) {
            Log.i("mobileprintutil_AsyncNetPrint", "cannot reach " + Globals.defaultHost + ":" + Globals.defaultPort + ": " + e);
        }
        listener.onStatusChange();
    }
}
