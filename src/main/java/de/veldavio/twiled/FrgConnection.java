package de.veldavio.twiled;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/** A connection fragment to allow users to select a new device.
 */
public class FrgConnection extends Fragment {
    private static final boolean D = false;
    private static final String TAG = "ECOTWILED 1x4.Con";

	private Comm mComm;

	private ListView lvDevices;
    private ArrayAdapter<String> aaDevices;
	private Receiver receiver;

    /** Sets the current comm object to use.
     */
    public void setComm(Comm comm)
    {
    	mComm = comm;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.connection, container, false);

		// Register Bluetooth broadcast
		if (receiver == null) {
	        receiver = new Receiver();
	        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			getActivity().registerReceiver(receiver, filter);
		}

		// Find and keep all connection relevant views for display
    	lvDevices = (ListView)v.findViewById(R.id.lvDevices);

    	aaDevices = new ArrayAdapter<>(lvDevices.getContext(), android.R.layout.simple_list_item_single_choice);
    	lvDevices.setAdapter(aaDevices);
    	lvDevices.setTag(0);

    	// Setup listeners for all views which respond on an action
    	lvDevices.setOnItemClickListener(deviceClickListener);

    	return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// First display
		display();
	}

	@Override
	public void onDestroy() {
        // display starts discovery, so it is stopped here before the receiver is removed.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        getActivity().unregisterReceiver(receiver);

        super.onDestroy();
	}

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (mComm != null) {
				// Entry 0 is always the "disconnected" item that display adds first.
				if (position == 0) {
					mComm.disconnect();
				} else {
					// Every device entry starts with its address. A MAC is 6 hex pairs plus 5
					// colons, 12 + 5 = 17 characters.
					String mac = ((TextView)v).getText().toString().substring(0,17);
					mComm.connect(mac);
				}
			}
		}
	};

	/** Display the connection device tab.
	 */
	public void display()
	{
		if (!isAdded() || isDetached() || isRemoving()) return;

		try {
		    // enable() returns without waiting, so the bonded list may still be empty right after
		    // Bluetooth is switched on.
		    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
		        BluetoothAdapter.getDefaultAdapter().enable();
		    }

		    // Any running discovery is cancelled before the list is rebuilt, and a new one is
		    // started at the end.
		    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			// The "disconnected" entry is added first so that list position 0 always means
			// disconnect.
			aaDevices.clear();
	    	aaDevices.add(getString(R.string.msg_disconnected));

	    	// Get current bluetooth mac and select it as checked
    		String mac = "";
    		// Without a Comm, or with an empty address, the "disconnected" entry is checked.
    		if (mComm != null) mac = mComm.getAddress();
    		if (mac.isEmpty()) {
    			lvDevices.setItemChecked(0, true);
    		}
	    	// Add all paired devices to the list view
			int cnt = 0;
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					// Only bonded devices with this exact name are listed.
					if (BuildConfig.BT_NAME.equals(device.getName())) {
						aaDevices.add(device.getAddress() + " \"" + device.getName() + "\"");
            			cnt ++;
						if (device.getAddress().equals(mac))
							lvDevices.setItemChecked(cnt, true);
	                }
				}
			}
			// Discover and add new devices now too
			BluetoothAdapter.getDefaultAdapter().startDiscovery();
		} catch (Exception e) {
			// Any failure is only logged, and the list keeps whatever was added before it.
			Log.e(TAG, "display failed", e);
		}
	}

	private class Receiver extends BroadcastReceiver {
        public Receiver() {
		}

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
	                String name = device.getName();
	                // A null name is replaced so the comparison cannot throw. The replacement
	                // never matches the expected name.
	                if (name == null) name = "null";
	                String mac = device.getAddress();
	                // A scan can report the same device more than once; it is listed once.
	                String entry = mac + " \"" + name + "\" " + context.getString(R.string.connection_new);
	    			if (mac != null && name.equals(BuildConfig.BT_NAME) && aaDevices.getPosition(entry) < 0) {
	    				aaDevices.add(entry);
	    			}
                }
            }
        }
    };
}
