package com.zenvitia.procol;

import com.zenvitia.procol.common.net.SSLCommon;

import org.gjt.sp.jedit.EditPlugin;

/**
 * The jEdit plugin: its dockables are listed in dockables.xml, its strings in ProCol.props.
 */
public class ProColPlugin extends EditPlugin {

    /**
     * Runs when jEdit starts, before the client or the server makes an SSL context.
     */
    public void start() {
        // Runs when the plugin loads, before any dockable can open a connection.
        SSLCommon.allowAnonymousCipherSuites();
    }
}
