/*
 * Holds the arguments for one queued notification, either the inputs to a JOptionPane option
 * dialog or a ready-made JDialog. equals compares every field, so QDialogThread can recognise a
 * notification that is already showing or waiting and skip it.
 */
package com.misarel.fsm.lib.qdialog;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DialogParameters {
	
	private Component parentComponent;
	private Object message;
	private String title;
	/**
	 * -1 remains only when the object is built from a JDialog, since every other constructor
	 * assigns both type fields.
	 */
	private int messageType = -1;
	private int optionType = -1;
	private Icon icon;
	private JDialog dialog;
	private Object[] options;
	private Object initialValue;
	public DialogParameters(Component parentComponent, Object message,
			String title, int optionType, int messageType,
			Icon icon, Object[] options, Object initialValue) {
		this.parentComponent = parentComponent;
		this.message = message;
		this.title = title;
		this.messageType = messageType;
		this.optionType = optionType;
		this.icon = icon;
		this.options = options;
		this.initialValue = initialValue;
	}
	
	/**
	 * The shorter constructors pass DEFAULT_OPTION and null options and initial value, so
	 * JOptionPane chooses its own buttons.
	 */
	public DialogParameters(Component parentComponent, Object message,
			String title, int messageType, Icon icon) {
		this(parentComponent, message, title,
				JOptionPane.DEFAULT_OPTION, messageType, icon,
				null, null);
	}
	
	public DialogParameters(Component parentComponent, Object message,
			String title, int messageType) {
		this(parentComponent, message, title,
				JOptionPane.DEFAULT_OPTION, messageType, null,
				null, null);
	}
	
	/**
	 * Leaves every other field null or -1; QDialogThread shows this dialog itself instead of
	 * building an option pane.
	 */
	public DialogParameters(JDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Parent components must be the same object; message, title, icon, dialog and initial value
	 * are compared with equals, where null only matches null; options are compared element by
	 * element with Arrays.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (obj instanceof DialogParameters) {
			DialogParameters parameters = (DialogParameters) obj;
			
			if (parentComponent == parameters.getParentComponent()
					&& messageType == parameters.getMessageType()
					&& optionType == parameters.getOptionType()
					&& ((message != null 
						&& message.equals(parameters.getMessage()))
						|| (message == null
							&& parameters.getMessage() == null))
					&& ((title != null
						&& title.equals(parameters.getTitle()))
						|| (title == null
							&& parameters.getTitle() == null))
					&& ((icon != null
						&& icon.equals(parameters.getIcon()))
						|| (icon == null
							&& parameters.getIcon() == null))
					&& ((dialog != null
						&& dialog.equals(parameters.getDialog()))
						|| (dialog == null
							&& parameters.getDialog() == null))
					&& ((initialValue != null
						&& initialValue.equals(parameters.getInitialValue()))
						|| (initialValue == null
							&& parameters.getInitialValue() == null))
					&& Arrays.equals(this.options, parameters.getOptions())) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Package-private because only the dialog queue in this package reads it.
	 */
	JDialog getDialog() {
		return dialog;
	}
	
	public Component getParentComponent() {
		return parentComponent;
	}

	public Object getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public int getMessageType() {
		return messageType;
	}

	public int getOptionType() {
		return optionType;
	}

	public Icon getIcon() {
		return icon;
	}

	public Object[] getOptions() {
		return options;
	}

	public Object getInitialValue() {
		return initialValue;
	}

	
}
