/*
 * Runs one ECU function on demand and, between runs, repeatedly reads the live data tied to it,
 * pacing each loop pass with a 100 ms sleep. Callers set the ECU and function, then call execute
 * with parameters. The loop sends the request, marks cleanup as required, and later calls
 * ecu.cleanUp once the function's cleanup delay has passed, the thread is paused, or finish is
 * asked for. The control flags are volatile fields written from other threads. Results go to the
 * execution, cleanup and finish listeners, each of which may be null.
 */
package pl.pw.btool.comm;

import pl.pw.btool.AppContext;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;

/**
 * Watek, ktory wykonuje funkcje sterownika, w razie potrzeby sprzata po jej wykonaniu
 * i w petli odczytuje powiazane z nia dane biezace.
 */
public class SfCommThread extends Thread {

    /**
     * Interwał wykonywnia komend.
     */
    private static final int INTERVAL = 100;

    /**
     * Used by every execute, cleanUp and live data read in run.
     */
    private Ecu ecu;

    private JobRequest function;

    /**
     * Written by execute and reset to null by setFunction.
     */
    private double[] params;

    private final LiveDataBlockReader liveDataReader;

    private LiveDataListener liveDataListener;

    private JobExecutionListener executionListener;

    private JobExecutionListener cleanUpListener;

    private JobExecutionListener finishListener;

    private volatile boolean finish;

    /**
     * When set through commFinish(true), a pending cleanup is reported as OK without contacting
     * the ECU.
     */
    private volatile boolean skipSfCleanup;

    /**
     * Starts true, so isCommFinished reports true before start() as well as after run ends.
     */
    private volatile boolean finished = true;

    private volatile boolean execute;

    /**
     * Set when a function is executed and cleared once its cleanup is handled; while set, the loop
     * keeps running after finish.
     */
    private volatile boolean cleanUpRequired;

    private volatile boolean paused;

    /**
     * Time the execute request was taken up, the base for hasCleanUpTimeElapsed.
     */
    private long execTimestamp;

    public SfCommThread(Builder builder) {
        // A null live data listener is replaced by the no-op one, so readLiveData always gets a
        // listener.
        liveDataListener = builder.liveDataListener != null ? builder.liveDataListener : LiveDataListener.NOP_LISTENER;
        executionListener = builder.getExecutionListener();
        cleanUpListener = builder.getCleanUpListener();
        finishListener = builder.getFinishListener();
        liveDataReader = new LiveDataBlockReader(builder.isBlockMode());
    }

    public void commPause() {
        paused = true;
    }

    public void commResume() {
        paused = false;
    }

    public void commFinish(boolean skipSfCleanup) {
        // Written before the volatile finish, so once the loop sees finish it also sees this
        // value.
        this.skipSfCleanup = skipSfCleanup;

        finish = true;
    }

    public boolean isCommFinished() {
        return finished;
    }

    public SfCommThread setEcu(Ecu ecu) {
        this.ecu = ecu;

        return this;
    }

    public void setFunction(JobRequest function) {
        this.function = function;
        params = null;
    }

    public void execute(double[] params) {
        // params is written before the volatile execute flag, so the loop sees these params when
        // it sees the flag; the request runs on a later pass.
        this.params = params;
        execute = true;
    }

    /**
     * The loop keeps running after finish while cleanup is pending, so an executed function is
     * still cleaned up (or reported as such when skipSfCleanup is set) before the thread ends,
     * unless the car is no longer connected.
     */
    @Override
    public void run() {
        finished = false;

        while (!finish || cleanUpRequired) {
            // This sleep sets the pace: one pass about every 100 ms, plus another 100 ms before
            // each execute or cleanup call.
            trySleep(INTERVAL);

            if (finish && !cleanUpRequired) {
                break;
            }

            // Without a car connection or a function, a pending execute request is dropped, not
            // kept for later, and on finish a pending cleanup is dropped too.
            if (!AppContext.getInstance().isCarConnected() || function == null) {
                execute = false;
                if (finish) {
                    break;
                }
                continue;
            }

            // Example: with getCleanUpAfterMs 5000 and execution at t=0, cleanup runs on the first
            // pass at t>=5000; with 0 or less, only pause or finish triggers it.
            if (cleanUpRequired && (finish || paused || hasCleanUpTimeElapsed())) {
                cleanUpRequired = false;
                if (skipSfCleanup) {
                    notifyCleanUpSuccess(new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK));
                } else {
                    trySleep(INTERVAL);
                    try {
                        notifyCleanUpSuccess(ecu.cleanUp(function));
                    } catch (EcuIncorrectResponseException e) {
                        // Incorrect responses report their status description; any other exception
                        // reports its localized message.
                        notifyCleanUpFailure(e.getResponseStatus().getDesctiption());
                    } catch (Exception e) {
                        notifyCleanUpFailure(e.getLocalizedMessage());
                    }
                }
            }

            if (finish && !cleanUpRequired) {
                break;
            }

            // While paused, nothing is executed and no live data is read, though a due cleanup
            // above still runs.
            if ((finish && cleanUpRequired) || paused) {
                continue;
            }

            if (execute) {
                execute = false;
                // Set before the ECU call, so cleanup follows even when execution fails.
                cleanUpRequired = true;
                execTimestamp = System.currentTimeMillis();

                trySleep(INTERVAL);
                try {
                    notifyExecutionSuccess(ecu.execute(function.getRequestType(), params));
                } catch (EcuIncorrectResponseException e) {
                    notifyExecutionFailure(e.getResponseStatus().getDesctiption());
                } catch (Exception e) {
                    notifyExecutionFailure(e.getLocalizedMessage());
                }
            }

            // A finish asked for while the function ran ends the loop only after its cleanup.
            if (finish) {
                continue;
            }

            liveDataReader.readLiveData(ecu, function.getRelatedDataRequests(), liveDataListener);
        }

        // Set before the finish listener runs, so the listener sees isCommFinished as true.
        finished = true;
        notifyFinishSuccess(new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK));
    }

    /**
     * Each notify method skips a listener that was left null in the builder.
     */
    private void notifyCleanUpFailure(String message) {
        JobExecutionListener listener = cleanUpListener;
        if (listener != null) {
            listener.onFailure(message);
        }
    }

    private void notifyCleanUpSuccess(JobResult result) {
        JobExecutionListener listener = cleanUpListener;
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    private void notifyExecutionFailure(String message) {
        JobExecutionListener listener = executionListener;
        if (listener != null) {
            listener.onFailure(message);
        }
    }

    private void notifyExecutionSuccess(JobResult result) {
        JobExecutionListener listener = executionListener;
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    private void notifyFinishSuccess(JobResult result) {
        JobExecutionListener listener = finishListener;
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    /**
     * Returns false when getCleanUpAfterMs is 0 or less, leaving cleanup to pause or finish.
     */
    private boolean hasCleanUpTimeElapsed() {
        return function.getCleanUpAfterMs() > 0 &&
                System.currentTimeMillis() - execTimestamp >= function.getCleanUpAfterMs();
    }

    /**
     * Interrupts are swallowed; the loop stops only through commFinish.
     */
    private void trySleep(int millis) {
        try {
            sleep(millis);
        } catch (InterruptedException e) {
            // nop
        }
    }

    /**
     * Collects the listeners and block mode for the constructor; blockMode defaults to true and is
     * handed to the LiveDataBlockReader.
     */
    public static class Builder {
        private JobExecutionListener executionListener;

        private JobExecutionListener cleanUpListener;

        private JobExecutionListener finishListener;

        private LiveDataListener liveDataListener;

        private boolean blockMode = true;

        public JobExecutionListener getExecutionListener() {
            return executionListener;
        }

        public Builder setExecutionListener(JobExecutionListener executionListener) {
            this.executionListener = executionListener;
            return this;
        }

        public JobExecutionListener getCleanUpListener() {
            return cleanUpListener;
        }

        public Builder setCleanUpListener(JobExecutionListener cleanUpListener) {
            this.cleanUpListener = cleanUpListener;
            return this;
        }

        public JobExecutionListener getFinishListener() {
            return finishListener;
        }

        public Builder setFinishListener(JobExecutionListener finishListener) {
            this.finishListener = finishListener;
            return this;
        }

        public LiveDataListener getLiveDataListener() {
            return liveDataListener;
        }

        public Builder setLiveDataListener(LiveDataListener liveDataListener) {
            this.liveDataListener = liveDataListener;
            return this;
        }

        public boolean isBlockMode() {
            return blockMode;
        }

        public Builder setBlockMode(boolean blockMode) {
            this.blockMode = blockMode;
            return this;
        }

        public SfCommThread build() {
            return new SfCommThread(this);
        }

    }
}
