/*
 * Collects text to print and sends it to a network printer over a socket. queuePrint appends
 * encoded text to pendingData and starts a NetPrinterConnectTask on a new thread, with this object
 * as its listener. If the socket is connected, onStatusChange writes pendingData as a
 * length-prefixed frame, closes the socket, resets pendingData and then notifies the listener
 * field.
 */
package talvitra.net;

import app.printing.Globals;

import android.support.v4.media.NetPrinterConnectTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public final class PrintClient implements PrintStatusListener {

  /**
   * All three flags are false, so the debug and error logging never run and queuePrint always
   * starts a task.
   */
  public static final Boolean INITIALIZING = Boolean.FALSE;
  public static final Boolean DEBUG_ENABLED = INITIALIZING;
  public static final Boolean ERROR_LOGGING = DEBUG_ENABLED;
  public Socket socket;
  public PrintStatusListener listener = null;
  /**
   * pendingData starts as "1.2.1" and returns to it after each successful send, so every frame
   * begins with that prefix.
   */
  public String pendingData = "1.2.1";

  @Override
  public final void onPrintResult() {
    Log.i("clsd", "printResult 4");
  }

  @Override
  public final void onStatusChange() {
    Log.i("clsd", "statusChange 4");
    Boolean connected;
    if (DEBUG_ENABLED) {
      Log.i("data socket.isConnected", String.valueOf(this.socket.isConnected()));
      Log.i("mobileprintutil_AsyncNetPrint", pendingData);
    }

    // A null socket skips the send, but the listener is still notified below.
    if (this.socket == null) {
      connected = false;
    } else {
      Log.i("mobileprintutil_AsyncNetPrint", "data socket.isConnected" + String.valueOf(this.socket.isConnected()));
      Log.i("mobileprintutil_AsyncNetPrint", "data socket.isClosed" + String.valueOf(this.socket.isClosed()));
      connected = this.socket.isConnected();
    }

    // queuePrint waits while a frame goes out, so no text is added between the send and the reset.
    synchronized (this) {
      if (connected) {
        try {
          DataOutputStream stream = new DataOutputStream(this.socket.getOutputStream());
          byte[] data = Globals.toBytes(pendingData);
          // writeInt puts a four-byte big-endian length first, so 9 bytes of data go out as 00 00
          // 00 09 followed by those bytes.
          stream.writeInt(data.length);
          stream.write(data, 0, data.length);
          stream.flush();
          Log.i("clsd", "Sent to print OK" + pendingData);
          this.socket.close();
          // The reset happens only after a successful write, so after a failure the text stays
          // queued and goes out with the next text.
          pendingData = "1.2.1";
        } catch (UnknownHostException e) {
          Log.i("mobileprintutil_AsyncNetPrint", "printErrorResult A1");
          e.printStackTrace();
        } catch (IOException e) {
          Log.i("mobileprintutil_AsyncNetPrint", "printErrorResult A2");
          e.printStackTrace();
          try {
            this.socket.close();
          } catch (IOException closing) {
            closing.printStackTrace();
          }
        } catch (Exception e) {
          e.printStackTrace();
          Log.i("mobileprintutil_AsyncNetPrint", "printErrorResult A3" + e.toString());
        }
      }
    }

    // The listener hears of every attempt, sent or not
    if (this.listener != null) {
      this.listener.onPrintResult();
    }

    if (ERROR_LOGGING) {
      Log.i("data socket.isConnected", "Se produjo algun error");
    }

  }

  public final synchronized void queuePrint(String text) {
    pendingData += Globals.encode(text);
    if (INITIALIZING) {
      Log.i("mobileprintutil_AsyncNetPrint", "Socket is initializing");
    } else {
      Log.i("mobileprintutil_AsyncNetPrint", "1.2.1");
      NetPrinterConnectTask task = new NetPrinterConnectTask(this);
      task.listener = this;
      new Thread(task).start();
    }
  }

}
