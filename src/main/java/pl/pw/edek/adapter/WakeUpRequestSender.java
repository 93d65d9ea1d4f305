/*
 * Keeps a K-line ECU awake by sending a fixed wake-up message whenever no request has gone out for
 * the wake-up interval. Callers' requests and the background wake-ups share one single-permit
 * semaphore, so they never write at the same time, and each send refreshes the timestamp that the
 * thread polls about every 2 ms. The thread runs until finish() sets the flag.
 */
package pl.pw.edek.adapter;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.protocol.SendReceiveBytes;

/**
 * Request sender for K-line ELM327 adapters. Sends wakeup before ECU sleep.
 */
public class WakeUpRequestSender extends Thread implements RequestSender {
    private static final long WAKEUP_INTERVAL_MS = 3500;
    private static final byte[] WAKEUP_MSG = HexString.toBytes("82 12 F1 1A 80");
    /**
     * Starts at construction time, so the first wake-up comes one full interval after the sender
     * is created.
     */
    private volatile long lastReqTimestamp = System.currentTimeMillis();
    private volatile boolean finish;
    private volatile Semaphore semaphore = new Semaphore(1);
    private final SendReceiveBytes senderReceiver;

    public WakeUpRequestSender(SendReceiveBytes senderReceiver) {
        this.senderReceiver = senderReceiver;
    }

    @Override
    public void send(byte[] msg) throws IOException {
        // An interrupt does not cut the wait short, so the request always goes out holding the
        // permit it gives back.
        semaphore.acquireUninterruptibly();
        try {
            lastReqTimestamp = System.currentTimeMillis();
            senderReceiver.send(msg);
        } finally {
            semaphore.release();
        }
    }

    @Override
    public void run() {
        System.out.println("Staring wakeup thread...");
        do {
            long now = System.currentTimeMillis();
            // For example, with the last request at 1000 and now at 4500, the gap is 3500, which
            // reaches the interval, so a wake-up is due.
            if (now - lastReqTimestamp >= WAKEUP_INTERVAL_MS) {
                // The timestamp is reset before trying the lock, so if a request holds the permit,
                // the next wake-up attempt waits a full interval.
                lastReqTimestamp = System.currentTimeMillis();
                boolean acquired = false;
                try {
                    acquired = semaphore.tryAcquire(10, TimeUnit.MILLISECONDS);
                    if (acquired) {
                        sendWakeup();
                    }
                } catch (Exception e) {
                    System.out.println("Exception while acquiring semaphore");
                } finally {
                    // only give back a permit that was actually taken
                    if (acquired) {
                        semaphore.release();
                    }
                }
            }
            // Once finish is set, the pause is skipped and the loop ends at its condition check.
            if (!finish) {
                try {
                    sleep(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } while (!finish);
    }

    private void sendWakeup() {
        try {
            senderReceiver.send(WAKEUP_MSG);
            // The ECU's reply to the wake-up is read and discarded; any failure is only printed,
            // and the thread keeps running.
            senderReceiver.receive();
        } catch (Exception e) {
            System.out.println("Error while sending wakeup message");
        }
    }

    @Override
    public void finish() {
        this.finish = true;
    }
}
