/*
 * Runs one ConnectMode on a background thread and returns a ConnectStatus. Status lines reach the
 * UI thread through publishProgress, and onPostExecute passes the result on. A connect first tears
 * down whatever is in AppContext, then opens the link into in and out as TCP, FTDI USB serial, BLE
 * or RFCOMM. It then wraps the link in a CarAdapter, identifies the engine ECU, and stores the
 * adapter, ECU and flags in AppContext. The static link outlives the task, so a later task's
 * disconnect closes it, and each failure path closes what was opened so far.
 */
package pl.pw.btool.config;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import org.apache.log4j.Logger;

import pl.pw.btool.AppContext;
import pl.pw.btool.R;
import pl.pw.btool.config.ActivityConnection.ConnectMode;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.interf.BleUart;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.CarAdapterFactory;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol.PortConfig;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.ecu.dde.GenericMotorEcu;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0_N57;
import pl.pw.edek.interf.EcuIdentJobResult;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDetector;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuId;
import pl.pw.edek.interf.ecu.EcuType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuIds;

/**
 * One connection attempt of ActivityConnection, in the background: opens the link, builds and
 * initialises the adapter, identifies the engine and fills AppContext; or disconnects. Progress
 * goes to the activity's status lines, the outcome to postConnectTaskExecute.
 */
public class ConnectTask extends AsyncTask<ConnectMode, Runnable, ConnectTask.ConnectStatus> {

    private static final Logger log = Log4jHelper.getLogger(ConnectTask.class.getSimpleName());

    /**
     * The service record createRfcommSocketToServiceRecord looks up on the remote device; the
     * adapter must offer it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Bounds only the TCP connect; no read timeout is set on the socket here.
     */
    private static final int NET_CONNECT_TIMEOUT_MS = 5000;
    /** BleUart drops what is sent before its services are found, and does not tell when that is. */
    private static final long BLE_SETTLE_MS = 3000;
    private static final byte TESTER_ADDRESS = (byte) 0xF1;
    /**
     * Passed as the detector's third and fourth id arrays, so only MotorEcuIds.KWP and
     * MotorEcuIds.UDS are given to it.
     */
    private static final EcuId[] NO_IDS = new EcuId[0];

    /**
     * CONNECTED and DISCONNECTED end the attempt; the others are failures ActivityConnection
     * handles.
     */
    public enum ConnectStatus {
        CONNECTED, DISCONNECTED, CAR_NOT_SELECTED, BT_NO_PERM, BT_REQUEST_ENABLE, BT_NO_DEVICE,
        BT_SOCKET_CONNECTION_FAILURE, CONNECTION_FAILURE, CONNECTION_FAILURE_ECU_DETECTION_ERROR,
        CONNECTION_FAILURE_ECU_ERROR
    }

    /** The link under the adapter in AppContext, closed with it. */
    private static Closeable link;

    /**
     * Its showProgress, publishStatus and postConnectTaskExecute are called only from UI-thread
     * callbacks. It is also used as the Context for config, permissions and system services.
     */
    private final ActivityConnection activity;
    private final ConnectionType connType;
    private final AdapterType adapterType;
    private final ProtocolType protocolType;
    private final PortConfig portConfig;
    private final AdapterProperties adapterProps;
    private final String netAdapterIp;
    private final int netAdapterPort;
    /**
     * Written from the caller's thread and read by doInBackground, hence volatile. It is checked
     * only after adapter init and after identification.
     */
    private volatile boolean cancelled;
    /**
     * Streams of the link, set by openLink or its helpers and handed once to
     * CarAdapterFactory.createAdapter.
     */
    private InputStream in;
    private OutputStream out;

    public ConnectTask(ActivityConnection activity, ConnectionType connType, AdapterType adapterType,
                       ProtocolType protocolType, PortConfig portConfig, AdapterProperties adapterProps,
                       String netAdapterIp, int netAdapterPort) {
        this.activity = activity;
        this.connType = connType;
        this.adapterType = adapterType;
        this.protocolType = protocolType;
        this.portConfig = portConfig;
        this.adapterProps = adapterProps;
        this.netAdapterIp = netAdapterIp;
        this.netAdapterPort = netAdapterPort;
    }

    /** A cancelled attempt stops at its next step and reports a failure. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; onPostExecute switches progress off again
        // for every outcome.
        activity.showProgress(true);
    }

    @Override
    protected ConnectStatus doInBackground(ConnectMode... modes) {
        ConnectStatus status;
        // Only the first mode is used. DISCONNECT and QUIT both just close everything. SWITCH_ECU
        // keeps the open adapter and only builds another module. Every other mode runs a full
        // connect.
        switch (modes[0]) {
            case DISCONNECT:
            case QUIT:
                disconnect();
                status = ConnectStatus.DISCONNECTED;
                break;
            case SWITCH_ECU:
                status = connectModule();
                break;
            default:
                status = connect(modes[0]);
        }
        log.info("Connect " + modes[0] + ": " + status);
        return status;
    }

    @Override
    protected void onProgressUpdate(Runnable... actions) {
        // Each publishProgress call from status carries exactly one Runnable, so actions[0] is the
        // whole batch; it runs on the UI thread.
        actions[0].run();
    }

    @Override
    protected void onPostExecute(ConnectStatus status) {
        activity.showProgress(false);
        activity.postConnectTaskExecute(status);
    }

    private void status(int resId, String... params) {
        // resId and params are captured now, on the background thread; the activity builds the
        // text later, when the Runnable runs on the UI thread.
        publishProgress(() -> activity.publishStatus(resId, params));
    }

    private ConnectStatus connect(ConnectMode mode) {
        AppContext ctx = AppContext.getInstance();
        AppConfig config = AppConfig.getInstance(activity);
        // Checked before disconnect, so a car without a known engine leaves an existing connection
        // untouched.
        if (CarEngine.ofNullable(config.getString(ConfigKey.CAR_ENGINE)) == null) {
            return ConnectStatus.CAR_NOT_SELECTED;
        }
        // A fast reconnect builds the engine ECU of the dropped link again, without identifying it.
        MotorEcu lastMotor = ctx.getMotor();
        // lastMotor must be read first, because this clears the motor in AppContext; it also
        // closes any adapter and link left from an earlier task.
        disconnect();
        status(R.string.msg_conn_opening, connType.description);
        ConnectStatus linkStatus = openLink(config);
        if (linkStatus != null) {
            // openLink may have stored a socket in link before failing, so it is closed before the
            // status is returned.
            closeLink();
            return linkStatus;
        }
        CarAdapter adapter = null;
        try {
            status(R.string.msg_conn_adapter_init, adapterType.name(), protocolType.name());
            adapter = CarAdapterFactory.createAdapter(adapterType, protocolType, adapterProps, in, out);
            // A cancel or a false adapterInit is turned into an IOException, so it shares the
            // clean-up below with factory errors.
            if (cancelled || !adapter.adapterInit(adapterProps)) {
                throw new IOException("Adapter not initialised");
            }
        } catch (Exception e) {
            log.warn("Adapter failed: " + adapterType + "/" + protocolType, e);
            status(R.string.msg_conn_failed, String.valueOf(e.getMessage()));
            // The adapter is not in AppContext yet, so it is closed directly; drop closes the link
            // too.
            drop(adapter);
            return ConnectStatus.CONNECTION_FAILURE;
        }
        // From here the adapter is in AppContext, so each later failure can call disconnect to
        // close both it and the link.
        ctx.setAdapter(adapter);
        ctx.setAdapterConnected(true);

        Class<? extends Ecu> motorClass;
        EcuIdentJobResult ident = null;
        try {
            // FAST_RECONNECT with a previous engine reuses that engine's class and skips
            // identification. ident stays null, so a GenericMotorEcu then gets no EcuId.
            if (mode == ConnectMode.FAST_RECONNECT && lastMotor != null) {
                motorClass = lastMotor.getClass();
            } else {
                status(R.string.msg_conn_identifying);
                // ident can report failure without throwing; motorClass is then null, and the
                // constructor lookup below fails on it.
                ident = new EcuDetector(MotorEcuIds.KWP, MotorEcuIds.UDS, NO_IDS, NO_IDS).identify(adapter,
                        EcuType.MOTOR, EcuType.MOTOR.getEcuAddress(), EcuType.MOTOR.getMasterEcuAddress(), TESTER_ADDRESS);
                motorClass = ident.isSuccess() ? ident.getEcuClass() : null;
                // the D72N47A0 software on the six-cylinder N57 has a class of its own
                if (motorClass == D72N47A0.class && CarEngine.ofNullable(config.getString(ConfigKey.CAR_ENGINE)) == CarEngine.N57) {
                    motorClass = D72N47A0_N57.class;
                }
                log.info("Engine ECU: " + ident.getInfo() + " -> " + motorClass);
            }
            // A cancel during identification is reported as a detection error, not a general
            // failure.
            if (cancelled) {
                throw new IOException("Cancelled");
            }
        } catch (IOException | EcuException e) {
            log.warn("Engine not identified", e);
            status(R.string.msg_conn_failed, String.valueOf(e.getMessage()));
            disconnect();
            return ConnectStatus.CONNECTION_FAILURE_ECU_DETECTION_ERROR;
        }
        MotorEcu motor;
        try {
            // An engine without a class (an identification that failed) ends here as well.
            motor = (MotorEcu) motorClass.getConstructor(CarAdapter.class).newInstance(adapter);
        } catch (Exception e) {
            // Reached for a null motorClass, a class without a public constructor taking
            // CarAdapter, a constructor that throws, or a result that is not a MotorEcu.
            log.warn("Engine ECU not built: " + motorClass, e);
            disconnect();
            return ConnectStatus.CONNECTION_FAILURE_ECU_ERROR;
        }
        // Only a freshly identified generic ECU is given its identification info.
        if (motor instanceof GenericMotorEcu && ident != null) {
            ((GenericMotorEcu) motor).setEcuId(ident.getInfo());
        }
        status(motor.isGeneric() ? R.string.msg_conn_engine_generic : R.string.msg_conn_engine, motor.getName());
        ctx.setMotor(motor);
        ctx.setCarConnected(true);
        // disconnect resets this time and the mileage to null.
        ctx.setConnectedTime(System.currentTimeMillis());
        // CONNECT_ECU goes on to the module selected in AppContext. If that fails, its status is
        // returned while the adapter and engine stay connected.
        if (mode == ConnectMode.CONNECT_ECU) {
            return connectModule();
        }
        // Otherwise the engine itself becomes the selected module and its ECU.
        ctx.setSelectedModule(EcuType.MOTOR);
        ctx.setSelectedModuleEcu(motor);
        return ConnectStatus.CONNECTED;
    }

    /**
     * Builds the selected module's ECU on the open link. A DS2 module needs a DS2 link and any
     * other module one that is not: otherwise the attempt fails, so the next candidate connects
     * anew.
     */
    private ConnectStatus connectModule() {
        AppContext ctx = AppContext.getInstance();
        EcuType module = ctx.getSelectedModule();
        CarAdapter adapter = ctx.getAdapter();
        // A SWITCH_ECU with no open adapter or no chosen module ends here, with no status line.
        if (module == null || adapter == null) {
            return ConnectStatus.CONNECTION_FAILURE;
        }
        // getInterfaces lists only the interfaces the ECU class declares itself, not those of its
        // superclasses. A module class declaring DS2ProtocolSupport on a non-DS2 link gives true
        // != false, which returns CONNECTION_FAILURE.
        boolean ds2Module = Arrays.asList(module.getEcuClass().getInterfaces()).contains(DS2ProtocolSupport.class);
        if (ds2Module != (adapter.getProtocol().getType() == ProtocolType.DS2)) {
            return ConnectStatus.CONNECTION_FAILURE;
        }
        try {
            // The engine module reuses the ECU built in connect instead of building a second one.
            ctx.setSelectedModuleEcu(module == EcuType.MOTOR ? ctx.getMotor() : module.createEcuInstance(adapter));
        } catch (EcuException e) {
            log.warn("Module not built: " + module, e);
            return ConnectStatus.CONNECTION_FAILURE_ECU_ERROR;
        }
        // The flag marks a module other than the engine; selecting the engine clears it.
        ctx.setModuleConnected(module != EcuType.MOTOR);
        status(R.string.msg_conn_module, module.getShortName());
        return ConnectStatus.CONNECTED;
    }

    /** Closes the adapter in AppContext with its link and clears the connection state. */
    private void disconnect() {
        AppContext ctx = AppContext.getInstance();
        // Works with nothing open, because drop skips a null adapter and closeLink a null link.
        // Every AppContext field that connect sets is reset, so a failed attempt leaves no stale
        // ECU behind.
        drop(ctx.getAdapter());
        ctx.setAdapter(null);
        ctx.setMotor(null);
        ctx.setSelectedModuleEcu(null);
        ctx.setAdapterConnected(false);
        ctx.setCarConnected(false);
        ctx.setModuleConnected(false);
        ctx.setConnectedTime(null);
        ctx.setConnectedMillage(null);
    }

    /** Closing an ELM adapter also ends its wake-up thread. */
    private static void drop(CarAdapter adapter) {
        if (adapter != null) {
            try {
                adapter.close();
            } catch (Exception e) {
                log.warn("Cannot close adapter", e);
            }
        }
        // The link is closed even when adapter is null, covering a link opened before any adapter
        // was built.
        closeLink();
    }

    private static void closeLink() {
        if (link != null) {
            try {
                link.close();
            } catch (Exception e) {
                log.warn("Cannot close link", e);
            }
            // link is cleared even when close throws, so the next attempt does not try to close it
            // again.
            link = null;
        }
    }

    /**
     * Opens the link of the connection type and sets link, in and out; a failure status, or null
     * when open.
     */
    private ConnectStatus openLink(AppConfig config) {
        try {
            switch (connType) {
                case NET:
                    Socket socket = new Socket();
                    // link is set before connect, so a failed or timed-out connect is closed by
                    // the caller's closeLink.
                    link = socket;
                    socket.connect(new InetSocketAddress(netAdapterIp, netAdapterPort), NET_CONNECT_TIMEOUT_MS);
                    // Disables Nagle batching, so each short request frame goes out at once.
                    socket.setTcpNoDelay(true);
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    return null;
                case USB:
                    return openUsb();
                default:
                    return openBluetooth(config.getString(ConfigKey.BT_ADAPTER_MAC));
            }
        } catch (Exception e) {
            log.warn("Link failed: " + connType, e);
            status(R.string.msg_conn_failed, String.valueOf(e.getMessage()));
            return ConnectStatus.CONNECTION_FAILURE;
        }
    }

    private ConnectStatus openBluetooth(String mac) {
        // The checks run in order: permission, then Bluetooth present with a saved MAC, then
        // Bluetooth switched on. Each failure has its own status for ActivityConnection.
        if (!AppPermissionsHelper.isBluetoothConnectGranted(activity)) {
            return ConnectStatus.BT_NO_PERM;
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null || mac == null) {
            return ConnectStatus.BT_NO_DEVICE;
        }
        if (!bluetooth.isEnabled()) {
            return ConnectStatus.BT_REQUEST_ENABLE;
        }
        if (connType == ConnectionType.BLE) {
            BleUart ble = new BleUart();
            // initialize then connect; either failing counts as a socket failure, and link stays
            // unset.
            if (!ble.initialize() || !ble.connect(activity, mac)) {
                return ConnectStatus.BT_SOCKET_CONNECTION_FAILURE;
            }
            // The method reference makes the BleUart closable through link, like the other link
            // kinds.
            link = ble::close;
            SystemClock.sleep(BLE_SETTLE_MS);
            in = ble.getInputStream();
            out = ble.getOutputStream();
            return null;
        }
        try {
            BluetoothSocket socket = bluetooth.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
            // Set before connect, so a failed connect is closed by the caller's closeLink.
            link = socket;
            // Discovery is stopped first, because an ongoing scan slows RFCOMM connects.
            bluetooth.cancelDiscovery();
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return null;
        } catch (IOException e) {
            log.warn("Bluetooth link failed: " + mac, e);
            return ConnectStatus.BT_SOCKET_CONNECTION_FAILURE;
        }
    }

    /** The first attached FTDI device with a bulk in/out interface, set to the protocol's port config. */
    private ConnectStatus openUsb() throws IOException {
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Devices are tried in the map's iteration order, and non-FTDI ones are skipped.
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (device.getVendorId() != UsbSerial.FTDI_VENDOR_ID) {
                continue;
            }
            if (!usb.hasPermission(device)) {
                // Permission is asked for asynchronously and this attempt fails at once;
                // connecting again after the user grants it finds the device permitted.
                usb.requestPermission(device, PendingIntent.getBroadcast(activity, 0,
                        new Intent("pl.pw.btool.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
                status(R.string.msg_conn_usb_no_permission);
                return ConnectStatus.CONNECTION_FAILURE;
            }
            // A device with no usable interface, or one that cannot be opened or claimed, gives
            // null, and the next device is tried.
            UsbSerial serial = UsbSerial.open(usb, device, portConfig);
            if (serial != null) {
                link = serial;
                in = serial.input;
                out = serial.output;
                return null;
            }
        }
        // No FTDI device was found or could be opened.
        status(R.string.msg_conn_usb_no_device);
        return ConnectStatus.CONNECTION_FAILURE;
    }

    /**
     * A USB serial cable with an FTDI chip (the K+DCAN cable's; each packet read starts with two
     * modem status bytes), set to the protocol's baud rate and parity. Reads run in a thread of
     * their own, as one request waits for the next packet.
     */
    static class UsbSerial implements Closeable, Runnable {
        private static final int FTDI_VENDOR_ID = 0x0403;
        private static final int FTDI_STATUS_BYTES = 2;
        /**
         * Used for the control and bulk-out transfers; reads wait in requestWait without a
         * timeout.
         */
        private static final int TIMEOUT_MS = 1000;
        /** FTDI sub-integer divisor codes for 0, 1/8 … 7/8. */
        private static final int[] FTDI_SUB_DIVISOR = {0, 3, 2, 4, 1, 5, 6, 7};

        private final UsbDeviceConnection connection;
        private final UsbEndpoint endpointIn;
        private final UsbEndpoint endpointOut;
        private final UsbRequest request = new UsbRequest();
        /**
         * Bytes from the reader thread waiting to be read; every access synchronises on this
         * deque.
         */
        private final ArrayDeque<Byte> received = new ArrayDeque<>();
        /**
         * Cleared by close or when the reader loop ends. After that, reads return -1 once received
         * is empty, and writes throw.
         */
        private volatile boolean open = true;

        final InputStream input = new InputStream() {
            @Override
            public int available() {
                synchronized (received) {
                    return received.size();
                }
            }

            @Override
            public int read() {
                byte[] b = new byte[1];
                return read(b, 0, 1) > 0 ? b[0] & 0xFF : -1;
            }

            /** What has arrived, at most len bytes; -1 once closed and empty. */
            @Override
            public int read(byte[] b, int off, int len) {
                // Never blocks: it copies what is queued and returns 0 when nothing has arrived
                // yet while the port is open.
                synchronized (received) {
                    int n = 0;
                    while (n < len && !received.isEmpty()) {
                        b[off + n++] = received.poll();
                    }
                    return n == 0 && !open ? -1 : n;
                }
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The slice is copied because bulkTransfer is given the array from index 0 with
                // len bytes.
                byte[] data = Arrays.copyOfRange(b, off, off + len);
                // A closed port or a transfer that sends fewer than len bytes throws; nothing is
                // retried.
                if (!open || connection.bulkTransfer(endpointOut, data, len, TIMEOUT_MS) != len) {
                    throw new IOException("USB write failed");
                }
            }
        };

        static UsbSerial open(UsbManager usb, UsbDevice device, PortConfig portConfig) {
            // Takes the first interface with both a bulk IN and a bulk OUT endpoint. If one
            // direction has several, the last one found is used.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint endpointIn = null;
                UsbEndpoint endpointOut = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointIn = endpoint;
                        } else {
                            endpointOut = endpoint;
                        }
                    }
                }
                if (endpointIn != null && endpointOut != null) {
                    UsbDeviceConnection connection = usb.openDevice(device);
                    // force=true detaches a kernel driver bound to the interface. If opening or
                    // claiming fails, null is returned without trying later interfaces.
                    if (connection == null || !connection.claimInterface(usbInterface, true)) {
                        return null;
                    }
                    return new UsbSerial(connection, endpointIn, endpointOut, portConfig);
                }
            }
            return null;
        }

        private UsbSerial(UsbDeviceConnection connection, UsbEndpoint endpointIn, UsbEndpoint endpointOut, PortConfig portConfig) {
            this.connection = connection;
            this.endpointIn = endpointIn;
            this.endpointOut = endpointOut;
            // eighths is the divisor in eighths. At 9600 baud, 24000000/9600 = 2500 gives integer
            // part 2500>>3 = 312 and fraction 2500&7 = 4, whose code FTDI_SUB_DIVISOR[4] = 1 goes
            // into bit 14 (value 16696, index 0).
            int eighths = Math.round(24000000f / portConfig.getBaudrate());
            int sub = FTDI_SUB_DIVISOR[eighths & 7];
            // SET_BAUD_RATE, then SET_DATA: 8 data bits, the parity, 1 stop bit
            connection.controlTransfer(0x40, 3, (eighths >> 3) | (sub & 3) << 14, sub >> 2, null, 0, TIMEOUT_MS);
            // The parity enum's position is sent as is in bits 8 and up, so reordering that enum
            // changes the parity the device is set to.
            connection.controlTransfer(0x40, 4, 8 | portConfig.getParity().ordinal() << 8, 0, null, 0, TIMEOUT_MS);
            // The single UsbRequest is bound to the IN endpoint once and reused for every read by
            // the reader thread.
            request.initialize(connection, endpointIn);
            Thread reader = new Thread(this, "usb-serial");
            // A daemon thread, so a reader still waiting on the device does not keep the process
            // alive.
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void run() {
            // Each request reads at most one packet of the endpoint's maximum size.
            ByteBuffer buffer = ByteBuffer.allocate(endpointIn.getMaxPacketSize());
            while (open) {
                buffer.clear();
                // The loop ends when queueing fails or requestWait returns anything other than
                // this request.
                if (!request.queue(buffer, buffer.capacity()) || connection.requestWait() != request) {
                    break;
                }
                synchronized (received) {
                    // Bytes from index FTDI_STATUS_BYTES up to the buffer's position are kept, so
                    // a packet holding only the status bytes adds nothing.
                    for (int i = FTDI_STATUS_BYTES; i < buffer.position(); i++) {
                        received.add(buffer.get(i));
                    }
                }
            }
            // Marks the port closed even without close, so readers get -1 after draining and
            // writes fail.
            open = false;
        }

        @Override
        public void close() {
            // open is cleared first so the reader loop and writes stop; then the pending request
            // is cancelled and freed before the connection closes.
            open = false;
            request.cancel();
            request.close();
            connection.close();
        }
    }
}
