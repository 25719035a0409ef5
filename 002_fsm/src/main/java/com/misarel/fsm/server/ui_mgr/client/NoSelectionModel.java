package com.misarel.fsm.server.ui_mgr.client;

import javax.swing.DefaultListSelectionModel;

/**
 * A simple class used to restrict user from being able to select anything
 * in a JList.
 */
class NoSelectionModel extends DefaultListSelectionModel {

    private static final long serialVersionUID = -2851262100315030682L;
    /**
     * Stored but not used by the selection methods shown.
     */
    final ServerPanel serverPanel;

    NoSelectionModel(ServerPanel serverPanel) {
        super();
        this.serverPanel = serverPanel;
    }

    /**
     * If called do nothing, this is what prevents the selection from occurring.
     */
    @Override
    public void addSelectionInterval(int index0, int index1) {
    }

    /**
     * If called do nothing, this is what prevents the selection from occurring.
     */
    @Override
    public void setSelectionInterval(int index0, int index1) {
    }
}
