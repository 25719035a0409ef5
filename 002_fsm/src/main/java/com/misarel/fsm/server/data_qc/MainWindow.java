/*
 * Shows and controls one UpdateWorker. The constructor registers the window with the worker and
 * lays out the directory, airport-set and interval controls above a table that reads the worker's
 * own row Vector. It also adds the File and Help menus. Most user actions in actionPerformed are
 * forwarded to the worker as wakes, requests or auto-mode changes. The worker calls back into the
 * public setters to show the directory, refresh the table and drive a progress monitor. All
 * progress methods share one monitor field, so startProgress or setTotal must run before
 * setProgress, setNote, isCancelled or closeProgress.
 */
package com.misarel.fsm.server.data_qc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.table.TableColumn;

/**
 * The main window for data_qc.  The window provides graphical controls for the values
 * that data_qc takes as command-line flags.
 */
 
public final class MainWindow extends JFrame implements ActionListener {
  
  private JTextField intervalField;
  private JTextField dirField;
  private JButton browseButton;
  private JButton selectButton;
  private JButton updateNowButton;
  private JRadioButton allAirportsButton;
  private JRadioButton customAirportsButton;
  private JLabel latestLabel;
  private JMenuItem createItem;
  private JMenuItem batchItem;
  private JMenuItem exitItem;
  private JMenuItem aboutItem;
  private JCheckBoxMenuItem autoModeItem;
  private JFileChooser chooser;
  private JTable table;
  private UpdateTableModel model;
  private ProgressMonitor progress;
  private UpdateWorker updater;
  
  /**
   * Builds the window and attaches it to the given updater.
   */
   
  public MainWindow(UpdateWorker u) {
    super("data_qc");
    // Registering first lets the worker call back into this window; its thread stays blocked until
    // something notifies it, and that cannot happen before this constructor returns.
    u.setView(this);
    setSize(800, 500);
    getContentPane().setLayout(new BorderLayout());
    // Closing the frame ends the process through exitApp, the same path as the Exit menu item.
    addWindowListener(new CloseListener(this, this));
    
    // Ask for parameters
    
    JPanel p1 = new JPanel();
    p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
    
    {
      JPanel p = new JPanel();
      p.setLayout(new FlowLayout(FlowLayout.LEFT));
      
      {
        {
          JPanel pnlParameters = new JPanel();
          pnlParameters.setLayout(new BoxLayout(pnlParameters, BoxLayout.Y_AXIS));
          pnlParameters.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                  BorderFactory.createEmptyBorder(10, 10, 10, 10)));
          
          {
            {
              JPanel pnl = new JPanel();
              pnl.setLayout(new BorderLayout());
              
              pnl.add(new JLabel("Current directory:  "), BorderLayout.WEST);
              dirField = new JTextField();
              pnl.add(dirField, BorderLayout.CENTER);
              
              browseButton = new JButton("Browse");
              browseButton.setPreferredSize(new Dimension(100, 24));
              browseButton.addActionListener(this);
              pnl.add(browseButton, BorderLayout.EAST);
              
              pnlParameters.add(pnl);
            }
            
            pnlParameters.add(Box.createVerticalStrut(20));
            
            {
              JPanel pnl = new JPanel();
              pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
              
              // Both radio buttons join one ButtonGroup below, so one of them is always selected.
              // Choosing one only enables or disables the Select button, and the custom choice
              // starts disabled.
              allAirportsButton = new JRadioButton("Show all airports", true);
              allAirportsButton.addActionListener(this);
              pnl.add(allAirportsButton);
              
              pnl.add(Box.createHorizontalStrut(30));
              
              customAirportsButton = new JRadioButton("Show custom set of airports");
              customAirportsButton.addActionListener(this);
              customAirportsButton.setEnabled(false);
              pnl.add(customAirportsButton);
              
              selectButton = new JButton("Select");
              selectButton.setPreferredSize(new Dimension(100, 24));
              selectButton.setEnabled(false);
              selectButton.addActionListener(this);
              pnl.add(selectButton);
              
              pnl.add(Box.createHorizontalGlue());
              
              {
                ButtonGroup g = new ButtonGroup();
                g.add(allAirportsButton);
                g.add(customAirportsButton);
              }
              
              pnlParameters.add(pnl);
            }
            
            pnlParameters.add(Box.createVerticalStrut(20));
            
            {
              JPanel pnl = new JPanel();
              pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
              
              pnl.add(new JLabel("Update interval:  "));
              
              // Free text; readInterval parses and normalizes it when the worker switches auto
              // mode on.
              intervalField = new JTextField();
              intervalField.setPreferredSize(new Dimension(40, 24));
              intervalField.setMaximumSize(new Dimension(40, 24));
              pnl.add(intervalField);
              
              pnl.add(new JLabel(" seconds"));
              
              pnl.add(Box.createHorizontalGlue());
              pnlParameters.add(pnl);
            }
            
            p.add(pnlParameters);
            
          } // end pnlParameters
          
        } // end div. 2, group 1
        
      } // end div. 2, group 2
      
      p1.add(p);
      
    } // end div. 1, group 1
    
    p1.add(Box.createVerticalStrut(20));
    
    {
      JPanel p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      
      p.add(new JLabel("Latest update at:  "));
      
      // The worker fills this with a waiting note during a scan and with the GMT finish time
      // afterwards.
      latestLabel = new JLabel();
      latestLabel.setPreferredSize(new Dimension(300, 40));
      p.add(latestLabel);
      
      p.add(Box.createHorizontalGlue());
      
      // Only wakes the worker, which rescans at once; the worker disables the button through
      // setUpdateEnabled while a scan runs.
      updateNowButton = new JButton("Update Now");
      updateNowButton.setPreferredSize(new Dimension(130, 40));
      updateNowButton.addActionListener(this);
      p.add(updateNowButton);
      
      p1.add(p);
      
    }
    
    getContentPane().add(p1, BorderLayout.NORTH);
    
    // Add table
    
    updater = u;
    // The model wraps the worker's Vector itself, so rows the worker adds appear after
    // refreshTable without any copying.
    model = new UpdateTableModel(u.getUpdates());
    table = new JTable(model);
    // Columns 5 to 28 are the 24 hourly count columns of the 29-column model. Capping them at 23
    // pixels leaves the width for the first five columns.
    for (int i = 5; i < 29; i++) {
      TableColumn col = table.getColumnModel().getColumn(i);
      col.setMaxWidth(23);
    }
    JScrollPane scrollPane = new JScrollPane(table);
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    
    // Add the menu;
    
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    JMenu menu;
    
    menu = new JMenu("File");
    // Its selected state is passed straight to the worker's setAutoUpdate, which applies it back
    // through setAutoMode.
    autoModeItem = new JCheckBoxMenuItem("Auto-update mode");
    autoModeItem.addActionListener(this);
    menu.add(autoModeItem);
    menu.addSeparator();
    createItem = new JMenuItem("Create ops_info file");
    createItem.addActionListener(this);
    menu.add(createItem);
    batchItem = new JMenuItem("Batch create ops_info files ...");
    batchItem.addActionListener(this);
    menu.add(batchItem);
    menu.addSeparator();
    exitItem = new JMenuItem("Exit");
    exitItem.addActionListener(this);
    menu.add(exitItem);
    menuBar.add(menu);
    
    menu = new JMenu("Help");
    aboutItem = new JMenuItem("About data_qc");
    aboutItem.addActionListener(this);
    menu.add(aboutItem);
    menuBar.add(menu);
    
    // Finish initializing the GUI.
    
    chooser = new JFileChooser(updater.getCurrentDir());
    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    chooser.setDialogTitle("Choose a directory");
    
    dirField.setText(updater.todayDir());
    
  }
  
  /**
   * As described by <code>java.awt.event.ActionListener</code>.
   */
        
  public final void actionPerformed(ActionEvent evt) {
  
    // Menu checking
    
    if (evt.getSource() == exitItem) {
      // Each branch below matches one event source and returns, so at most one action runs per
      // event.
      exitApp();
      return;
    }
    
    if (evt.getSource() == autoModeItem) {
      updater.setAutoUpdate(autoModeItem.isSelected());
      return;
    }
  
    if (evt.getSource() == createItem) {
      // Only raises the request. On its next pass the worker rescans the directory in the field
      // and then writes ops_info files, unless that directory is today's.
      updater.requestOpsInfo();
      return;
    }
  
    if (evt.getSource() == batchItem) {
      String dir = chooseDirectory();
      // A null result means the dialog was cancelled, and then nothing is requested.
      if (dir != null) {
        // The batch tree is scanned recursively from the chosen path, independent of the directory
        // field.
        updater.requestBatch(dir);
      }
      return;
    }
    
    if (evt.getSource() == aboutItem) {
      JOptionPane.showMessageDialog(this, "data_qc v1.0\nCopyright (c) 2002\nAcme Flight Systems Ltd.\n\nThis product includes code licensed from RSA\nSecurity, Inc.\n\nSome portions licensed from IBM are available\nat http://oss.software.ibm.com/icu4j/.\n\nSome portions licensed from Sun Inc.\n\nThis software is provided \"AS IS,\" without a\nwarranty of any kind. ALL EXPRESS OR IMPLIED\nCONDITIONS, REPRESENTATIONS AND WARRANTIES,\nINCLUDING ANY IMPLIED WARRANTY OF MERCHANTABILITY,\nFITNESS FOR A PARTICULAR PURPOSE OR NON-INFRINGEMENT,\nARE HEREBY EXCLUDED. SUN AND ITS LICENSORS SHALL\nNOT BE LIABLE FOR ANY DAMAGES SUFFERED BY LICENSEE\nAS A RESULT OF USING, MODIFYING OR DISTRIBUTING THE\nSOFTWARE OR ITS DERIVATIVES. IN NO EVENT WILL SUN OR\nITS LICENSORS BE LIABLE FOR ANY LOST REVENUE, PROFIT\nOR DATA, OR FOR DIRECT, INDIRECT, SPECIAL,\nCONSEQUENTIAL, INCIDENTAL OR PUNITIVE DAMAGES,\nHOWEVER CAUSED AND REGARDLESS OF THE THEORY OF\nLIABILITY, ARISING OUT OF THE USE OF OR INABILITY TO\nUSE SOFTWARE, EVEN IF SUN HAS BEEN ADVISED OF THE\nPOSSIBILITY OF SUCH DAMAGES.");
      return;
    }
    
    // Button checking
    
    if (evt.getSource() == browseButton) {
      String dir = chooseDirectory();
      if (dir != null) {
        dirField.setText(dir);
      }
      return;
    }
    
    if ((evt.getSource() == allAirportsButton)) {
      selectButton.setEnabled(false);
      return;
    }
    
    if ((evt.getSource() == customAirportsButton)) {
      selectButton.setEnabled(true);
      return;
    }
    
    if ((evt.getSource() == updateNowButton)) {
      // Ends the worker's current wait early so it rescans now; in auto mode the full interval
      // then starts again after this scan.
      updater.wake();
      return;
    }
    
  }
  
  /**
   * Sets the directory field.
   */
   
  public final void setDirectory(String s) {
    // Called by the worker in auto mode to show today's directory; in manual mode the worker reads
    // getDirectory on every pass.
    dirField.setText(s);
  }
  
  /**
   * Returns the contents of the directory field.
   */
   
  public final String getDirectory() {
    return dirField.getText();
  }
  
  /**
   * Sets the text in the interval field.
   */
  
  public final void setInterval(int i) {
    intervalField.setText(Integer.toString(i));
  }
  
  /**
   * Returns the interval in seconds and lightly tests the input through
   * the unconstrained text box.
   */
   
  public final int readInterval(int def_val) {
    int itvl;
    
    try {
      // Unparsable text counts as 0, which the worker treats as no interval.
      itvl = Integer.parseInt(intervalField.getText());
    } catch (NumberFormatException e) {
      itvl = 0;
    }
    // Any nonzero value below 60, negatives included, is raised to 60. For example "30" or "-5"
    // gives 60, "abc" gives 0 and "300" stays 300.
    if ((itvl < 60) && (itvl != 0)) {
      itvl = 60;
    }
    // Writing the normalized value back makes the field show the interval actually used.
    intervalField.setText(Integer.toString(itvl));
    return itvl;
  }
  
  /**
   * Writes the given String into the latest update time field.
   */
   
  public final void setLatest(String s) {
    latestLabel.setText(s);
  }
  
  /**
   * Sets the state of the Update Now button.
   */
   
  public final void setUpdateEnabled(boolean b) {
    updateNowButton.setEnabled(b);
  }
  
  /**
   * Puts the client in or takes it out of automatic updating mode.
   */
   
  public final void setAutoMode(boolean b) {
    // While auto mode is on, the worker chooses today's directory itself and has already read the
    // interval. So the directory field, interval field, Browse button and single-directory create
    // item are disabled.
    autoModeItem.setSelected(b);
    dirField.setEnabled(!b);
    intervalField.setEnabled(!b);
    browseButton.setEnabled(!b);
    createItem.setEnabled(!b);
  }
  
  /**
   * Updates the table.
   */
   
  public final void refreshTable() {
    // Tells the table that every row may have changed, so it rereads the shared Vector.
    model.fireTableDataChanged();
  }
  
  /**
   * Starts the progress meter, defining the final value.
   */
   
  public final void setTotal(int finalValue) {
    // Uses the default note; the worker passes a total of update records as the maximum.
    startProgress(null, finalValue);
  }
  
  /**
   * Starts the progress meter, allowing a custom note and final value.
   */
   
  public final void startProgress(String note, int finalValue) {
    
    if (note == null) {
      note = "Updating ops_info";
    }
    // Each call replaces the monitor field, so a monitor that has not been closed earlier is no
    // longer reachable through these methods.
    progress = new ProgressMonitor(this, note, "", 0, finalValue);
    setProgress(0);
    
  }
  
  /**
   * Sets the state of the progress meter.
   */
   
  public final void setProgress(int completed) {
    // Needs a monitor from startProgress or setTotal; before either call the field is null.
    progress.setProgress(completed);
  }
  
  /**
   * Sets the note on the progress meter.
   */
   
  public final void setNote(String note) {
    progress.setNote(note);
  }
  
  /**
   * Returns true if the user has cancelled the operation.
   */
   
  public final boolean isCancelled() {
    // The worker polls this after each record read; a cancel clears its request flag and stops the
    // reading.
    return progress.isCanceled();
  }
  
  /**
   * Closes the progress meter.
   */
   
  public final void closeProgress() {
    progress.close();
  }
  
  /**
   * Provides an uncluttered means of exiting the client.
   */
   
  public static void exitApp() {
    // Static so that CloseListener and the Exit item can call it without a window reference. It
    // ends the whole JVM, including the worker thread.
    System.out.println("Closing data_qc window...");
    System.exit(0);
  }
  
  /**
   * Opens the chooser at the directory field's path and moves to its parent when that path exists.
   * Returns the chosen directory, or null when the dialog is not approved.
   */
  private String chooseDirectory() {
    
    File current;
    String dir;
    int n;
    
    dir = null;
    current = new File(dirField.getText());
    chooser.setCurrentDirectory(current);
    if (current.exists()) {
      chooser.changeToParentDirectory();
    }
    n = chooser.showOpenDialog(this);
    if (n == JFileChooser.APPROVE_OPTION) {
      current = chooser.getSelectedFile();
      dir = current.getPath();
      if (!current.isDirectory()) {
        // A selected file is cut back to its parent path; for example "/data/run/a.dat" becomes
        // "/data/run".
        dir = dir.substring(0, dir.lastIndexOf(System.getProperty("file.separator") + current.getName()));
      }
    }
    
    return dir;
    
  }
  
}
