/*
 * Runs a fault-memory scan, or a clear followed by a read, over selected ECUs on a background
 * thread, through one car adapter. Callers set it up with the fluent setters, start the thread,
 * then poll isCompleted, getNumberOfCompletedEcus and getResult. run makes one pass per timeout
 * from getTimeoutsToTry. Each pass handles the current ECU first, then the other ECUs still
 * pending, in carEcus order. An ECU stops being retried once a read succeeds. The shared closing
 * flag can end the run between ECUs, and completed then stays false.
 */
package pl.pw.btool.faultmemory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.utils.MutableBoolean;
import pl.pw.edek.Const;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class EMThread extends Thread {
    private final Logger log = Log4jHelper.getLogger("EMThread");

    public enum FaultMemoryAction { SCAN, CLEAR, CLEAR_ALL }

    private FaultMemoryAction action;
    private Set<EcuType> selectedEcuTypes;
    private CarAdapter adapter;
    private Ecu currentEcu;
    private Collection<EcuType> carEcus;
    /**
     * Starts empty, so getResult gives an empty map before any run. Each run replaces it with a
     * fresh insertion-ordered map that later passes overwrite per ECU.
     */
    private Map<EcuType, FaultMemory> result = Collections.emptyMap();
    private boolean completed;
    private int completedCount = 0;
    /**
     * Captured when the adapter is set, so the first pass always uses the timeout the adapter had
     * at that moment.
     */
    private int adapterTimeoutOriginal;

    boolean increasedTimeout;
    /**
     * Polled before each non-current ECU in the pass loop. Once it is true, run returns without
     * setting completed.
     */
    private volatile MutableBoolean closing;

    /**
     * set action to perform: scan or error counters clear
     */
    public EMThread action(FaultMemoryAction action) {
        this.action = action;
        return this;
    }

    /**
     * set ECU types that should be scanned
     *
     * @return the thread instance
     */
    public EMThread selectedEcuTypes(Set<EcuType> selectedEcuTypes) {
        this.selectedEcuTypes = selectedEcuTypes;
        return this;
    }

    /**
     * set adapter that should be used for connectivity
     *
     * @return the thread instance
     */
    public EMThread adapter(CarAdapter adapter) {
        this.adapter = adapter;
        // Reads the timeout at once, so the adapter must be non-null when passed here.
        adapterTimeoutOriginal = adapter.getTimeout();
        return this;
    }

    /**
     * set the ECU that should be queried first if such requirement exists
     *
     * @return the thread instance
     */
    public EMThread currentEcu(Ecu currentEcu) {
        this.currentEcu = currentEcu;
        return this;
    }

    public EMThread carEcus(Collection<EcuType> carEcus) {
        this.carEcus = carEcus;
        return this;
    }

    /**
     * When true, ECUs that fail are retried in extra passes with the larger adapter timeouts.
     */
    public EMThread increasedTimeout(boolean increasedTimeout) {
        this.increasedTimeout = increasedTimeout;
        return this;
    }

    public EMThread setClosing(MutableBoolean closing) {
        this.closing = closing;
        return this;
    }

    /**
     * True only after every pass has finished. It stays false if the adapter was missing or
     * disconnected, or if closing stopped the run.
     */
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void run() {
        // Reset so that a re-run reports fresh progress instead of adding to the previous counts.
        completed = false;
        completedCount = 0;
        // Without a connected adapter, run returns early and leaves result as it was.
        if (adapter == null || !adapter.isConnected()) {
            return;
        }

        // CLEAR_ALL sends one functional clear through the current ECU. The reads that follow use
        // clear=false, so no per-ECU clear is added.
        if (action == FaultMemoryAction.CLEAR_ALL) {
            clearFunctional(currentEcu);
        }

        result = new LinkedHashMap<>(selectedEcuTypes.size());

        // Shrinks as ECUs succeed. The pass loop ends early once it is empty.
        Set<EcuType> ecusLeft = new HashSet<>(selectedEcuTypes);
        List<Integer> timeoutsToTry = getTimeoutsToTry();

        // Example: if the original timeout is below both constants and increasedTimeout is set,
        // there are three passes. An ECU that fails the first pass is tried again in the second,
        // and so on.
        for (int t = 0; t < timeoutsToTry.size() && !ecusLeft.isEmpty(); t++) {
            setTimeout(timeoutsToTry.get(t));
            boolean clear = action == FaultMemoryAction.CLEAR;

            // currentEcu must be set, since it is dereferenced on every pass. Its existing
            // instance is reused rather than a new one being created from its type.
            if (ecusLeft.contains(currentEcu.getEcuType())) {
                FaultMemory faultMemory = handleFaultMemory(currentEcu, clear);
                result.put(currentEcu.getEcuType(), faultMemory);
                // Each ECU adds to completedCount exactly once: when it succeeds, or when it fails
                // on the final pass. An ECU failing all three passes is counted only in the third.
                if (faultMemory.isSuccess()) {
                    completedCount++;
                    ecusLeft.remove(currentEcu.getEcuType());
                } else if (t == timeoutsToTry.size() - 1) {
                    // last iteration - count the current ecu as finished
                    completedCount++;
                }
            }

            for (EcuType ecuType : carEcus) {
                // Only checked here, so a stop request waits for the current ECU's handling to
                // finish.
                if (closing != null && closing.isTrue()) {
                    return;
                }
                // The current ECU is skipped in this loop. Other ECUs are visited in carEcus order.
                if (ecuType != currentEcu.getEcuType() && ecusLeft.contains(ecuType)) {
                    FaultMemory faultMemory = handleFaultMemory(ecuType, clear);
                    result.put(ecuType, faultMemory);
                    if (faultMemory.isSuccess()) {
                        completedCount++;
                        ecusLeft.remove(ecuType);
                    } else if (t == timeoutsToTry.size() - 1) {
                        // last iteration - count the ecu as finished
                        completedCount++;
                    }
                }
            }
        }
        completed = true;
    }

    /**
     * The original timeout always comes first. HIGH and then MAX are added only when they exceed
     * it, so no retry uses a shorter timeout. Example: if the original is above HIGH but below
     * MAX, only two passes run.
     */
    private List<Integer> getTimeoutsToTry() {
        List<Integer> result = new ArrayList<>(3);
        result.add(adapterTimeoutOriginal);
        if (!increasedTimeout) {
            return result;
        }

        if (Const.ADAPTER_TIMEOUT_HIGH > adapterTimeoutOriginal) {
            result.add(Const.ADAPTER_TIMEOUT_HIGH);
        }
        if (Const.ADAPTER_TIMEOUT_MAX > adapterTimeoutOriginal)  {
            result.add(Const.ADAPTER_TIMEOUT_MAX);
        }
        return result;
    }

    /**
     * Creates a fresh Ecu on the adapter for this type. A failure to create or use it becomes an
     * ERROR FaultMemory, so the scan continues with the next ECU.
     */
    private FaultMemory handleFaultMemory(EcuType ecuType, boolean clear) {
        try {
            return handleFaultMemory(ecuType.createEcuInstance(adapter), clear);

        } catch (Exception e) {
            log.error("Error while reading fault codes", e);
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), null, null);
        }
    }

    /**
     * The clear runs before the read, so the returned memory reflects the state after clearing. If
     * the clear throws, no read is attempted and an ERROR result is returned.
     */
    private FaultMemory handleFaultMemory(Ecu ecu, boolean clear) {
        try {
            if (clear) {
                ecu.clearErrorMemory();
            }
            return ecu.readErrorMemory();

        } catch (Exception e) {
            log.error("Error while reading fault codes", e);
            return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), null, null);
        }
    }

    /**
     * Errors are logged and swallowed, so the reads that follow still run.
     */
    private void clearFunctional(Ecu ecu) {
        try {
            ecu.clearErrorMemoryFunctional();

        } catch (Exception e) {
            log.error("Error while reading fault codes", e);
        }
    }

    /**
     * Returns the map that run fills in place. Its order is the order in which ECUs were first
     * handled.
     */
    public Map<EcuType, FaultMemory> getResult() {
        return result;
    }

    /**
     * The new timeout stays on the adapter after run returns.
     */
    private void setTimeout(int timeout) {
        log.info("Setting timeout to: " + timeout);
        if (adapter != null) {
            adapter.setTimeout(timeout);
        }
    }

    public int getNumberOfCompletedEcus() {
        return completedCount;
    }

    public int getNumberOfSelectedEcus() {
        // Gives 0 before selectedEcuTypes has been set.
        return selectedEcuTypes == null ? 0 : selectedEcuTypes.size();
    }
}
