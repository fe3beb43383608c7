package bt.com.ssp_ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResScratchTest {
    static String[][] OWNERS = {
            {"activity_select", "SelActivity"}, {"activity_choose_model", "ChooseModelActivity"},
            {"activity_broadcast", "SettingBroadcastActivity"}, {"activity_main", "spp.SppMainActivity"},
            {"activity_main", "ble.BleMainActivity"}, {"activity_main2", "RGBActivity"},
            {"activity_main2", "IOActivity"}, {"activity_main2", "CarActivity"}, {"page0_main", "RGBActivity"},
            {"page0_main", "IOActivity"}, {"page0_main", "CarActivity"}, {"iocont", "IOActivity"},
            {"car_control", "CarActivity"}, {"activity_nfc", "NfcActivity"},
            {"activity_scan_q_r_code", "qrscand"}, {"activity_ibeacon", "ibeanActivity"},
            {"activity_ibeaset", "IbeanConnectActivity"}};

    @Test
    public void handlersExist() throws Exception {
        List<String> bad = new ArrayList<>();
        for (String[] o : OWNERS) {
            String xml = new String(Files.readAllBytes(new File("src/main/res/layout/" + o[0] + ".xml").toPath()));
            Matcher m = Pattern.compile("android:onClick=\"(\\w+)\"").matcher(xml);
            Class<?> c = Class.forName("bt.com.ssp_ble." + o[1]);
            while (m.find()) {
                try { c.getMethod(m.group(1), View.class); } catch (NoSuchMethodException e) { bad.add(o[0] + ":" + o[1] + "." + m.group(1)); }
            }
        }
        if (!bad.isEmpty()) throw new AssertionError(bad.toString());
    }

    @Test
    public void allLayoutsInflate() throws Exception {
        Activity a = Robolectric.buildActivity(ChooseModelActivity.class).setup().get();
        List<String> bad = new ArrayList<>();
        for (String n : new File("src/main/res/layout").list()) {
            n = n.replace(".xml", "");
            try { LayoutInflater.from(a).inflate(R.layout.class.getField(n).getInt(null), null); } catch (Throwable t) { bad.add(n + ": " + t); }
        }
        if (!bad.isEmpty()) throw new AssertionError(bad.toString());
    }

    static void shot(Activity a, String name) throws Exception {
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/res-art/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void nfcDialog() throws Exception {
        NfcActivity a = Robolectric.buildActivity(NfcActivity.class).setup().get();
        NfcDialogFragment f = new NfcDialogFragment();
        f.setmActivity(a);
        f.show();
        shadowOf(Looper.getMainLooper()).idle();
        f.success();
        shadowOf(Looper.getMainLooper()).idle();
        View root = f.getDialog().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/res-art/nfcdialog.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void screens() throws Exception {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice d = ad.getRemoteDevice("00:11:22:33:44:55");
        Intent spp = new Intent().putExtra(DeviceListActivity.EXTRAS_DEVICE, d).putExtra(DeviceListActivity.EXTRAS_TYPE, "[SPP]").putExtra(bt.com.ssp_ble.utils.Constants.EXTRAS_DEVICE, d);
        Class<?>[] withDev = {CarActivity.class, RGBActivity.class, IOActivity.class, MainActivity.class,
                bt.com.ssp_ble.spp.SppMainActivity.class, IbeanConnectActivity.class, bt.com.ssp_ble.ble.BleMainActivity.class};
        for (Class<?> c : withDev) {
            Intent i = new Intent(spp).setClassName("bt.com.ssp_ble", c.getName());
            Activity act = Robolectric.buildActivity(c.asSubclass(Activity.class), i).setup().get();
            if (c == IOActivity.class) for (int id : new int[]{R.id.io0, R.id.io1, R.id.io2, R.id.io3, R.id.pwm0, R.id.pwm1, R.id.tempview, R.id.humview})
                ((IOActivity) act).view3.findViewById(id).setVisibility(View.VISIBLE);
            shot(act, c.getSimpleName());
        }
        Class<?>[] plain = {SelActivity.class, ChooseModelActivity.class, SettingBroadcastActivity.class,
                NfcActivity.class, ibeanActivity.class, qrscand.class, aboutActivity.class, DeviceListActivity.class, ConfigActivity.class, DeviceAllListActivity.class};
        for (Class<?> c : plain) try { shot(Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get(), c.getSimpleName()); } catch (Throwable t) { System.out.println("SCREEN " + c + " " + t); }
    }
}
