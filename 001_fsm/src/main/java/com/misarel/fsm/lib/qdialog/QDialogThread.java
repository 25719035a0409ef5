/*
 * Shows notification dialogs one at a time. Callers enqueue DialogParameters; entries equal to the
 * one showing or to one already waiting are dropped, and the queue is drained on the Swing event
 * dispatch thread, each dialog shown modally in turn. The queue, the open flag and the current
 * entry are static, so they are shared by every instance. No thread of its own is started.
 */
package com.misarel.fsm.lib.qdialog;

import java.awt.Component;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class QDialogThread {
	
	private static QDialogThread instance; 
	/**
	 * Capacity 200; when full, offer fails and the notification is dropped without notice.
	 */
	private static LinkedBlockingQueue<DialogParameters> queue = new LinkedBlockingQueue<DialogParameters>(200);
	/**
	 * Modal dialogs keep dispatching events, so a later drain runnable can run while one is open;
	 * this flag makes it return at once, and the outer loop shows the new entries after the
	 * current dialog closes.
	 */
	private static boolean notificationOpen = false;
	private static DialogParameters currentParams;
	
	
	private QDialogThread() {
	}
	
	
	public static synchronized QDialogThread getInstance() {
		if (instance == null) {
			instance = new QDialogThread();
		}
		
		return instance;
	}
	
	public static synchronized void destroyInstance() {
		instance = null;
	}
	
	/**
	 * addToQueue turns true when a duplicate is found, and in that case nothing is added.
	 */
	public void addNotificationToQueue(DialogParameters parameters) {
		
		if (parameters != null) {
			final Iterator<DialogParameters> iterator = queue.iterator();
			boolean addToQueue = false;
			if (currentParams != null) {
				addToQueue = currentParams.equals(parameters);
			}
			
			// Check if the notification is already showing or queued.
			while (iterator.hasNext() && !addToQueue) {
				addToQueue = iterator.next().equals(parameters);
			}
			
			if (!addToQueue) {
				if (queue.offer(parameters)) {
					checkNotificationQueue();
				}
			}
		}
	}
	
	private void checkNotificationQueue() {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (!notificationOpen) {
					while (!queue.isEmpty()) {
						currentParams = queue.poll();
						if (currentParams != null) {
							final JDialog dialog = currentParams.getDialog();
							if (dialog != null) {
								// A dialog that is not displayable is taken off the queue and
								// dropped without being shown.
								if (dialog.isDisplayable()) {
									dialog.setTitle(addCountToTitle(dialog.getTitle()));
									dialog.setModal(true);
									notificationOpen = true;
									dialog.show();
									// Modal show blocks until the dialog closes, so these resets
									// run only afterwards.
									currentParams = null;
									notificationOpen = false;
								}
							} else {
								showJOptionPane(currentParams);
							}
						}
					}
				}
				
			}
		};
		
		// Runs straight away when already on the event thread, otherwise it is posted there, so
		// dialogs are always shown from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	/**
	 * showOptionDialog blocks until the user closes the pane, so the open flag covers the whole
	 * time it is visible.
	 */
	private static void showJOptionPane(DialogParameters params) {
		final Object message = params.getMessage();
		
		final Component parentComponent = params.getParentComponent();
		
		final String title = params.getTitle();
		
		final int messageType = params.getMessageType();
		
		final int optionType = params.getOptionType();
		
		final Icon icon = params.getIcon();
		
		final Object[] options = params.getOptions();
		
		final Object initialValue = params.getInitialValue();
		
		notificationOpen = true;
		// Display option pane dialog
		JOptionPane.showOptionDialog(
                parentComponent,
                message, 
                addCountToTitle(title),
                optionType,
                messageType,
                icon,
                options,
                initialValue);
		notificationOpen = false;
		currentParams = null;
	}
	
	/**
	 * Strips any earlier " (Alerts" suffix, then appends a count when entries are still waiting.
	 * The count is the remaining queue size plus one and appears twice: with two entries waiting,
	 * "Title" becomes "Title (Alerts (3 of 3))"; with none, the title is left bare.
	 */
	private static String addCountToTitle(String title) {
		String newTitle = title;
		int queueSize = queue.size() + 1;

		int temp = newTitle.lastIndexOf(" (Alerts");
		if (temp >=0 )
			newTitle = newTitle.substring(0, temp);
		if (queueSize > 1) {
			newTitle = String.format("%s %s", newTitle, String.format("(Alerts (%d of %d))", queueSize, queueSize));
		}
		return newTitle;
	}

}
