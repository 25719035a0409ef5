/*
 * Shows a modal login dialog that offers a server choice, with "All" first, plus user and password
 * fields, and hands the result back through its getters. The constructor builds and lays out the
 * widgets, centres the dialog over the owner and shows it. Because the dialog is modal, the caller
 * can read getServer, getUser and getPassword once the constructor returns. OK closes the dialog
 * only when the user field is non-empty. Cancel, closing the window and Escape all clear both
 * fields before disposing, so an empty user means the login was abandoned.
 */
package com.misarel.fsm.server.ui_mgr.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UILogin extends JDialog implements ActionListener, KeyListener {
	private static final long serialVersionUID = -9177702390061960904L;
	
	private JComboBox cmbServers;
	private JTextField txtUser;
	private JPasswordField txtPassword;
	private JButton btnOK;
	private JButton btnCancel;

	public UILogin(JFrame owner, List addrlist) {
		super(owner, "Login", true);

		Container cp = getContentPane();
		JPanel paneInput = new JPanel();
		JPanel paneLabel = new JPanel();
		JPanel paneTxt = new JPanel();
		JPanel pane = new JPanel();
		
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Closing the window is a Cancel, so the caller sees an empty user.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				btnCancel.doClick();
			}
		});

		paneInput.setLayout(new BoxLayout(paneInput, BoxLayout.X_AXIS));
		paneLabel.setLayout(new GridLayout(0, 1));
		paneTxt.setLayout(new GridLayout(0, 1));
		paneInput.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Add labels
		paneLabel.add(new JLabel("Server :"));
		// This inserts "All" at index 0 of the caller's own list, so it becomes the first entry
		// and the combo box's initial selection.
		addrlist.add(0, "All");
		cmbServers = new JComboBox(addrlist.toArray());
		paneTxt.add(cmbServers);
		paneLabel.add(new JLabel("User :"));
		txtUser = new JTextField(10);
		paneTxt.add(txtUser);
		paneLabel.add(new JLabel("Password :"));
		txtPassword = new JPasswordField(10);
		paneTxt.add(txtPassword);
		paneInput.add(paneLabel);
		paneInput.add(Box.createRigidArea(new Dimension(5, 0)));
		paneInput.add(paneTxt);
		
		pane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		btnOK = new JButton("OK");
		btnOK.addActionListener(this);
		pane.add(btnOK);
		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(this);
		pane.add(btnCancel);
		
		cp.setLayout(new BorderLayout());
		cp.add(paneInput, BorderLayout.CENTER);
		cp.add(pane, BorderLayout.SOUTH);
		
		// Pressing Enter anywhere in the dialog fires OK through the root pane's default button.
		this.getRootPane().setDefaultButton(btnOK);
		// This listener makes Escape act as Cancel through keyReleased.
		this.addKeyListener(this);

		// pack must run before the bounds are read, so the centring below works with the dialog's
		// real size.
		pack();
		
		// Center the dialog over the owner frame
		Rectangle ownerbounds = owner.getBounds();
		Rectangle mybounds = getBounds();
		// The subtraction binds tighter than the shift, so half of the size difference is added to
		// the owner's origin. For example, owner x=100 and width=800 with a dialog width of 200
		// gives 100+(600>>1)=400.
		mybounds.setLocation(ownerbounds.x
				+ (ownerbounds.width - mybounds.width >> 1),
				ownerbounds.y + (ownerbounds.height - mybounds.height >> 1));
		setBounds(mybounds);
		
		// For a modal dialog this call blocks until dispose, so the constructor returns only after
		// OK or Cancel.
		setVisible(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();

		if (source == btnOK) {
			// With an empty user, OK leaves the dialog open and nothing changes.
			if (!txtUser.getText().equals("")) 
				dispose();
		} else if (source == btnCancel) {
			txtUser.setText("");
			txtPassword.setText("");
			dispose();
		}
	}
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	public void keyTyped(KeyEvent e) {
	}
	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		// Escape is a Cancel, so the caller sees an empty user.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			btnCancel.doClick();
	}
	
	/**
	 * @return Returns the selected server.
	 */
	public Object getServer() {
		// Returns either the "All" string or one of the entries taken from the address list.
		return cmbServers.getSelectedItem();
	}

	/**
	 * @return Returns the user.
	 */
	public String getUser() {
		return txtUser.getText();
	}
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		// The field's char array is turned into a String for the caller.
		return new String(txtPassword.getPassword());
	}
}
