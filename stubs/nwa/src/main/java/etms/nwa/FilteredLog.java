// Stand-in for etms.nwa.FilteredLog of the ETMS NWA Java API: the API's own log file.
package etms.nwa;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log file of the NWA API: one time-stamped line per event.
 */
public class FilteredLog {

	public static class FilteredLogException extends Exception {
		private static final long serialVersionUID = 1L;

		public FilteredLogException(String msg) {
			super(msg);
		}
	}

	private final PrintWriter out;

	FilteredLog(File file) throws FilteredLogException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new FilteredLogException("cannot create log directory " + dir);
		try {
			out = new PrintWriter(new FileWriter(file, true), true);
		} catch (IOException e) {
			throw new FilteredLogException("cannot create log file " + file + ": " + e);
		}
	}

	synchronized void write(String event) {
		out.println(new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date()) + " " + event);
	}

	synchronized void close() {
		out.close();
	}
}
