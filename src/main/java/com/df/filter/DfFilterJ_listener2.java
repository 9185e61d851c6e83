/*
 * Runs when the servlet context starts: it picks install paths for the host OS, then copies a
 * bundled servlet-api.jar into each directory named by the java.ext.dirs system property that does
 * not yet hold one. After each copy it broadcasts a restart notice to logged-in users (msg under
 * PowerShell on Windows, wall elsewhere) and pauses two seconds. Debug logging goes through the
 * native library handle from NativeLoader, gated by the flag read from DfGlobalStored. Context
 * shutdown does nothing.
 */
package com.df.filter;

import com.df.utils.DfGlobalStored;
import com.df.utils.LibFilterI;
import com.df.utils.NativeLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;

public class DfFilterJ_listener2 implements ServletContextListener {
	FilterConfig filterConfig = null;
	
	String configFilePath = "";
	String jarPath = "";
	/**
	 * Default only; the OS branch below replaces it while configFilePath is still empty.
	 */
	String jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
	String moduleName = "DfFilterModule";
	boolean debugMod = false; // true : 1 , false : 0
	int action = 0;
	String osName = "";
	String osBit = "64";
	String src_path = "";
	
	public DfFilterJ_listener2() {
		super();
	}

	public void contextDestroyed(ServletContextEvent evt) {
	}

	public void contextInitialized(ServletContextEvent evt) {
		LibFilterI libFilter = NativeLoader.getInstance();

		// Runs before debugMod is refreshed from DfGlobalStored on the next statement, so it sees
		// the field's current value, which is false on a fresh instance.
		if (this.debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] DfFilterJ_listener");
		}

		this.debugMod = DfGlobalStored.getInstance().isDebugMod();

		// config 파일 위치 및 jarpath 설정
		if (this.configFilePath.equals(""))
			if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
				this.configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				this.jarPath = "C:\\DeepFinder\\java\\";
				this.jarFile = "C:\\DeepFinder\\java\\DfFilterJNew.jar";
				this.osName = "win";
				this.src_path = "C:\\DeepFinder\\java\\servlet-api.jar";
			} else {
				this.configFilePath = "/usr/local/deepfinder/conf/config.xml";
				this.jarPath = "/usr/local/deepfinder/lib/";
				this.jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
				this.osName = "linux";
				this.src_path = "/usr/local/deepfinder/lib/servlet-api.jar";
			}

		// servlet-api 가 있을경우 경로를 가져옴
		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg("JAR file is changed.");
		System.out.println("JAR file is changed.");
		
		String[] ext_paths = null;
		
		// java.ext.dirs separates entries with ';' on Windows and ':' elsewhere; when the property
		// is undefined the "" default yields one empty entry, which the isDirectory check rejects.
		if ( System.getProperty("os.name").toLowerCase().startsWith("window") ) {
			ext_paths = System.getProperty("java.ext.dirs", "").split(";");
		}
		else {
			ext_paths = System.getProperty("java.ext.dirs", "").split(":");
		}
		
		for ( int i = 0 ; i < ext_paths.length ; i++) {
			if (this.debugMod)
				libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] ext_path :    " + ext_paths[i]);
		}
		for ( int i = 0 ; i < ext_paths.length ; i++) {
			File dir = new File(ext_paths[i]);
			if ( dir.isDirectory() ) {
				if (this.debugMod) {
				    libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] copy servlet file");
				}
				File source = new File(this.src_path);
				// The target name is fixed, so a jar of another name in the same directory does
				// not count as present.
				File dest = new File(ext_paths[i] + "/servlet-api.jar");
				
				// An existing servlet-api.jar is never overwritten, so the copy and the restart
				// notice happen at most once per directory, even across restarts.
				if ( dest.exists() == false ) {
					try {
						FileUtils.copyFile(source , dest);
						// 리부팅 메시지 콘솔에 출력해주기
						String command = "";
								
						if ( System.getProperty("os.name").toLowerCase().startsWith("window") ) {	
						    
						    Runtime runtime = Runtime.getRuntime();
						    Process p = runtime.exec("powershell msg * /SERVER:127.0.0.1 /v DeepFinder is installed.\n  One More Restart WAS Server to complete install.");
						    
						    String line = "";
						    String rst = "";
						    // Reads the command's standard output to its end; rst ends up holding
						    // only the last line.
						    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
						    while ((line=br.readLine())!=null) {
							rst = line;
						    }
						}
						else {
							command = "wall DeepFinder is installed.\n  One More Restart WAS Server to complete install.";
							
							// Command 실행
							Runtime operator = Runtime.getRuntime();
							operator.exec(command);
						}
						
						// The pause sits inside the try, so an interrupt lands in the catch like a
						// failed copy.
						Thread.sleep(2000);
						
						if (this.debugMod)
							libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] copy end !!!!");
						
					} catch (Exception e) {
						if (this.debugMod)
							libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] (Failed)copy servlet file ");
					}
				}
				source = null;
				dest = null;
			}
			dir = null;
		}
	}
}
