package com.fentetor.Web;

import org.teleal.cling.android.AndroidUpnpServiceImpl;

/**
 * The app's UPnP service. UPnPScanner binds it; its binder is the AndroidUpnpService whose
 * registry and control point find the streaming devices and query them.
 */
public class FentetorUpnpService extends AndroidUpnpServiceImpl {
}
