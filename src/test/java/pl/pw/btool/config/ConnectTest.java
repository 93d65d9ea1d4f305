/*
 * Exercises the user's path from choosing a car to a live connection under Robolectric. The car
 * and settings screens are driven through their widgets, and ActivityConnection is run with an
 * intent either taken from the settings screen or built from a ConnectMode. Simulators start on
 * free ports and are listed in sims. Bluetooth sockets and a USB serial cable are served by a
 * simulator on daemon threads. Before each test the car is saved with an AUTODETECT engine. After
 * each test, an adapter still in AppContext is disconnected through the connection screen, the
 * simulators are closed, and TestConnection.reset() ends the screens and drops AppConfig. Results
 * are read from AppContext, the process-wide connection state.
 */
package pl.pw.btool.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pw.btool.TestConnection.freshConfig;
import static pl.pw.btool.TestConnection.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import carsim.CarSimulator;
import carsim.CarSimulator.Dialect;
import carsim.SimCar;
import pl.pw.btool.ActivityCar;
import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.AppContext;
import pl.pw.btool.R;
import pl.pw.btool.TestConnection;
import pl.pw.btool.interf.BleUart;
import pl.pw.btool.config.ActivityConnection.ConnectMode;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.edek.HexString;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.WakeUpRequestSender;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarModel;
import pl.pw.edek.ecu.dde.d7x.D71N47A0;
import pl.pw.edek.ecu.dde.diesel2.D72N47A0_N57;
import pl.pw.edek.ecu.dme.msd8x.MSD80;

/** Choosing the car, the connection settings and connecting through the car stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The MAC the paired Bluetooth device is created with; the autodetect test expects it stored
     * as the adapter address.
     */
    private static final String BT_MAC = "00:11:22:33:44:55";
    /**
     * A process-wide singleton: its adapter and flags outlive a test unless disconnect() clears
     * them.
     */
    private final AppContext app = AppContext.getInstance();
    /**
     * Every simulator a test starts through sim(), closed in disconnect().
     */
    private final List<CarSimulator> sims = new ArrayList<>();
    private AppConfig cfg;

    @Before
    public void chosenCar() throws Exception {
        // Granted up front, so the connection code's notification and Bluetooth-connect permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT);
        cfg = freshConfig();
        cfg.setValue(ConfigKey.CAR_MODEL, "E90");
        cfg.setValue(ConfigKey.CAR_YEAR, 2008);
        // With an AUTODETECT engine, the engine model class follows from the ECU's identification
        // reply, which the NET cases vary.
        cfg.setValue(ConfigKey.CAR_ENGINE, "AUTODETECT");
        // Saved, so these values survive the fresh loads that screens and later freshConfig()
        // calls make.
        cfg.saveConfig();
    }

    @After
    public void disconnect() throws Exception {
        // Only when a test left an adapter in AppContext. Running DISCONNECT then lets the next
        // test start disconnected.
        if (app.getAdapter() != null) {
            run(mode(ConnectMode.DISCONNECT));
        }
        for (CarSimulator sim : sims) {
            sim.close();
        }
        TestConnection.reset();
    }

    @Test
    public void carIsChosenAndStored() throws Exception {
        ActivityCar screen = Robolectric.buildActivity(ActivityCar.class).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_car_model)).setSelection(Arrays.asList(CarModel.values()).indexOf(CarModel.E83));
        Spinner years = screen.findViewById(R.id.sp_car_year);
        // One past the default year, read back from the spinner, so the assertion uses whatever
        // year that turns out to be.
        years.setSelection(years.getSelectedItemPosition() + 1);
        int year = (Integer) years.getSelectedItem();
        ((Spinner) screen.findViewById(R.id.sp_car_engine)).setSelection(0);
        screen.findViewById(R.id.btn_car_save).performClick();

        cfg = freshConfig(); // read back from the preferences
        assertEquals("E83", cfg.getString(ConfigKey.CAR_MODEL));
        assertEquals(year, cfg.getInt(ConfigKey.CAR_YEAR));
        assertEquals("AUTODETECT", cfg.getString(ConfigKey.CAR_ENGINE));
        // Saving the car moves on to the connection settings screen.
        assertEquals(ActivityConnectionSettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void netConnectsEachAdapterTypeToItsEngineModel() throws Exception {
        // ENET, UDS and generic engines: TestConnection and its users
        Object[][] cases = {{AdapterType.ELM327, ProtocolType.DCAN, Dialect.ELM, "00 00 33 33", MSD80.class},
                {AdapterType.OBD_KDCAN, ProtocolType.KWP2000S, Dialect.KWP, "00 10 57 42", D71N47A0.class}};
        for (Object[] c : cases) {
            SimCar car = new SimCar();
            car.ecu(0x12).set("1A 80", "37 38 30 30 31 32 33 34 " + c[3] + " 00 01");
            // Each case gets its own simulator and port, which are entered on the settings screen
            // before connecting.
            run(fromSettings(ConnectionType.NET, (AdapterType) c[0], (ProtocolType) c[1], sim(car, (Dialect) c[2]).getPort()));
            assertTrue(app.isCarConnected());
            assertEquals(c[0], app.getAdapter().getAdapterType());
            assertEquals(c[1], app.getAdapter().getProtocol().getType());
            assertEquals(c[4], app.getMotor().getClass());
        }
        // the D72N47A0 software, identified over UDS, on a car chosen with the six-cylinder N57
        cfg.setValue(ConfigKey.CAR_ENGINE, "N57");
        SimCar n57 = new SimCar();
        n57.ecu(0x12).set("22 F1 50", "0F 19 20");
        run(fromSettings(ConnectionType.NET, AdapterType.ENET, ProtocolType.DCAN, sim(n57, Dialect.ENET).getPort()));
        assertEquals(D72N47A0_N57.class, app.getMotor().getClass());
    }

    @Test
    public void chosenProfileIsAppliedAgainUnderItsOwnName() {
        ActivityConnectionSettings screen = Robolectric.buildActivity(ActivityConnectionSettings.class).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_conn_type)).setSelection(ConnectionType.NET.ordinal());
        ((EditText) screen.findViewById(R.id.et_net_port)).setText("6801");
        ((EditText) screen.findViewById(R.id.et_profile_name)).setText("Garage");
        // Saves the current settings as a profile named Garage with port 6801.
        screen.findViewById(R.id.btn_profile_save).performClick();
        // a second profile of the same car, listed first as the newest
        ((EditText) screen.findViewById(R.id.et_net_port)).setText("35000");
        ((EditText) screen.findViewById(R.id.et_profile_name)).setText("Home");
        screen.findViewById(R.id.btn_profile_save).performClick();
        // Changed after both saves, so the assertions below show the profile's values being
        // restored rather than left over.
        cfg.setValue(ConfigKey.CONNECTION_TYPE_ID, "BT");
        cfg.setValue(ConfigKey.CAR_MODEL, "E60");

        ((Spinner) screen.findViewById(R.id.sp_profile)).setSelection(2);
        // Lets the selection listener, delivered through the main looper, apply the chosen profile
        // to the settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NET", cfg.getString(ConfigKey.CONNECTION_TYPE_ID));
        assertEquals(6801, cfg.getInt(ConfigKey.WIFI_ADAPTER_PORT));
        assertEquals("E90", cfg.getString(ConfigKey.CAR_MODEL));
        assertEquals("Garage", ((EditText) screen.findViewById(R.id.et_profile_name)).getText().toString());
        // so a connection saves these settings under the chosen profile's name
        screen.findViewById(R.id.btn_connect).performClick();
        assertEquals("Garage", shadowOf(screen).getNextStartedActivity().getStringExtra(ActivityConnection.PARAM_CAR_PROFILE));
    }

    @Test
    public void bluetoothAutodetectSettlesOnTheCandidateOfTheCarsYear() throws Exception {
        // Year 2006 with AUTODETECT adapter and protocol: the candidate the connection settles on
        // is expected to be ELM327 with KWP2000S.
        cfg.setValue(ConfigKey.CAR_YEAR, 2006);
        BluetoothSocket socket = bluetooth();
        // The socket's output sink feeds the simulator's input and its input feeder takes the
        // simulator's output, on a daemon thread.
        serve(sim(SimCar.basic(), Dialect.ELM), shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        run(fromSettings(ConnectionType.BT, AdapterType.AUTODETECT, ProtocolType.AUTODETECT, 0));
        assertEquals(BT_MAC, cfg.getString(ConfigKey.BT_ADAPTER_MAC));
        assertEquals(AdapterType.ELM327, app.getAdapter().getAdapterType());
        assertEquals(ProtocolType.KWP2000S, app.getAdapter().getProtocol().getType());
        assertEquals(D71N47A0.class, app.getMotor().getClass());
    }

    @Test
    @Config(shadows = WiredUsbConnection.class)
    public void usbConnectsThroughTheSerialCable() throws Exception {
        // One interface with a bulk IN endpoint (0x81, direction bit set) of 3-byte packets and a
        // bulk OUT endpoint (0x02) of 64 bytes.
        UsbInterface serial = new UsbInterface(0, 0, "serial", 255, 255, 255);
        // FTDI packets read in: two status bytes and one data byte each
        serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 3, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 0);
        configuration.setInterfaces(new Parcelable[]{serial});
        UsbDevice cable = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "K+DCAN", "1.0",
                new UsbConfiguration[]{configuration}, "A1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Registered with permission already granted, so the app can open the cable without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cable, true);
        // Static, because Robolectric creates the shadow instance and the test cannot hand it one.
        WiredUsbConnection.sim = sim(SimCar.basic(), Dialect.DCAN);

        run(fromSettings(ConnectionType.USB, AdapterType.OBD_KDCAN, ProtocolType.DCAN, 0));
        assertTrue(app.isCarConnected());
        assertEquals(D71N47A0.class, app.getMotor().getClass());
    }

    @Test
    public void bleLinkToADeviceWithoutTheUartServiceSendsNothingAndClosesItsClient() {
        // Only the default adapter and a device looked up by MAC are set up, so the GATT client
        // gets no services.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetooth.getRemoteDevice(BT_MAC);
        BleUart uart = new BleUart();
        assertTrue(uart.initialize() && uart.connect(RuntimeEnvironment.getApplication(), device));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Calls the client's callback directly as if discovery succeeded, with no services present
        // on the shadow GATT.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        uart.send("ATZ\r");
        // Nothing was written, because send found no UART characteristic to write to.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        uart.close();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void failedLinkLandsOnTheSettingsWithItsReason() throws Exception {
        // Closing the socket first makes the app's connect on the same shared shadow socket fail.
        bluetooth().close(); // its connect fails
        Activity connection = run(fromSettings(ConnectionType.BT, AdapterType.ELM327, ProtocolType.DCAN, 0));
        assertFalse(app.isAdapterConnected());

        ActivityConnectionSettings settings = Robolectric.buildActivity(ActivityConnectionSettings.class,
                shadowOf(connection).getNextStartedActivity()).setup().get();
        assertEquals(settings.getString(R.string.msg_conn_status_bt_socket),
                ((TextView) settings.findViewById(R.id.tv_conn_status)).getText().toString());
    }

    @Test
    public void incompleteSettingsOpenTheSettingsWithoutAnAttempt() throws Exception {
        // An unknown connection type makes the settings incomplete, so CONNECT_CAR must open the
        // settings and never create an adapter.
        cfg.setValue(ConfigKey.CONNECTION_TYPE_ID, "GONE");
        Activity connection = run(mode(ConnectMode.CONNECT_CAR));
        assertTrue(waitFor(connection::isFinishing));
        assertEquals(ActivityConnectionSettings.class.getName(), shadowOf(connection).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getAdapter());
    }

    @Test
    public void bluetoothLeftOffInItsDialogEndsTheAttempt() throws Exception {
        cfg.setValue(ConfigKey.CONNECTION_TYPE_ID, "BT");
        cfg.setValue(ConfigKey.ADAPTER_TYPE_ID, "ELM327");
        cfg.setValue(ConfigKey.PROTOCOL_TYPE_ID, "DCAN");
        cfg.setValue(ConfigKey.BT_ADAPTER_MAC, BT_MAC);
        // With Bluetooth off, the connection screen is expected to ask for it with
        // ACTION_REQUEST_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<ActivityConnection> connection = Robolectric.buildActivity(ActivityConnection.class,
                mode(ConnectMode.FULL_RECONNECT)).setup();
        assertTrue(waitFor(() -> shadowOf(connection.get()).peekNextStartedActivityForResult() != null));
        Intent ask = shadowOf(connection.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Paused and resumed around receiveResult, as an activity is while the enable dialog
        // covers it. The cancelled result must finish the screen without asking again.
        connection.pause();
        shadowOf(connection.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        connection.resume();
        assertTrue(waitFor(connection.get()::isFinishing));
        assertNull(shadowOf(connection.get()).getNextStartedActivityForResult());
    }

    @Test
    public void disconnectClosesTheAdapterAndItsWakeUpThread() throws Exception {
        // With the custom KWP wake-up on, connecting over ELM327 with KWP2000S is expected to
        // start a WakeUpRequestSender thread, which disconnect must stop.
        cfg.setValue(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP, true);
        try (TestConnection conn = new TestConnection(SimCar.basic(), Dialect.ELM, "ELM327", "KWP2000S")) {
            CarAdapter adapter = app.getAdapter();
            assertTrue(wakeUpSenderAlive());
            // One notification while connected, none after the disconnect.
            assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
            // a connect started without a profile name keeps the saved profile's name
            CarConnectionProfileManager profiles = new CarConnectionProfileManager();
            profiles.fromJson(cfg.getString(ConfigKey.CAR_CONN_PROFILES));
            assertTrue(profiles.getFirst().toDetailedString().startsWith("name=E90 2008 N47,"));

            Activity connection = run(mode(ConnectMode.DISCONNECT));
            assertFalse(app.isCarConnected());
            assertNull(app.getAdapter());
            assertFalse(adapter.isConnected());
            // Gives the wake-up thread time to end after it is told to stop; isAlive is read only
            // afterwards.
            Thread.sleep(50);
            assertFalse(wakeUpSenderAlive());
            assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
            assertEquals(ActivityDashboard.class.getName(), shadowOf(connection).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void fastReconnectAfterABrokenPipeKeepsTheEngineModel() throws Exception {
        try (TestConnection conn = new TestConnection(SimCar.basic(), Dialect.DCAN, "OBD_KDCAN", "DCAN")) {
            CarAdapter dropped = app.getAdapter();
            // Closing the simulator drops the link, so the send that follows fails with
            // IOException.
            conn.sim.close();
            // the car is back, but its identification would now name no model
            SimCar other = new SimCar();
            other.ecu(0x12).set("1A 80", "37 38 30 30 31 32 33 34 12 34 5A 5A 00 01");
            // The new simulator's port: the reconnect must open a new link to it.
            cfg.setValue(ConfigKey.WIFI_ADAPTER_PORT, sim(other, Dialect.DCAN).getPort());
            assertThrows(IOException.class, () -> dropped.sendReceive(HexString.toBytes("83 12 F1 22 F1 50"), 9));

            run(mode(ConnectMode.FAST_RECONNECT));
            assertTrue(app.isCarConnected());
            assertNotSame(dropped, app.getAdapter());
            // The engine class found at the first connect over SimCar.basic() is kept, although
            // the new car's identification would name no model.
            assertEquals(D71N47A0.class, app.getMotor().getClass());
        }
    }

    /** The cable's connection, served by the car stand-in once its interface is claimed. */
    @Implements(UsbDeviceConnection.class)
    public static class WiredUsbConnection extends ShadowUsbDeviceConnection {
        static CarSimulator sim;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Serving starts once the interface is claimed. The app's writes go out on the
            // outgoing stream to the simulator, and each byte the simulator answers is written
            // back as its own 3-byte packet, two status bytes then the data byte, matching the IN
            // endpoint's size.
            boolean claimed = super.claimInterface(usbInterface, force);
            serve(sim, getOutgoingDataStream(), new OutputStream() {
                @Override
                public void write(int b) {
                    writeIncomingData(new byte[]{0x01, 0x60, (byte) b});
                }
            });
            return claimed;
        }
    }

    /**
     * Runs sim.serve on a daemon thread, so a link still open at the end cannot keep the JVM
     * alive. An IOException there means the link closed and simply ends the thread.
     */
    private static void serve(CarSimulator sim, InputStream in, OutputStream out) {
        Thread link = new Thread(() -> {
            try {
                sim.serve(in, out);
            } catch (IOException e) {
                // link closed
            }
        });
        link.setDaemon(true);
        link.start();
    }

    private CarSimulator sim(SimCar car, Dialect dialect) throws IOException {
        // Port 0 binds a free port, read back with getPort().
        CarSimulator sim = new CarSimulator(car, dialect).start(0);
        sims.add(sim);
        return sim;
    }

    /** Bluetooth on, with the adapter paired; its RFCOMM socket (one for all under the shadows). */
    private BluetoothSocket bluetooth() throws IOException {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(BT_MAC);
        shadowOf(device).setName("OBDII");
        // The device is paired and named, so the app finds it among the bonded devices.
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Enters the settings on the settings screen and taps connect: the connection screen's intent. */
    private Intent fromSettings(ConnectionType connType, AdapterType adapterType, ProtocolType protocolType, int port) {
        ActivityConnectionSettings screen = Robolectric.buildActivity(ActivityConnectionSettings.class).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_conn_type)).setSelection(connType.ordinal());
        ((Spinner) screen.findViewById(R.id.sp_adapter_type)).setSelection(adapterType.ordinal());
        ((Spinner) screen.findViewById(R.id.sp_protocol_type)).setSelection(protocolType.ordinal());
        ((EditText) screen.findViewById(R.id.et_net_ip)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.et_net_port)).setText(String.valueOf(port));
        screen.findViewById(R.id.btn_connect).performClick();
        // The intent the settings screen started, which run() then uses to drive
        // ActivityConnection.
        return shadowOf(screen).getNextStartedActivity();
    }

    private Intent mode(ConnectMode mode) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityConnection.class)
                .putExtra(ActivityConnection.PARAM_CONNECT_MODE, mode.name());
    }

    /** Runs the connection screen until it finishes or opens another screen. */
    private static Activity run(Intent intent) {
        // Cleared first, so the peek below sees only screens started during this run.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity screen = Robolectric.buildActivity(ActivityConnection.class, intent).setup().get();
        // The wait's outcome is not returned; callers assert the state they expect themselves.
        waitFor(() -> screen.isFinishing() || shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    private static boolean wakeUpSenderAlive() {
        // Scans all live threads for a WakeUpRequestSender that is still running.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof WakeUpRequestSender && t.isAlive());
    }
}
