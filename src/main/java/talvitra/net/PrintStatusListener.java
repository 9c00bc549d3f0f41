package talvitra.net;

/**
 * Hears how a print job went: onStatusChange when the connection to the printer changed,
 * onPrintResult when the job has been handled.
 */
public interface PrintStatusListener {
    void onPrintResult();

    void onStatusChange();
}
