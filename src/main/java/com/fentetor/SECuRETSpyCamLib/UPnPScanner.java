/*
 * Lists devices on the network that have one UPnP device type and offer one service, and lets the
 * user save a chosen device's IP address, port and audio port as the remote camera settings.
 * Binding FentetorUpnpService in onCreate leads to onServiceConnected, which registers a registry
 * listener and starts a search. Each matching remote device starts three asynchronous UPnP
 * actions, and their callbacks fill one shared DeviceDisplay. Once all three values are non-empty,
 * the entry is added to the list on the UI thread, and a device that leaves the registry is
 * dropped again. Tapping an entry shows its details and, on confirmation, saves them to shared
 * preferences and closes the screen.
 */
package com.fentetor.SECuRETSpyCamLib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentetor.Fentetor.R;
import com.fentetor.Web.FentetorUpnpService;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class UPnPScanner extends ListActivity {

    /**
     * Holds only devices whose three streaming values have all arrived; every change to it is
     * posted to the UI thread.
     */
    private ArrayAdapter<DeviceDisplay> listAdapter;
    /**
     * One listener instance is created so that onDestroy can remove the same object that
     * onServiceConnected registered.
     */
    private BrowseRegistryListener registryListener = new BrowseRegistryListener();

    /**
     * Null until the service connects and again after it disconnects; searchNetwork checks for
     * null before using it.
     */
    private AndroidUpnpService upnpService;
    /**
     * Only remote devices of this type that also offer serviceId are queried and listed.
     */
    private DeviceType deviceType = new UDADeviceType("FentetorLiveStreamer", 1);
    private ServiceId serviceId = new UDAServiceId("FentetorStreamingDetails");


    // Handling the android service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The adapter already exists here because onCreate sets it up before calling bindService.
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;
            // Get ready for future device advertisements
            listAdapter.clear();
            // The listener is registered before the search so that replies to the search reach
            // remoteDeviceAdded.
            upnpService.getRegistry().addListener(registryListener);

            // Search the network for devices
            searchNetwork();
        }

        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.upnp_scanner);
		
		// Each row shows DeviceDisplay.toString(), which is the friendly name plus a star while
		// the device is still loading.
		listAdapter = new ArrayAdapter<DeviceDisplay>(this, android.R.layout.simple_list_item_1);
        setListAdapter(listAdapter);

        TextView tv = (TextView) findViewById(R.id.upnp_scanner_tv_scanning_hint);
        if (Settings.isBabyCamReceiverProduct(this))
        	tv.setText(this.getResources().getString(R.string.ensure_device_is_active_babycam));
        else
        	tv.setText(this.getResources().getString(R.string.ensure_device_is_active_livestream));

        ImageButton bt = (ImageButton) findViewById(R.id.upnp_scanner_ib_app_link);
        if (Settings.isBabyCamReceiverProduct(this))
        	bt.setImageResource(R.drawable.icon_babycam);
        else
        	bt.setImageResource(R.drawable.icon_spycam);
        
        tv = (TextView) findViewById(R.id.upnp_scanner_tv_app_link);
        if (Settings.isBabyCamReceiverProduct(this))
        	tv.setText(this.getResources().getString(R.string.to_get_babycam));
        else
        	tv.setText(this.getResources().getString(R.string.to_get_livestream));

        // The app-link row is always hidden, even though its icon and text are set above.
        LinearLayout llShowLink = (LinearLayout) this.findViewById(R.id.upnp_scanner_ll_app_link);
        llShowLink.setVisibility(View.GONE);
    	
        // Start the Android UPnP service
        bindService(new Intent(this, FentetorUpnpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed only if the service connected; unbinding happens in both cases.
        if (upnpService != null) upnpService.getRegistry().removeListener(registryListener);
        unbindService(serviceConnection);
    }	
    
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        // Get the device from the list
    	final DeviceDisplay deviceDisplay = listAdapter.getItem(position);
        if (deviceDisplay != null) {
        	String configs = "IP Address - " + deviceDisplay.ipAddress + "\nPort - " + deviceDisplay.port + "\nAudio Port - " + deviceDisplay.audioPort;
        	
	 		LayoutInflater factory = LayoutInflater.from(this);
			final View viewingDetailsView = factory.inflate(R.layout.viewing_details, null);
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setView(viewingDetailsView);
			
			TextView tv = (TextView) viewingDetailsView.findViewById(R.id.viewing_details_tv_title);
			alert.setIcon(Settings.getAppIcon(this));
			alert.setTitle(deviceDisplay.toString());
			tv.setText(this.getResources().getString(R.string.receive_from_this_device));
			
			tv = (TextView) viewingDetailsView.findViewById(R.id.viewing_details_tv_sub);
			tv.setText(configs);
        	
        	// Confirming saves the device as the remote camera and then shows a confirmation that
        	// ends this screen.
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	
	        		// The type value stored depends on which receiver product is running, so the
	        		// saved camera matches the product.
	        		SharedPreferences settings = UPnPScanner.this.getSharedPreferences("SECuRETCamBETASettings", MODE_PRIVATE); 
	        		SharedPreferences.Editor editor = settings.edit();
	        		
	        		if (Settings.isBabyCamReceiverProduct(UPnPScanner.this))
	        			editor.putString(UPnPScanner.this.getResources().getString(R.string._remoteCameraTypeKey), UPnPScanner.this.getResources().getString(R.string._rct_babycam));
	        		else
	        			editor.putString(UPnPScanner.this.getResources().getString(R.string._remoteCameraTypeKey), UPnPScanner.this.getResources().getString(R.string._rct_livestream));
	        		// Values are stored as the trimmed strings received from the device's actions,
	        		// under keys taken from string resources.
	        		editor.putString(UPnPScanner.this.getResources().getString(R.string._remoteCameraIPKey), deviceDisplay.ipAddress);
	        		editor.putString(UPnPScanner.this.getResources().getString(R.string._remoteCameraPortKey), deviceDisplay.port);
	        		editor.putString(UPnPScanner.this.getResources().getString(R.string._remoteCameraAudioPortKey), deviceDisplay.audioPort);
	        		// commit writes synchronously, so the settings are stored before the
	        		// confirmation dialog appears.
	        		editor.commit();
	        		
	        		dialog.cancel();
	        		
	        		// The confirmation cannot be cancelled, so its OK button, which finishes the
	        		// activity, is the only way out of it.
	        		final AlertDialog alert = new AlertDialog.Builder(UPnPScanner.this).create();
	        		alert.setCancelable(false);
	        		alert.setIcon(Settings.getAppIcon(UPnPScanner.this));
	        		alert.setTitle(UPnPScanner.this.getResources().getString(R.string.app_name));
	        		alert.setMessage(UPnPScanner.this.getResources().getString(R.string.details_saved));
	        		alert.setButton(AlertDialog.BUTTON_POSITIVE, UPnPScanner.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	    	dialog.cancel();
	    	    	    	UPnPScanner.this.finish();
	    	    	    }
	    	    	});
	        		alert.show();
	    	    }
	    	});      
	        // Declining only closes the dialog and leaves the list and the saved settings
	        // unchanged.
	        alert.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	dialog.cancel();
	    	    }
	    	});      
	        
	        alert.show();
        } 
    }

    /**
     * Sends the three actions independently, and their callbacks share one DeviceDisplay.
     * Whichever callback finishes last and finds all three fields non-empty adds the entry. If
     * more than one callback sees the device ready, deviceAdded replaces the entry instead of
     * adding it twice.
     */
    private void executeActions(AndroidUpnpService upnpService, Device device, Service dsdService) {
    	final DeviceDisplay deviceDisplay = new DeviceDisplay(device);
    	
    	// Get ServiceId: Fetch IP Address
    	GetIPAddressActionInvocation getIPAddressAction = new GetIPAddressActionInvocation(dsdService);
    	upnpService.getControlPoint().execute(
	        new ActionCallback(getIPAddressAction) {
	        	@Override
	            public void success(ActionInvocation invocation) {
	        		// A missing output leaves the field empty, so the device stays unlisted until
	        		// the other values arrive.
	        		ActionArgumentValue value = invocation.getOutput("ResultIPAddress");
	        		if (value != null)
	        			deviceDisplay.ipAddress = value.toString().trim();
	        		if (isDeviceReady(deviceDisplay))
	        			deviceAdded(deviceDisplay);
	        	}
	        	@Override
	            public void failure(ActionInvocation invocation, 
	            		UpnpResponse operation, 
	            		String defaultMsg) {
	        		// A failed action is only logged, and the field stays empty, so this device
	        		// never passes isDeviceReady.
	        		System.err.println(defaultMsg);
	        	}
	        }
	    );
    	
    	// Get ServiceId: Fetch Port
    	GetPortActionInvocation getPortAction = new GetPortActionInvocation(dsdService);
    	upnpService.getControlPoint().execute(
	        new ActionCallback(getPortAction) {
	        	@Override
	            public void success(ActionInvocation invocation) {
	        		ActionArgumentValue value = invocation.getOutput("ResultPort");
	        		if (value != null)
	        			deviceDisplay.port = value.toString().trim();
	        		if (isDeviceReady(deviceDisplay))
	        			deviceAdded(deviceDisplay);
	        	}
	        	@Override
	            public void failure(ActionInvocation invocation, 
	            		UpnpResponse operation, 
	            		String defaultMsg) {
	        		System.err.println(defaultMsg);
	        	}
	        }
	    );
    	
    	// Get ServiceId: Fetch Audio Port
    	GetAudioPortActionInvocation getAudioPortAction = new GetAudioPortActionInvocation(dsdService);
    	upnpService.getControlPoint().execute(
	        new ActionCallback(getAudioPortAction) {
	        	@Override
	            public void success(ActionInvocation invocation) {
	        		ActionArgumentValue value = invocation.getOutput("ResultAudioPort");
	        		if (value != null)
	        			deviceDisplay.audioPort = value.toString().trim();
	        		if (isDeviceReady(deviceDisplay))
	        			deviceAdded(deviceDisplay);
	        	}
	        	@Override
	            public void failure(ActionInvocation invocation, 
	            		UpnpResponse operation, 
	            		String defaultMsg) {
	        		System.err.println(defaultMsg);
	        	}
	        }
	    );
    }
    
    private boolean isDeviceReady(DeviceDisplay deviceDisplay) {
    	return ! deviceDisplay.ipAddress.trim().equals("") &&
    			! deviceDisplay.port.trim().equals("") &&
    			! deviceDisplay.audioPort.trim().equals("");
    }

	/**
	 * Called from action callbacks off the UI thread, so the adapter is changed inside
	 * runOnUiThread.
	 */
	private void deviceAdded(final DeviceDisplay deviceDisplay) {
        runOnUiThread(new Runnable() {
            public void run() {
                // getPosition relies on DeviceDisplay.equals, which compares only the device, so a
                // new DeviceDisplay for an already-listed device is found at its existing index.
                int position = listAdapter.getPosition(deviceDisplay);
                // Removing and inserting at the same index swaps in the new object, with its
                // latest values, without moving the row.
                if (position >= 0) {
                    // Device already in the list, re-set new value at same position
                    listAdapter.remove(deviceDisplay);
                    listAdapter.insert(deviceDisplay, position);
                } else {
                    listAdapter.add(deviceDisplay);
                }
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Item id 0 is the id that onOptionsItemSelected handles as a rescan.
       menu.add(0, 0, 0, R.string.rescan)
       		.setIcon(android.R.drawable.ic_menu_search);       
       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
          case 0:
     		 searchNetwork();
              break;
       }
       
       return false;
    }
    
    /**
     * Does nothing until the service is connected, for example when a rescan is picked before
     * binding completes.
     */
    protected void searchNetwork() {
        if (upnpService == null)
            return;

        // Clearing the registry makes devices that answer again count as new, so remoteDeviceAdded
        // runs and their details are fetched afresh.
        upnpService.getRegistry().removeAllRemoteDevices();
        upnpService.getControlPoint().search();
    }    

    /*
    * List entry for a discovered device and its streaming details
    */
   class DeviceDisplay {

       public Device device;
       // volatile: the three action callbacks write them on different threads
       public volatile String ipAddress;
       public volatile String port;
       public volatile String audioPort;

       public DeviceDisplay(Device device) {
           this.device = device;
           ipAddress = "";
           port = "";
           audioPort = "";
       }

       /**
        * Equality and the hash code depend only on the device, so entries are matched by device
        * whatever their address or port values are.
        */
       @Override
       public boolean equals(Object o) {
           if (this == o) return true;
           if (o == null || getClass() != o.getClass()) return false;
           DeviceDisplay that = (DeviceDisplay) o;
           return device.equals(that.device);
       }

       @Override
       public int hashCode() {
           return device.hashCode();
       }

       /**
        * Uses the friendly name when details provide one and otherwise the device's display
        * string.
        */
       @Override
       public String toString() {
           String name =
                   device.getDetails() != null && device.getDetails().getFriendlyName() != null
                           ? device.getDetails().getFriendlyName()
                           : device.getDisplayString();
           // Display a little star while the device is being loaded
           return device.isFullyHydrated() ? name : name + " *";
       }
   }

	
	/**
	 * Receives registry events from the UPnP service and turns them into action calls and list
	 * removals.
	 */
	class BrowseRegistryListener extends DefaultRegistryListener {
		
		@Override
        public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
            // Devices of another type, or of this type without the streaming service, are ignored.
            if (device.getType().equals(deviceType)) {
            	Service dsdService = device.findService(serviceId);
            	if (dsdService != null) {
            		executeActions(upnpService, device, dsdService);
            	}
            }
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
            deviceRemoved(device);
        }

        private void deviceRemoved(final Device device) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // A new DeviceDisplay wrapping the same device equals the listed entry, so
                    // this removes it; removing a device that was never listed changes nothing.
                    listAdapter.remove(new DeviceDisplay(device));
                }
            });
        }
	}
	
    /**
     * Looks up the named action on the given service; its success callback in executeActions reads
     * the output "ResultIPAddress".
     */
    class GetIPAddressActionInvocation extends ActionInvocation {
    	GetIPAddressActionInvocation(Service service) {
            super(service.getAction("GetIPAddress"));
            getOutput("ResultIPAddress");
        }
    }
    
    /**
     * Same pattern as the IP address invocation, for the action whose output is read as
     * "ResultPort".
     */
    class GetPortActionInvocation extends ActionInvocation {
    	GetPortActionInvocation(Service service) {
            super(service.getAction("GetPort"));
            getOutput("ResultPort");
        }
    }
    
    /**
     * Same pattern again, for the action whose output is read as "ResultAudioPort".
     */
    class GetAudioPortActionInvocation extends ActionInvocation {
    	GetAudioPortActionInvocation(Service service) {
            super(service.getAction("GetAudioPort"));
            getOutput("ResultAudioPort");
        }
    }
}
