/*
 * Asks already-running IDE instances to import a .cproject file, and starts a new instance with
 * that file when none accepts. main parses options, resolves the project path, and calls
 * getProjectImporters. That method probes a port range for RMI registries and opens the selection
 * dialog when it finds several. main then sends importProject to each chosen importer and falls
 * back to launching a process if no request succeeded. The debug flag, log stream and log file are
 * static state shared by both log methods, and exit closes the stream before terminating.
 */
package com.st.stm32cube.ide.mcu.projectimporter;

import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.WindowConstants;

public class MCUProjectImporterClient {
	
	private static final String OSX_BUNDLE_IDENTIFIER="com.st.stm32cube.ide.mcu.rcp.product";
	private static final String STM32CUBEIDE_BIN = "stm32cubeide";
	private static final String STM32CUBEIDE_WRAPPER = "stm32cubeide_wayland";
	private static final String STM32CUBEIDE_EXE = STM32CUBEIDE_BIN + ".exe";
	private static final String DEBUG_OPTION="--debug";
	private static final String HELP_OPTION="--help";
	private static final String APP_OPTION= "--application";
	private static final String PORT_OPTION= "--port";
	/**
	 * Routing codes for log(int, String); any value other than STDERR goes to standard output.
	 */
	private static final int STDOUT=1;
	private static final int STDERR=2;
	private static boolean debug = false;
	private static PrintStream debugLog=null;
	private static File application;
	private static File cproject;
	private static File logFile;
	/**
	 * When set, the scan checks only this port, and finding no importer there is fatal instead of
	 * leading to a launch.
	 */
	private static Integer staticPort;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "[dd/MM/yyyy HH:mm:ss] ");
	
	/**
	 * Reports each unrecognized option, then prints the usage and always exits with code 1. Called
	 * with no arguments, as for --help, it prints only the usage.
	 */
	private static void printUsage(String ...unrecognizedOption) {
		if(unrecognizedOption == null || unrecognizedOption.length > 0 ) {
			for(String opt : unrecognizedOption) {
				log(STDERR,String.format("[ERROR] %s is not a valid option", opt));
			}
		}
		log(STDOUT,String.format("  %s\t: Print this help",HELP_OPTION));
		log(STDOUT,String.format("  %s\t: Print all messages and exceptions",DEBUG_OPTION));
		log(STDOUT,String.format("  %s\t: Launch this application instead of searching from parent jar path",APP_OPTION));
		log(STDOUT,String.format("  %s\t: Hard link the port in use by RMI server",PORT_OPTION));
		exit(1); 
	}
	
	/**
	 * exit with given code
	 * @param code
	 */
	private static void exit(int code) {
		closeDebugLog();
		System.exit(code);
	}

	public static void main(String[] args) {
		cproject=null;
		// check if the OS is supported
		String OS = System.getProperty("os.name").toLowerCase();
		// The OS name is checked by substring, so for example "windows 10" passes through "win".
		if (!OS.contains("win") && !OS.contains("nix") && !OS.contains("nux") && !OS.contains("aix")
				&& !OS.contains("mac")) {
			log(STDERR,"[ERROR] This application is only compliant with Windows, Linux and Mac OSs");
			exit(1);
		}
		// Arguments are handled left to right, so the debug file only records messages from
		// --debug onward. A missing value after --application or --port is ignored. Any non-option
		// argument becomes the project, and the last one wins. Example: "--port 1099 /p/proj" sets
		// staticPort to 1099 and cproject to /p/proj.
		if (args != null && args.length > 0) {
			for(int i=0;i<args.length;i++) {
				if(args[i].equals(DEBUG_OPTION)) {
					debug=true;
					initDebugLog();
				} else if (args[i].equals(HELP_OPTION)) {
					printUsage();
				} else if (args[i].equals(APP_OPTION)) {
					if(i+1 < args.length) {
						application=new File(args[++i]);
					}
				} else if (args[i].equals(PORT_OPTION)) {
					try {
						if (i+1 < args.length) {
							staticPort = Integer.parseInt(args[++i]);
						}
					} catch(NumberFormatException e) {
						log(e);
					}

				} else if (args[i].startsWith("-")) {
					printUsage(args[i]);
				} else {
					cproject = new File(args[i]);
				}
			}
		}
		// On macOS the --application value need not be a file, because it is later walked upward
		// to find an .app directory.
		if(application!=null && !OS.contains("mac")) {
			if(!application.isFile()) {
				log(STDERR,String.format("[ERROR] The path '%s' does not refert to a valid application",application.getAbsolutePath()));
				exit(1);				
			}
		}
		// printUsage always exits, so cproject is non-null past this check.
		if (cproject == null) {
			log(STDERR,"[ERROR] This program requires a .cproject path as argument");
			printUsage();
		}
		// A project directory is accepted when it contains a .cproject file.
		if(cproject.isDirectory()) {
			File tmpFile = new File(cproject,".cproject");
			if(tmpFile.isFile()) {
				cproject=tmpFile;
			}
		}
		if (!cproject.isFile()) {
			log(STDERR,String.format("[ERROR] The path '%s' does not refert to a valid .cproject file",cproject.getAbsolutePath()));
			exit(1);
		}
		// Retrieves the existing running IDEs, and tries to import given cproject..
		boolean newInstance=true;
		// Every importer receives the request. One success is enough to clear newInstance, and
		// failures are silent unless debug is on.
		ArrayList<IMCURmiProjectImporter> importers = getProjectImporters(cproject.getAbsolutePath());
		if(importers != null && importers.size() > 0) {
			for(IMCURmiProjectImporter importer : importers) {
				try {
					importer.importProject(cproject.getAbsolutePath());
					log(STDOUT,"[INFO] Import request sent for " + cproject.getAbsolutePath());
					newInstance=false;
				} catch (Exception e) {
					if (debug) {
						log(e);
					}
				} 
			}
		}
		if (newInstance && staticPort != null) {
			log(STDERR, String.format("No RMI server listening on defined port (%d), or remote invocation failed...", staticPort));
			exit(1);
		}
		if(newInstance) {
			log(STDOUT,"[INFO] Starting STM32CubeIDE...");
			if(!OS.contains("mac")) {
				try {
					// The location of this code is where the upward search for a launcher starts
					// when --application is not given.
					File thisAppPath = new File(MCUProjectImporterClient.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
					File launcher=application;
					if(launcher==null) {
						launcher=getSTM32CubeIDELauncher(thisAppPath);						
					}
					if (launcher == null) {
						log(STDERR,"[ERROR] Unable to find any STM32CubeIDE launcher...");
						exit(1);
					} else {
						// The launcher gets a default action whose value is two literal quote
						// characters, then the project path. exec does not wait for the process.
						String[] cmd = new String[]{launcher.getAbsolutePath(),"--launcher.defaultAction","\"\"" ,cproject.getAbsolutePath()};
						if(debug) {
							log(STDOUT,"[INFO] running " + Arrays.toString(cmd));
						}
						Runtime.getRuntime().exec(cmd);
					}
				} catch (URISyntaxException e) {
					// On a URISyntaxException nothing is launched and main goes on to finish
					// normally.
					if(debug) {
						log(e);						
					}
				} catch (Exception e) {
					if(debug) {
						log(e);						
					}			
					log(STDERR,"[ERROR] Unable to start the launcher: " + e.getMessage());
					exit(1);
				} 
			} else {
				// MAC OS
				File launcher=application;
				// Walks up the parents to the first directory whose name matches the .app pattern.
				// For example, from Foo.app/Contents/MacOS/bin, three getParentFile steps reach
				// Foo.app.
				if(launcher != null) {
					while(launcher!=null) {
						if(debug)log(STDOUT,"[INFO] Looking for STM32CubeIDE*.app from " + launcher.getAbsolutePath());

						if(launcher.getName().matches("STM32CubeIDE.*\\.app")) {
							if(debug)log(STDOUT,"[INFO] Found STM32CubeIDE*.app : " + launcher.getAbsolutePath());
							break;
						}
						launcher=launcher.getParentFile();
					}
				}
				String appOption;
				String appOptionValue;
				// If no bundle directory was found, "open -b" starts the app by bundle identifier;
				// otherwise "open -a" uses the found path.
				if(launcher == null) {
					appOption="-b";
					appOptionValue=OSX_BUNDLE_IDENTIFIER;
				} else {
					appOption="-a";
					appOptionValue=launcher.getAbsolutePath();
				}
				String[] cmd = new String[] {"open",appOption,appOptionValue, "--args", "--launcher.defaultAction","\"\"" ,cproject.getAbsolutePath()};
				if(debug) {
					log(STDOUT,"[INFO] running " + Arrays.toString(cmd));
				}
				try {
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					if(debug)log(e);
					log(STDERR,"[ERROR] Unable to start the launcher: " + e.getMessage());
					exit(1);
				}
			}
		}
		// On the normal path the log is closed without calling System.exit.
		closeDebugLog();
	}

	/**
	 * retrieve running instances of the IDE
	 * @param path the .cproject path
	 * @return the found instances
	 */
	private static ArrayList<IMCURmiProjectImporter> getProjectImporters(String path) {
		// Keyed by description, so two registries whose descriptions are equal under equals
		// collapse into one entry.
		Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> map=new HashMap<>();
		for(int port=IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[0];port<=IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[1];port++) {
			// With a fixed port the loop variable is replaced on the first pass, and the break
			// below ends the loop after that single check.
			if(staticPort != null) {
				port=staticPort;
			}
			ServerSocket ss=null;
			if(debug) {
				log(STDOUT,"checking port "+port);
			}
			try {
				try {
					// A successful bind means nothing listens on the port, so nothing is looked up
					// and the finally block closes the socket. A failed bind means the port is in
					// use, so its registry is asked for both bound names. Any lookup or cast
					// failure drops to the outer catch.
					ss = new ServerSocket(port);
					ss.setReuseAddress(true);
				} catch(Exception e) {
					if(debug)log(STDOUT,"port in use, looking for RMI");
					Registry registry = LocateRegistry.getRegistry(port);
					IMCURmiProjectImporter importer=(IMCURmiProjectImporter) registry.lookup("ProjectImporter");
					IMCURmiIntanceDescription description=(IMCURmiIntanceDescription) registry.lookup("InstanceDescription");
					map.put(description, importer);
					if(debug)log(STDOUT,"RMI reachable, and responds to our protocol");
				}
			} catch(Exception e) {
				if(debug)log(STDOUT,"port not use, or not STM32CubeIDE RMI instance");
			}
			finally	{
				if(ss!=null) {
					try {
						ss.close();
					} catch (IOException e) {
						if(debug)log(e);
					}
				}
			}
			if(staticPort != null) {
				break;
			}
		}
		for(IMCURmiProjectImporter importer: map.values()) {
			// logFile is only set by initDebugLog, so importers are told the client log path only
			// in debug mode.
			if(logFile!= null) {
				try {
					importer.report(0, String.format("ProjectImporter client log file is '%s'", logFile.getAbsolutePath()),null);
				} catch(Exception e) {
					if(debug)log(e);
				}
			}
		}
		// No instance gives null and one instance is used without a dialog. With several, OK
		// returns the chosen importers, New Instance returns an empty list so main launches, and
		// cancel exits with code 0.
		if(map.size()==0) {
			return null;
		} else if(map.size()==1) {
			return new ArrayList<>(map.values());
		} else {			
			MCUInstanceSelectorJDailog d = new MCUInstanceSelectorJDailog(map,path);
			d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			// Blocks until a button or the window close disposes the modal dialog.
			d.setVisible(true);
			ArrayList<IMCURmiProjectImporter> list=new ArrayList<>();
			if(d.getCloseAction() == MCUInstanceSelectorJDailog.OK_ID) {
				for(IMCURmiIntanceDescription desc: d.getSelections()) {
					list.add(map.get(desc));
				}	
				return list;
			} else if(d.getCloseAction() == MCUInstanceSelectorJDailog.NEW_INSTANCE_ID) {
				return list;
			} else {
				log(STDOUT,"[INFO] Canceled by user");
				exit(0);
			}
		}
		return null;
	}
	
	private static void initDebugLog() {
		try {
			logFile=new File(System.getProperty("java.io.tmpdir"),"STM32CubeIDE (project importer).log");
			// Integer division makes the file get deleted once it holds at least 1,049,600 bytes:
			// 1,049,600/1024 is 1025, which is over 1024, while 1,049,599 bytes gives 1024 and is
			// kept. The stream then appends.
			if(logFile.exists() && (logFile.length()/1024) >1024) {
				logFile.delete();
			}
			debugLog=new PrintStream(new FileOutputStream(logFile,true));
			log(STDOUT,"dumping output to " + logFile.getAbsolutePath());
		} catch(Exception e) {
			if(debug)log(e);
		}
	}

	private static void closeDebugLog() {
		if(debugLog!=null)debugLog.close();
	}

	/**
	 * Search the parents of the given path, looking for stm32CubeIDE bin
	 * @param path
	 * @return
	 */
	public static File getSTM32CubeIDELauncher(File path) {
		// If given a file it starts from that file's directory, then checks each directory upward
		// and returns the first matching executable. A null or nonexistent path, such as the
		// parent of the filesystem root, ends the search with null.
		if(path!=null && path.exists()) {
			if(path.isFile()) {
				return getSTM32CubeIDELauncher(path.getParentFile());
			} else {
				if(debug)log(STDOUT,"[INFO] Looking for stm32cubeide launcher into " + path.getAbsolutePath());
				File[] files = path.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile() && 
								(pathname.getName().equals(STM32CUBEIDE_EXE)||// Windows
										pathname.getName().equals(STM32CUBEIDE_BIN)||  // Linux
										pathname.getName().equals(STM32CUBEIDE_WRAPPER)); // Linux
					}});
				// listFiles returns null on an I/O error, and that directory is then treated as
				// empty.
				if(files==null)files=new File[0];
				// Sorts the wrapper first, so it is returned ahead of the plain binary when both
				// are in the same directory.
				Arrays.sort(files, new Comparator<File>() {

					@Override
					public int compare(File f1, File f2) {
						if(f1.getName().equals(STM32CUBEIDE_WRAPPER))return -1;
						if(f2.getName().equals(STM32CUBEIDE_WRAPPER))return 1;
						return 0;
					}
				});
				if(files.length > 0) {
					if(debug)log(STDOUT,"[INFO] Found stm32cubeide launcher : " + files[0].getAbsolutePath());
					return files[0];
				} else {
					return getSTM32CubeIDELauncher(path.getParentFile());				
				}				
			}
		}
		return null;
	}	

	/**
	 * Each message is also written to the debug file with a timestamp prefix and flushed, so the
	 * file stays current even if the process is killed.
	 */
	private static void log(int type, String message) {
		switch(type) {
		case STDERR:
			System.err.println(message);
			break;
		default:
			System.out.println(message);
			break;
		}
		if(debug && debugLog!=null) {
			debugLog.println(dateFormat.format(new Date())+message);
			debugLog.flush();
		}
	}
	
	/**
	 * The stack trace always goes to standard error and goes to the file only in debug mode. The
	 * dialog also calls this method for remote failures.
	 */
	public static void log(Throwable e) {
		e.printStackTrace();
		if(debug && debugLog != null) {
			e.printStackTrace(debugLog );			
		}
	}
}
