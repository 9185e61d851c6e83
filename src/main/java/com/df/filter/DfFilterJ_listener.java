/*
 * At web application startup, the listener finds the jar that ServletContext was loaded from. It
 * copies that jar into each directory in java.ext.dirs that lacks a file of the same name. After a
 * copy it broadcasts a restart notice to logged-in users (msg through PowerShell on Windows, wall
 * elsewhere), pauses, and logs through the native library. A FileNotFoundException during the copy
 * instead broadcasts both paths for a manual copy.
 */
package com.df.filter;

import com.df.utils.LibFilterI;
import com.df.utils.NativeLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;

/**
 * Copies the servlet API jar into the JVM extension directories on startup.
 */
public class DfFilterJ_listener implements ServletContextListener {
	FilterConfig filterConfig = null;
	String configFilePath = "";
	String jarPath = "";
	String jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
	String moduleName = "DfFilterModule";
	boolean debugMod = false;
	int action = 0;
	String osName  = "";
	String osBit  = "64";
	String src_path = "";

    /**
     * Default constructor. 
     */
    public DfFilterJ_listener() {
    }

	/**
     * @see ServletContextListener#contextInitialized(ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent event)  {
    	LibFilterI libFilter = NativeLoader.getInstance();
	     
		
    	// Always true in this listener, so the copy results are logged whatever the config says.
    	debugMod = true;
    			
		if(configFilePath.equals("")){

			if(System.getProperty("os.name").toLowerCase().startsWith("window")){
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				jarPath = "C:\\DeepFinder\\java\\";
				jarFile = "C:\\DeepFinder\\java\\DfFilterJNew.jar";
				osName = "win";
			} else {
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				jarPath = "/usr/local/deepfinder/lib/";
				jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
				osName = "linux";
			}
		}
		



		String servlet_api_path = "";
		try {
			// If the URI conversion fails, the stack trace is printed and servlet_api_path stays
			// empty.
			Path api_path = Paths.get(ServletContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			servlet_api_path = api_path.toString();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}

		
		String[] ext_paths;
		// Splits on the platform path separator. When the property is absent, the single empty
		// entry is not a directory and is skipped.
		if(System.getProperty("os.name").toLowerCase().startsWith("window")){
			ext_paths = System.getProperty("java.ext.dirs", "").split(";");
		} else {
			ext_paths = System.getProperty("java.ext.dirs", "").split(":");
		}
		String targetDir = "";
		for(int i = 0; i < ext_paths.length; i++) {
			File dir = new File(ext_paths[i]);
			// Only an entry equal to the previous one is skipped. targetDir is also named in the
			// access-denied message.
			if(!targetDir.equals(ext_paths[i]) && dir.isDirectory()) {
				targetDir = ext_paths[i];
				File source = new File(servlet_api_path);
				// The destination keeps the source jar's file name inside the extension directory.
				File dest = new File(ext_paths[i] + "/" + source.getName());
				
				// A file already there is left as is, so later startups copy nothing and send no
				// notice.
				if (!dest.exists()) {
					try {
						FileUtils.copyFile(source, dest);
						String command = "";
						if(System.getProperty("os.name").toLowerCase().startsWith("window")){
							Runtime runtime = Runtime.getRuntime();
							Process p = runtime.exec("powershell msg * /SERVER:127.0.0.1 /v DeepFinder is installed.\n  One More Restart WAS Server to complete install.");
	
							String line = "";
							String rst = "";
							// Reads the command's output until its stream closes; the lines are
							// kept only in rst.
							BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
						    while ((line = br.readLine()) != null) {
						    	rst = line;
						    }
						} else {
							command = "wall DeepFinder is installed.\n  One More Restart WAS Server to complete install.";
							Runtime runtime = Runtime.getRuntime();
							runtime.exec(command);

						}
						// Pauses two seconds after the notice before logging success.
						Thread.sleep(2000);
						if(debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] Servlet file copy is complete.");
						}
					} catch (FileNotFoundException e1) {
						// This exception from the copy is reported as access denied, naming the
						// source jar and the target directory.
						if(System.getProperty("os.name").toLowerCase().startsWith("window")){
							String command = "powershell msg * /SERVER:127.0.0.1 /v Access is denied. Please copy [ " + servlet_api_path + " ] to [ " + targetDir + " ]";
							Runtime runtime = Runtime.getRuntime();
							try {
								Process p = runtime.exec(command);
	
								String line = "";
								String rst = "";
								BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
								while ((line = br.readLine()) != null) {
									rst = line;
								}
								
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							String command = "wall Access is denied. Please copy [ " + servlet_api_path + " ] to [ " + targetDir + " ]";
							Runtime runtime = Runtime.getRuntime();
							try {
								runtime.exec(command);
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					} catch (Exception e) {
						// Any other failure is logged, its stack trace printed, and the loop moves
						// on to the next directory.
						if(debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] Servlet file copy is failed.");
						}
						e.printStackTrace();
					}
				}
				source = null;
				dest = null;
			}
			dir = null;
		}
	}

	/**
     * @see ServletContextListener#contextDestroyed(ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent event)  {
    }

}
