package com.misarel.fsm;

/**
 * The Version class is a repository of versioning information for this
 * application.
 */
public class Version {
	/**
	 * Prints the FSM version information.
	 */
	public static void main(String[] args) {
		// A null or empty args array falls through to the full three-line banner; Controller
		// passes null here on purpose.
		if (args != null && args.length > 0) {
			String option;
			// Each recognised option prints only a bare version string, so scripts can read it
			// without parsing the banner.
			if ((option = args[0]).equals("--version") || option.equals("-v")) {
				System.out.println("13.3");
				return;
			} else if (option.equals("--fsmlib-req-version") || option.equals("-l")) {
				System.out.println("13.3");
				return;
			} else if (option.equals("--genlib-req-version") || option.equals("-g")) {
				System.out.println("3.0.0");
				return;
			}
		}
		
		System.out.println("FSM version 13.3");
		System.out.println("Build Date April 05 2017");
		System.out.println("Requires GenLib version 3.0.0 and JRE version 1.8");
	}
}
