/*
 * Exposes a BLE GATT UART service as an InputStream and OutputStream pair. initialize must succeed
 * before connect. connect only requests the connection. The callback then discovers services,
 * subscribes to RX notifications and picks TX for writes. Notifications queue byte arrays in
 * receiveBuffer, and the input stream drains them. The output stream writes through send, which
 * waits for each write acknowledgement. close drops both characteristics, so later sends do
 * nothing.
 */
package pl.pw.btool.interf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class BleUart {

    private final static String TAG = "BleUart";
    private final static long WRITE_ACK_TIMEOUT_MS = 1000;

    /**
     * The service holds an RX characteristic that notifies incoming data and a TX characteristic
     * that takes writes. CLIENT_UUID is the standard Client Characteristic Configuration
     * descriptor, used to switch notifications on.
     */
    public static UUID UART_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public static UUID RX_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    public static UUID TX_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    public static UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic rx, tx;
    /**
     * A deque, so read can push an unread tail back to the front and keep byte order.
     */
    private final LinkedBlockingDeque<byte[]> receiveBuffer = new LinkedBlockingDeque<byte[]>();
    /**
     * Follows the last state reported to onConnectionStateChange.
     */
    private boolean gattConnected;
    /**
     * Counted down when the device acknowledges the last characteristic write; a write started
     * while one is pending would be rejected.
     */
    private volatile CountDownLatch writeAck = new CountDownLatch(0);
    /**
     * Both connect overloads return false until this has stored an adapter.
     */
    public boolean initialize() {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        // With tx null, later sends do nothing. Closing frees the GATT client for later connections.
        rx = tx = null;
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * getRemoteDevice rejects a malformed address with IllegalArgumentException, and this method
     * reports that as false.
     */
    public boolean connect(Context context, String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        try {
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            return connect(context, device);
        } catch (IllegalArgumentException exception) {
            Log.w(TAG, "Device not found with provided address.");
            return false;
        }
    }

    /**
     * Returns true as soon as the connection is requested, without auto-connect. Until
     * onServicesDiscovered sets tx, every send is silently dropped.
     */
    public boolean connect(Context context, final BluetoothDevice device) {
        if (bluetoothAdapter == null || device == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        try {
            bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
            return true;
        } catch (IllegalArgumentException exception) {
            Log.w(TAG, "Cannot connect selected device");
            return false;
        }
    }

    /**
     * Synchronized, so with the wait below at most one characteristic write is outstanding. The
     * latch is replaced before the write, so this write's callback releases this wait. If
     * writeCharacteristic returns false, nothing waits and the data is lost.
     */
    private synchronized void send(byte[] value) {
        if (tx == null || value == null || value.length == 0) {
            // Do nothing if there is no connection or message to send.
            return;
        }
        Log.w(TAG, "BLE >> " + new String(value));
        tx.setValue(value);
        writeAck = new CountDownLatch(1);
        if (bluetoothGatt.writeCharacteristic(tx)) {
            try {
                // The next write waits for this one's acknowledgement, at most WRITE_ACK_TIMEOUT_MS.
                writeAck.await(WRITE_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void send(String value) {
        if (value != null && !value.isEmpty()) {
            // Null and empty strings are ignored before encoding. The rest is sent as UTF-8 in a
            // single characteristic write.
            send(value.getBytes(Charset.forName("UTF-8")));
        }
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange");
            // Services can only be discovered after the link is up. tx and rx stay null until that
            // discovery completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gattConnected = true;
                // Connected, start service discovery.
                bluetoothGatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gattConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered received: " + status);

                BluetoothGattService uart = gatt.getService(UART_UUID);
                BluetoothGattCharacteristic uartRx = uart == null ? null : uart.getCharacteristic(RX_UUID);
                BluetoothGattDescriptor descriptor = uartRx == null ? null : uartRx.getDescriptor(CLIENT_UUID);
                // A device without the UART service, its RX characteristic or that one's descriptor
                // is no adapter: nothing is sent to it and nothing is received.
                if (descriptor == null) {
                    Log.w(TAG, "UART service not found");
                    return;
                }
                // If the service lacks TX, tx stays null and sends do nothing, though
                // notifications are still received.
                tx = uart.getCharacteristic(TX_UUID);

                rx = uartRx;
                // Android needs both the local notification flag and the descriptor write on the
                // device before RX notifications arrive.
                gatt.setCharacteristicNotification(rx, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "onCharacteristicChanged");
            // An identity check against rx: other characteristics are ignored, and so is
            // everything once close has set rx to null.
            if (characteristic == rx) {
                byte[] data = rx.getValue();
                receiveBuffer.add(data);
                Log.i(TAG, "BLE << " + new String(data));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Releases the waiting send whatever the status, so a failed write does not block for
            // the full timeout.
            writeAck.countDown();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicRead");
        }
    };

    /**
     * Each call returns a new stream over the same shared buffer.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                throw new UnsupportedOperationException("read() not supported");
            }
            @Override
            public int read(byte data[], int offset, int count) throws IOException {
                if (offset > 0) {
                    throw new IllegalArgumentException("offset not supported");
                }
                byte[] bytes = receiveBuffer.poll();
                if (bytes == null || bytes.length == 0) {
                    return 0;
                }
                System.arraycopy(bytes, 0, data, 0, Math.min(bytes.length, count));
                if (bytes.length > count) {
                    // return the remaining bytes to the input buffer
                    int excess = bytes.length - count;
                    byte[] newBytes = new byte[excess];
                    System.arraycopy(bytes, count, newBytes, 0, excess);
                    receiveBuffer.addFirst(newBytes);
                }
                return Math.min(bytes.length, count);
            }

            @Override
            public int available() {
                // Counts queued chunks, not bytes.
                return receiveBuffer.size();
            }
        };
    }

    /**
     * write(int) sends each byte as its own BLE write. write(byte[]) sends the whole array at
     * once. The inherited write(byte[], int, int) loops over write(int), one write per byte.
     */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                byte[] bytes = new byte[1];
                bytes[0] = (byte) b;
                send(bytes);
            }

            @Override
            public void write(byte[] b) throws IOException {
                send(b);
            }
        };
    }
}
