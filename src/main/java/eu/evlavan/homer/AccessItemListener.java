/*
 * Turns a tap in the remote access choice dialog into a new connection mode on the activity. Which
 * list was offered depends on the blackBerryOs flag and on connection.proxySupport. Because an
 * index means a different mode depending on the current remoteAccessMode, the handler reads that
 * mode first and then passes the chosen mode to setConnectionMode.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.types.ConnectionMode;

final class AccessItemListener implements android.content.DialogInterface.OnClickListener {
    final ServerConfigurationActivity activity;

    AccessItemListener(ServerConfigurationActivity activity) {
        this.activity = activity;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        // One-item list: item 0 toggles between DISABLED and WAN, and leaves CLOUD for DISABLED.
        // Other items do nothing.
        if (activity.blackBerryOs || !activity.connection.proxySupport) {
            switch (activity.connection.remoteAccessMode) {

                case DISABLED:
                    if (which == 0)
                        activity.setConnectionMode(ConnectionMode.WAN);
                    break;

                case CLOUD:
                case WAN:
                    if (which == 0)
                        activity.setConnectionMode(ConnectionMode.DISABLED);
                    break;

                default:
                    break;
            }
        } else {
            // Two-item list: the current mode is left out, and indexes 0 and 1 name the other two
            // modes in DISABLED, CLOUD, WAN order. For example, in CLOUD mode 0 means DISABLED and
            // 1 means WAN.
            switch (activity.connection.remoteAccessMode) {

                case DISABLED:
                    if (which == 0)
                        activity.setConnectionMode(ConnectionMode.CLOUD);
                    else
                    if (which == 1)
                        activity.setConnectionMode(ConnectionMode.WAN);
                    break;

                case CLOUD:
                    if (which == 0)
                        activity.setConnectionMode(ConnectionMode.DISABLED);
                    else
                    if (which == 1)
                        activity.setConnectionMode(ConnectionMode.WAN);
                    break;

                case WAN:
                    if (which == 0)
                        activity.setConnectionMode(ConnectionMode.DISABLED);
                    else
                    if (which == 1)
                        activity.setConnectionMode(ConnectionMode.CLOUD);
                    break;

                // Any other mode value leaves the setting unchanged whatever was tapped.
                default:
                    break;
            }
        }
    }
}
