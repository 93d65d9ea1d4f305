/*
 * Polls the engine ECU for live data on its own thread and writes each value into the results map
 * passed in by the caller. run waits in 10 ms steps until readInterval milliseconds have passed
 * since the last cycle started. Then, if an adapter is connected and an ECU is present, it applies
 * any selection queued by setParams and reads the selection either in one block request or one
 * request at a time. Failures go to the error listener, and finish() makes the loop return at its
 * next check.
 */
package pl.pw.btool.comm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.ActivityLiveData;
import pl.pw.btool.AppContext;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * Wątek czytający bieżące wartości parametrów podczas pracy silnika (Live Data).
 */
public class LiveDataReadingThread extends Thread {

    private static final Logger log = Log4jHelper.getLogger(LiveDataReadingThread.class);

    /**
     * Volatile because finish() is called from another thread while run polls it; without it the
     * loop might never see the change.
     */
    private volatile boolean finish;

    /**
     * Minimum milliseconds between the starts of two read cycles: with 30, a cycle that starts at
     * t=1000 lets the next one start at t>=1030.
     */
    public long readInterval = 30;

    /**
     * Set at construction, so the first read happens no earlier than readInterval after the thread
     * object is created.
     */
    private long lastReadTime = System.currentTimeMillis();

    private ActivityLiveData.ErrorListener errorListener = new ActivityLiveData.NopErrorListener();

    /**
     * Cleared by readInParallel when a block read throws EcuException, so later cycles fall back
     * to serial reads.
     */
    private boolean blockMode;

    private List<MotorEcu.LiveDataRequest> selection;

    /**
     * Holds a selection queued by setParams until run swaps it in; this field and selectionChanged
     * are only touched under this object's monitor.
     */
    private List<MotorEcu.LiveDataRequest> newSelection;

    private boolean selectionChanged;

    private Map<EcuDataParameter, LiveDataResponse> results;

    private AppContext appContext;

    public LiveDataReadingThread(AppContext appContext, List<MotorEcu.LiveDataRequest> selection,
                                 Map<EcuDataParameter, LiveDataResponse> results) {
        this.appContext = appContext;
        this.selection = selection;
        this.results = results;
    }

    /**
     * Only queues the list; it takes effect at the start of the next cycle that finds a connected
     * ECU, and of two calls before then the last one wins.
     */
    public synchronized void setParams(List<MotorEcu.LiveDataRequest> selection) {
        this.newSelection = selection;
        selectionChanged = true;
    }


    public LiveDataReadingThread setErrorListener(ActivityLiveData.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public void setBlockMode(boolean blockMode) {
        this.blockMode = blockMode;
    }

    public void setReadInterval(long readInterval) {
        this.readInterval = readInterval;
    }

    public void finish() {
        finish = true;
    }

    public void run() {
        while (true) {
            // finish is checked while waiting too, so a stop request is honoured within about 10
            // ms.
            if (System.currentTimeMillis() < lastReadTime + readInterval) {
                if (finish) {
                    return;
                }
                trySleep(10);
                continue;
            }
            // Taken before the read, so the interval runs start to start; a read longer than
            // readInterval makes the next cycle start at once.
            lastReadTime = System.currentTimeMillis();
            if (adapter() != null && adapter().isConnected() && ecu() != null) {
                // The selection is swapped only here, on this thread and between cycles, so a read
                // never sees the list replaced mid-iteration. The ECU live data block is cleared
                // before the swap, which holds the same lock as setParams.
                synchronized (this) {
                    if (selectionChanged) {
                        ecu().clearLiveDataBlock();
                        selection = newSelection;
                        newSelection = null;
                        selectionChanged = false;
                    }
                }
                if (blockMode && ecu().isLiveDataBlockSupported()) {
                    readInParallel();
                } else {
                    readInSeries();
                }
            }

            if (finish) {
                return;
            }
        }
    }

    /**
     * Sends one request for the whole selection and merges the answer with putAll, so parameters
     * missing from the answer keep their previous values.
     */
    private void readInParallel() {
        try {
            results.putAll(ecu().getLiveDataBlock(selection));
            errorListener.onSuccess();
        } catch (IOException e) {
            log.error("Broken pipe", e);
            errorListener.onIOException(e);
        } catch (EcuException e) {
            log.error("EcuException", e);
            // A failed block read only logs and switches to serial reads for later cycles; the
            // error listener is not told.
            if (blockMode) {
                log.error("Reading live data block failed. disabling block mode");
                blockMode = false;
            } else {
                errorListener.onException(e);
            }
        } catch (Exception e) {
            log.error("Error", e);
            errorListener.onException(e);
        }

    }

    private void readInSeries() {
        for (MotorEcu.LiveDataRequest request : selection) {
            // Checked before every request, so a stop or disconnect can end the cycle part way;
            // the parameters not yet read keep their old results.
            if (finish || !appContext.isCarConnected()) {
                return;
            }

            LiveDataResponse liveDataResponse;

            try {
                // Stored as is when the car is not connected, with 0.0 as the value.
                liveDataResponse = new LiveDataResponse("-", 0.0, "-");

                if (AppContext.getInstance().isCarConnected()) {
                    liveDataResponse = ecu().getLiveDataBlock(request);
                }
                results.put(request, liveDataResponse);

                errorListener.onSuccess();
            } catch (IOException e) {
                log.error("Broken pipe", e);
                errorListener.onIOException(e);

            } catch (Exception e) {
                log.error("Error", e);
                errorListener.onException(e);
                results.put(request, new LiveDataResponse("-", -1.0, "-"));
            }
        }
    }

    /**
     * Looked up on every call, so a motor or adapter replaced in appContext is used from the next
     * call on.
     */
    private MotorEcu ecu() {
        return appContext.getMotor();
    }

    private CarAdapter adapter() {
        return appContext.getAdapter();
    }

    /**
     * Interrupts are swallowed; the loop stops only through finish().
     */
    private void trySleep(int millis) {
        try {
            sleep(millis);
        } catch (InterruptedException e) {
            // nop
        }
    }
}
