/*
 * Save-file chooser that refuses to approve a chosen file whose name does not end with the active
 * filter's extension, and fills in a default file name carrying that extension. The all-files
 * filter is turned off in every constructor, so users pick among the filters added through
 * addFileSaveFilter.
 */
package com.misarel.fsm.lib.qdialog;

import com.misarel.fsm.lib.SysInfo;

import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class QFileSaveChooser extends JFileChooser {
	private String defaultName;

	public QFileSaveChooser() {
		super();

		setAcceptAllFileFilterUsed( false );
	}

	public QFileSaveChooser( File currentDirectory ) {
		super( currentDirectory );

		setAcceptAllFileFilterUsed( false );
	}

	public QFileSaveChooser( String currentDirectoryPath ) {
		super( currentDirectoryPath );

		setAcceptAllFileFilterUsed( false );
	}

	/**
	 * A rejected name beeps, raises an alert and returns without approving, so the chooser stays
	 * open. The test is case-sensitive against the lowercase extension, so "report.TXT" fails the
	 * text filter.
	 */
	@Override
	public void approveSelection(){
		//Ensure the file selected has the proper file extension.
		final File file = getSelectedFile();
		final FileFilter filter = getFileFilter();
		if( !filter.accept( file )){
			Toolkit.getDefaultToolkit().beep();
			SysInfo.logAlert(
				this, 128,
				file.getName() + " does not have the proper extension for the selected file type." +
				"\nPlease use a valid file extension to save."
			);

			return;
		}

		//Continue as normal
		super.approveSelection();
	}

	/**
	 * Both this method and addFileSaveFilter refresh the selected file, so setting the name before
	 * or after the filter gives the same result.
	 */
	public void setDefaultFileName( String defaultName ){
		this.defaultName = defaultName;
		setDefaultSelectedFile();
	}

	public void addFileSaveFilter( FileSaveFilter fileFilter ){
		addChoosableFileFilter( fileFilter );
		setFileFilter( fileFilter );
		setDefaultSelectedFile();
	}

	private void setDefaultSelectedFile(){
		// Nothing is preselected for a null or empty name, or when the active filter is not a
		// FileSaveFilter.
		if (( defaultName != null ) && ( defaultName.length() > 0 )){
			if( getFileFilter() instanceof FileSaveFilter ){
				final FileSaveFilter filter = ( FileSaveFilter )getFileFilter();
				// For example, a default name of "report" with XML_FILE active selects
				// "report.xml".
				setSelectedFile( new File( defaultName + filter.mExtension ));
			}
		}
	}

	/**
	 * The constructor is private, so the three constants are the only instances.
	 */
	public static class FileSaveFilter extends FileFilter {

		public static final FileSaveFilter TEXT_FILE  = new FileSaveFilter( "*.txt" , "Text Document" );
		public static final FileSaveFilter XML_FILE   = new FileSaveFilter( "*.xml" , "XML File"      );
		public static final FileSaveFilter MS_EXCEL_FILE = new FileSaveFilter( "*.xls" , "Microsoft Office Excel Workbook" );

		private String mFilter;
		private String mExtension;
		private String mDescription;

		private FileSaveFilter( String inFilter, String inDescription ) {
			setFilter( inFilter, inDescription );
		}

		/*** {@inheritDoc}
		 ****************************************************************************
		 ****
		 ****************************************************************************/
		public boolean accept( File file ) {
			boolean result = false;

			// Directories are accepted so the user can still navigate into them while this filter
			// is active.
			if (( file != null ) && ( file.isDirectory() || file.getName().endsWith( mExtension ))){
				result = true;
			}
			return result;
		}

		/*** {@inheritDoc}
		 *****************************************************************************
		 *** 
		 *****************************************************************************/
		public String getDescription(){
			return mDescription;
		}

		
		/**
		 * The pattern is lowercased and the extension is cut from its last dot, so "*.txt" gives
		 * ".txt" and the description "Text Document (*.txt)".
		 */
		private void setFilter( String inFilter, String inDescription ){
			
			mFilter      = inFilter.toLowerCase();
			mExtension   = mFilter.substring( mFilter.lastIndexOf( '.' ));
			mDescription = inDescription +  " (*" + mExtension + ')';
			
		}
	}
}
