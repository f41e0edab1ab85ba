/*
 * Runs one song's analysis as a Callable. It hashes the file named in a table row and looks for
 * existing .sar/.sek/.wfv results under an MD5-derived directory on the main drive, and on a USB
 * drive if one is given. When one drive already holds a current version, it copies the results to
 * the other drive; otherwise it starts the external analyzer with a kill timer based on file size.
 * The row's status column is written before and after the work, and in USB mode a JSON record of
 * the file is appended to a shared list whatever the outcome.
 */
package com.garvorio.stanton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javax.swing.table.DefaultTableModel;

import org.json.simple.JSONObject;

public class DJAnalyze implements Callable<String> {
	
    /**
     * Row source and status sink: column 0 of row index is read as the file path, and column 1
     * receives the status text.
     */
    private final DefaultTableModel dtm;
    private final int index;
    private final String mainPath;
    private final String usbPath;
    /**
     * Shared with other tasks, and each call appends one record to it under a lock; null, as set
     * by the three-argument constructor, turns the records off.
     */
    private final ArrayList<JSONObject> helperStrings;
    
    public DJAnalyze(DefaultTableModel dtm, int index, String mainPath) {
        this.index = index;
        this.dtm = dtm;
        this.mainPath = mainPath;
        // A null usbPath makes call check and write only the main drive.
        this.usbPath = null;
        this.helperStrings = null;
    }

    public DJAnalyze(DefaultTableModel dtm, int index, String mainPath, String usbPath, ArrayList<JSONObject> helperStrings) {
        this.index = index;
        this.dtm = dtm;
        this.mainPath = mainPath;
        this.usbPath = usbPath;
        this.helperStrings = helperStrings;
    }

		@Override
		public String call() throws Exception {
			
				String status = "status_analyzing";
				String fname = dtm.getValueAt(index, 0).toString();
				// The checksum names the result files: its first two characters pick a
				// subdirectory under mainPath and subDataPathName, and the remaining characters
				// form the base name, so a sum starting "ab" lands in subdirectory "ab".
				String md5 = Stanton.getMD5Checksum(fname);
				int exitValue = 0;
    
        try {
            String mainFilePath = Stanton.joinPath(mainPath, Stanton.subDataPathName, md5.substring(0, 2));
            File mainSar = new File(Stanton.joinPath(mainFilePath, md5.substring(2)) + ".sar");
            String outputPath = null;
            Stanton.log(index + " " + fname + " " + mainPath + " " + usbPath );
						if (usbPath == null) {
						    // A .sar counts as current only if its major version is at least
						    // Stanton.versionDJMajor; an older or missing one leads to a new
						    // analysis.
						    if (mainSar.exists() && SongRecord.getSarMajorVersion(mainSar) >= Stanton.versionDJMajor) {
	                status = "already_present";
	            } else {
	                outputPath = mainPath;
	            }
						} else {
	            String usbFilePath = Stanton.joinPath(usbPath, Stanton.subDataPathName, md5.substring(0, 2));
	            File usbSar = new File(Stanton.joinPath(usbFilePath, md5.substring(2)) + ".sar");
	            // Current USB results are copied to the main drive, and current main results to
	            // the USB drive; outputPath is set only when neither exists or the copy fails, so
	            // the analyzer runs and writes to the USB drive.
	            if (usbSar.exists() && SongRecord.getSarMajorVersion(usbSar) >= Stanton.versionDJMajor) {
	                if (!copyAnalyzedFiles(usbFilePath, mainFilePath, md5.substring(2))) {
	                    outputPath = usbPath;
	                } else {
	                    status = "copy_to_maindrive";
	                }
	            } else if (mainSar.exists() && SongRecord.getSarMajorVersion(mainSar) >= Stanton.versionDJMajor) {
	                if (!copyAnalyzedFiles(mainFilePath, usbFilePath, md5.substring(2))) {
	                    outputPath = usbPath;
	                } else {
	                    status = "copy_to_usb";
	                }
	            } else {
	                outputPath = usbPath;     
	            }
	        }
	        // Shows the interim status (analyzing, already present or a copy message) before the
	        // possibly long analyzer run.
	        dtm.setValueAt(Stanton.getString(status), index, 1);
        
        	
					if (outputPath != null) {
						
            ArrayList<String> command = new ArrayList<String>();
            command.add(Stanton.djanalyzeFile);
            command.add(fname);
            command.add(outputPath);
            command.add(md5);
            // From major version 3 onward the analyzer also receives the -p4 option.
            if (Stanton.versionDJMajor >= 3L ) {
                command.add("-p4");
            }
            
            Thread.sleep(100);
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr into stdout lets the single reader below drain both, so the child
            // cannot stall on a full error pipe.
            pb.redirectErrorStream(true);
            
						final Process process = pb.start();			            
            
            // Kill the analyzer if it runs longer than the size-based timeout
            long timeout = DJAnalyze.calcTimeout(fname) * 1000L;
            Timer timer = new Timer();
            timer.schedule( new TimerTask() {
            		@Override
            		public void run() {
            		process.destroy();
            		}
            }, timeout );            
            
						BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
						
            String line;
            // Reading to end of stream before waitFor keeps the child's output buffer from filling
            // and blocking it.
            while ((line = input.readLine()) != null) {
                System.out.println(line);
            }
            
            input.close();
            
            exitValue = process.waitFor();
            // Cancelling after waitFor stops the pending kill task and the timer's thread.
            timer.cancel();
            
            Thread.sleep(200);
            if (exitValue != 0) {
                // The exit code travels as the exception message, so the generic catch below can
                // turn it into a status key.
                throw new Exception(Integer.toString(exitValue));
            } else {

                if (usbPath != null) {
                		String usbFilePath = Stanton.joinPath(usbPath, Stanton.subDataPathName, md5.substring(0, 2));
                    // A fresh USB analysis is mirrored to the main drive; a failed copy is only
                    // printed by copyAnalyzedFiles and leaves the success status unchanged.
                    DJAnalyze.copyAnalyzedFiles(usbFilePath, mainFilePath, md5.substring(2));
                }
                status = "success_message";
            }
					}
            
        } catch (TimeoutException e) {
            Stanton.log(e.getMessage());
            e.printStackTrace();
            status = "interrupted";
        } catch (InterruptedException e) {
            e.printStackTrace();
            Stanton.log(e.getMessage());
            status = "interrupted";
        } catch (Exception e) {
            Stanton.log(e.getMessage());
            e.printStackTrace();
            try {
                // A numeric message, as thrown for a non-zero exit, becomes a key such as
                // "message3" for exit code 3; any other message fails parseInt and yields
                // "failed".
                status = "message" + Integer.parseInt(e.getMessage());
            } catch (Exception x) {
                Stanton.log(x.getMessage());
                status = "failed";
            }
        } finally {
            // Runs on every outcome, so in USB mode each file gets one record; err is the
            // analyzer's exit code, or 0 when no analyzer ran.
            if (helperStrings != null) {
                JSONObject helperString = new JSONObject();
                File file = new File(fname);
                helperString.put("file", fname);
                helperString.put("md5", md5);
                helperString.put("last", String.valueOf(file.lastModified()));
                helperString.put("size", String.valueOf(file.length()));
                helperString.put("err", exitValue);
                // Parallel tasks share the list, so adds are serialized on the list itself.
                synchronized (helperStrings) {
                    helperStrings.add(helperString);
                }
            }
        }
        // The final status overwrites the interim one in column 1 and is also the Callable's
        // result.
        dtm.setValueAt(Stanton.getString(status), index, 1);      
		return status;
 		
	}
	
		/**
		 * Copies the .sar, .sek and .wfv files with the given base name from srcDir to dstDir,
		 * creating dstDir first if needed. It returns true only when all three copies finish; on
		 * the first IOException it returns false, and any files already copied stay in place.
		 */
		public static Boolean copyAnalyzedFiles(String srcDir, String dstDir, String fname) {
			    try {
					    File checkDestDir = new File(dstDir);
					    if (! checkDestDir.exists()) {
					        if (checkDestDir.mkdirs()) {
				            Stanton.log("Directory: " + checkDestDir + " created");
					        };
					    }
			        copy(new File(Stanton.joinPath(srcDir, fname) + ".sar"), new File(Stanton.joinPath(dstDir, fname) + ".sar"));
			        copy(new File(Stanton.joinPath(srcDir, fname) + ".sek"), new File(Stanton.joinPath(dstDir, fname) + ".sek"));
			        copy(new File(Stanton.joinPath(srcDir, fname) + ".wfv"), new File(Stanton.joinPath(dstDir, fname) + ".wfv"));
			    } catch (IOException ioe) {
			        ioe.printStackTrace();
			        return false;
			    }
			    return true;
		}
		
			/**
			 * Copies source into dest in 1 KB chunks, replacing any existing content; the nested
			 * finally closes the output stream even if closing the input throws.
			 */
			public static void copy(File source, File dest) throws IOException {
		    if (!dest.exists())
		        dest.createNewFile();
		    InputStream in = null;
		    OutputStream out = null;
		    try {
		        in = new FileInputStream(source);
		        out = new FileOutputStream(dest);
		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
		    } finally {
		        try {
		            if (in != null)
		                in.close();
		        } finally {
		            if (out != null)
		                out.close();
		        }
		    }
			}
			
			// 	Calculate time in sec. i.e = Filesize (Mb) x 90 / 5
			//	Less then 90 sec. is 90sec.
			public static long calcTimeout(String fileName) {
				File file = new File(fileName);
				// Counts whole megabytes, truncated: a 50 MB file gives 50 × 90 / 5 = 900 seconds,
				// while a file under 1 MB gives 0 and is raised to the DJANALYZE_TIMEOUT_VALUE
				// minimum.
				long len = file.length() / 1024L / 1024L;
				len *= 90;
				len /= 5;
				if (len < Stanton.DJANALYZE_TIMEOUT_VALUE) len = Stanton.DJANALYZE_TIMEOUT_VALUE;
				return len;
			}

}
