/*
 * Keeps scanned iBeacon records in insertion order and draws each one as an ibeacon_item row. Rows
 * are recycled through a ViewHolder stored in the view's tag. addDevice and clear change only the
 * list, so the caller has to call notifyDataSetChanged before the ListView shows the change.
 */
package bt.com.ssp_ble;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of ibeanActivity: one scanned iBeacon each.
 */
public class IbeaconListAdapter extends BaseAdapter {
    private ArrayList<IBeaconRecord> mLeDevices;
    private LayoutInflater mInflator;

    /**
     * A plain record filled in by the caller; getView shows every field except device and
     * connectable.
     */
    public static class IBeaconRecord {
        public BluetoothDevice device;
        public String name;
        public String address;
        public String uuid;
        public int major;
        public int minor;
        public int rssi;
        public double dis;
        public int battry;
        public boolean connectable;
    }

    public IbeaconListAdapter(LayoutInflater inflater) {
        super();
        mLeDevices = new ArrayList<IBeaconRecord>();
        mInflator = inflater;
    }

    /**
     * No duplicate check: adding the same beacon twice gives two rows.
     */
    public void addDevice(IBeaconRecord device) {
        mLeDevices.add(device);
    }

    public IBeaconRecord getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when rows are cleared or reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Inflates and looks up the text views only for a new row; a recycled row reuses the
        // holder saved in its tag.
        if (view == null) {
            view = mInflator.inflate(R.layout.ibeacon_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.ib_name);
            viewHolder.address = view.findViewById(R.id.ib_address);
            viewHolder.uuid = view.findViewById(R.id.ib_uuid);
            viewHolder.majorminor = view.findViewById(R.id.ib_majorminor);
            viewHolder.rssi = view.findViewById(R.id.ib_rssi);
            viewHolder.dis = view.findViewById(R.id.ib_dis);
            viewHolder.battry = view.findViewById(R.id.ib_battry);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        IBeaconRecord r = mLeDevices.get(i);
        viewHolder.name.setText(r.name);
        viewHolder.address.setText(r.address);
        viewHolder.uuid.setText("UUID: " + r.uuid);
        viewHolder.majorminor.setText("Major: " + r.major + "  Minor: " + r.minor);
        viewHolder.rssi.setText("RSSI: " + r.rssi + " dBm");
        // Two decimals in the default locale, e.g. 1.234 shows as "1.23 m".
        viewHolder.dis.setText(String.format("%.2f m", r.dis));
        viewHolder.battry.setText("Battery: " + r.battry);
        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView address;
        TextView uuid;
        TextView majorminor;
        TextView rssi;
        TextView dis;
        TextView battry;
    }
}
