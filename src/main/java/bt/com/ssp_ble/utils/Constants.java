package bt.com.ssp_ble.utils;

public class Constants {
    // Intent extra carrying the picked BluetoothDevice
    public static final String EXTRAS_DEVICE = "EXTRAS_DEVICE";
}
