/*
 * Runs a desktop Swing tool with a main frame for choosing a mode, an analysis frame for files and
 * folders the user adds, and a prepare frame that lists the music files on a chosen USB drive.
 * Both modes fill one static DefaultTableModel that both tables display. A SwingWorker then hands
 * each row to a DJAnalyze callable on a small fixed thread pool, reports percent progress to its
 * frame's bar, and stops once free disk space falls below a threshold. Prepare mode also gathers
 * per-file JSON records from the callables and writes them as a tab-separated hashes.dat on the
 * drive; a later new-tracks-only scan reads that file to skip the listed files. main has to run
 * its steps in order: platform paths, log, language and data root, instance lock, executable and
 * Java version checks, and finally go, which builds and shows the frames.
 */
package com.garvorio.stanton;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;
import com.jgoodies.looks.plastic.theme.DarkStar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.java.dev.designgridlayout.DesignGridLayout;
import net.java.dev.designgridlayout.LabelAlignment;
import net.tomahawk.ExtensionsFilter;
import net.tomahawk.XFileDialog;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Frames, widgets and settings are static fields, so the nested tasks, listeners and static
 * helpers all share them. The instance created in main is used only to call the non-static build
 * methods and to own the inner classes.
 */
public class Stanton extends JFrame {
	/**
	 * Message bundle chosen by setupLanguage. It stays null until then, and getString falls back
	 * to returning the key itself.
	 */
	static ResourceBundle bundle;
	/**
	 * Background job for the analysis frame. It submits one DJAnalyze callable per table row,
	 * waits for the results in submission order and publishes percent progress, which
	 * AnalyzeAction forwards to apb.
	 */
	class AnalyzeTask extends SwingWorker<Void, Void> {
		/**
		 * Kept as a field so that done can call shutdownNow on the pool that doInBackground
		 * created.
		 */
		private ExecutorService executor;

		/*
	     * Main task. Executed in background thread.
	     */
	    @Override
	    public Void doInBackground() {
	    	// Uses one worker fewer than the processor count, clamped to 1..4. Eight processors
	    	// give 7, which is capped to 4; a single processor gives 0, which is raised to 1.
	    	int     numProcesses = numProcessors-1;
	    	
	    	if (numProcesses < 1)
	    		numProcesses = 1;
	    	if (numProcesses > 4)
	    		numProcesses = 4;
	    	
	        int progress = 0;
	        
	        // Every row in the shared model is submitted, including rows whose status column
	        // already holds text.
	        int numberOfFiles = tableModel.getRowCount();
	        int filesSkipped = 0;

	    	System.out.println("There are "+numberOfFiles+" files for futures...");
	        List<Future<String>> list = new ArrayList<Future<String>>();
	
	        executor = Executors.newFixedThreadPool(numProcesses);
	        boolean isDiskFull = false;
	        // Free space is measured on the volume that holds the data folder and compared with
	        // minMainFreeSpace, which main sets through calcMinFreeSpace at 1 percent.
	        File mainDriveFile = new File(dataPathName);
	        try {
	        	// The check runs before any work starts, after all submissions and again after
	        	// each finished file. isDiskFull marks these throws so the IOException handler
	        	// below can tell them apart from other IO errors.
	        	if (mainDriveFile.getUsableSpace() < minMainFreeSpace){
	            	isDiskFull = true;
        			throw new IOException("Disk is full.");
	        	}
	        	
	        	//Get the table to show the start of the list of files to be analyzed
	        	analysisTable.scrollRectToVisible(analysisTable.getCellRect(0, 0, true));

	        	// set marquee
	        	apb.setIndeterminate(true);
	            // Submission only queues the callables. The fixed pool runs at most numProcesses
	            // of them at a time, and the rest wait their turn.
	            for (int i=0 ; i < numberOfFiles ; i++) {
	                Callable<String> worker = new DJAnalyze(tableModel, i, dataRootPathName);
	                Future<String> submit = executor.submit(worker);
	                list.add(submit);
	                try {
	                	Thread.sleep(10);
	                }
	                catch (InterruptedException e) {
	                	log(e.getMessage());
	        		    e.printStackTrace();
	                }
	            }
	            apb.setIndeterminate(false);
	            // shutdown lets queued callables finish but accepts no new ones. The wait loop
	            // below still blocks on each future in turn.
	            executor.shutdown();
	
	            System.out.println("==>list "+list.size());
	            
	            if (mainDriveFile.getUsableSpace() < minMainFreeSpace){
	            	isDiskFull = true;
        			throw new IOException("Disk is full.");
	            }
	
	            // filesSkipped is always 0 here, so row counts finished futures starting from 1.
	            int row = filesSkipped;
	            for (Future<String> future: list) {
                	// Blocks until this row's callable ends. A callable that threw surfaces here
                	// as ExecutionException, which leaves the loop and skips the completion
                	// dialog.
                	future.get();

                	if (mainDriveFile.getUsableSpace() < minMainFreeSpace){
                    	isDiskFull = true;
                		throw new IOException("Disk is full.");
                	}
                	row++;
                	// Integer percent of futures finished: with 3 files the values are 33, 66 and
                	// then 100.
                	progress = 100*row / numberOfFiles;
                	setProgress(Math.min(progress, 100));
                	try {
                		//keep the table scrolling a few rows ahead so we know the files are being converted
                		int showRow = row + 4;
                		// Scrolls to four rows past the last finished one, clamped to the last
                		// row. With 10 files, row 8 asks for row 12 and is clamped to 9.
                		if (showRow >= numberOfFiles) showRow = numberOfFiles-1; 
                	    analysisTable.scrollRectToVisible(analysisTable.getCellRect(showRow, 0, true));
                	}
                	catch (Exception e) {
                		log(e.getMessage());
        		    	e.printStackTrace();
                	}
                    // Adds at least 100 ms per file to the wait, so 50 files spend 5 seconds or
                    // more in this loop even when every callable has already finished.
                    Thread.sleep(100);
	            }
	            setProgress(100);
	
	            showMessageDialog(getString("message_analyze_complete"));
	        } catch (IOException e) {
	        	log(e.getMessage());
			    e.printStackTrace();
			    // shutdownNow interrupts running callables and drops the queued ones.
			    executor.shutdownNow();
	            if (isDiskFull) {
	            	//Reset all files back to 0%
	            	for (int i=0; i < numberOfFiles; i++){
	            		// Column 1 is the status column. Emptying it also makes the add and remove
	            		// handlers count these rows as not yet done when they recompute the bar.
	            		tableModel.setValueAt("", i, 1);
	            	}
	            	setProgress(0); //reset progress bar.
	            	showMessageDialog(getString("disk_full_message"), JOptionPane.ERROR_MESSAGE);
	            }
	        } catch (InterruptedException e) {
	        	// An interruption ends up here when the back button cancels the task with
	        	// cancel(true). The exception is only logged, and done still runs afterwards.
	        	log(e.getMessage());
			    e.printStackTrace();
	        } catch (ExecutionException e) {
	        	log(e.getMessage());
			    e.printStackTrace();
	        }
	        // Returns the view to the top whatever the outcome was.
	        analysisTable.scrollRectToVisible(analysisTable.getCellRect(0, 0, true));
	        return null;
	    }
	
	    @Override
	    public void done() {
	    	// Runs on the event thread after doInBackground returns or after a cancel. shutdownNow
	    	// is repeated here because a cancelled task can leave callables queued or running.
	    	executor.shutdownNow();
	    	// On Windows this force-kills every djanalyze.exe process by image name. On other
	    	// systems it does nothing.
	    	killDjanalyzeProcesses();
	        Toolkit.getDefaultToolkit().beep();

	    	// Re-enables the four controls that AnalyzeAction disabled when the task started.
	    	analyzeButton.setEnabled(true);
	    	removeButton.setEnabled(true);
	    	addFilesButton.setEnabled(true);
	    	addDirButton.setEnabled(true);
	    	analysisFrame.setCursor(null); //turn off the wait cursor
	    	analysisFrame.repaint();

	    	log("Done!\n");
	    }
	}

	/**
	 * Background job for the prepare frame. It runs one DJAnalyze callable per row with the USB
	 * drive root and a shared result list, then writes the collected entries to the drive's
	 * hashes.dat.
	 */
	class PrepareTask extends SwingWorker<Void, Void> {
		private ExecutorService executor;

		/*
	     * Main task. Executed in background thread.
	     */
	    @Override
	    public Void doInBackground() {
	        // Same processor-based sizing as AnalyzeTask, but capped at 2 workers: 4 processors
	        // give 3, which is capped to 2.
	        int numProcesses = numProcessors-1;
	    	
	    	if (numProcesses < 1)
	    		numProcesses = 1;
	    	if (numProcesses > 2)
	    		numProcesses = 2;

	        executor = Executors.newFixedThreadPool(numProcesses);
	        int progress = 0;
	        String helperLine;

	        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	        int numberOfFiles = tableModel.getRowCount();

	        setProgress(0);
	    	
	    	log("There are "+numberOfFiles+" files to process.");
	    	
	    	// Rebuilds the drive root from the combo entry with its backslashes removed. With the
	    	// empty Windows prefix, an entry such as "E:\" becomes "E:".
	    	String driveUSB = joinPath(usbDrivePrefix, usbDriveCombo.getSelectedItem().toString().replace("\\", ""));
	    	// dataDirUSB is the analysis data folder relative to that drive root.
	    	String dataDirUSB = joinPath(driveUSB, subDataPathName);
	    	File usbDataDir = new File(dataDirUSB);
	    	// Sets minUSBFreeSpace to 1 percent of the drive's total size, never less than 32 MiB.
	    	// calcMinFreeSpace walks up to an existing ancestor, so this works before the data
	    	// folder has been created.
	    	setMinFreeSpace(calcMinFreeSpace(dataDirUSB, MIN_FREE_SPACE_PERCENT_QUIT));
	    	log("USB drive is "+driveUSB+" "+minUSBFreeSpace);
    	
	    	// If mkdirs fails, the failure is only logged and processing continues.
	    	if (!usbDataDir.exists()) {
	    		boolean success = (new File(dataDirUSB)).mkdirs();
	    		if (success) {
	    			log("PT: Directory: " + dataDirUSB + " created");
	    		} else {
	    			log("PT: Directory: " + dataDirUSB + " not created");
	    		}
	    	}

	        List<Future<String>> list = new ArrayList<Future<String>>();
	        // Passed to every callable. After the wait loop its entries are read back by index,
	        // each as a JSONObject with the keys file, md5, last, size and err.
	        ArrayList<JSONObject> helperStrings = new ArrayList<JSONObject>();

	        boolean isDiskFull = false;
	        try {
            	// Same disk-full handling as AnalyzeTask, but measured on the USB data folder
            	// against minUSBFreeSpace.
            	if (usbDataDir.getUsableSpace() < minUSBFreeSpace){
	            	isDiskFull = true;
            		throw new IOException("Disk is full."+usbDataDir.getName()+" "+usbDataDir.getUsableSpace()+" "+minUSBFreeSpace);
            	}

            	//set marquee
            	ppb.setIndeterminate(true);

            	for (int i=0 ; i < numberOfFiles ; i++) {
	                // Unlike the analysis path, this callable also receives the drive root and the
	                // shared helper list.
	                Callable<String> worker = new DJAnalyze(tableModel, i, dataRootPathName, driveUSB, helperStrings);
	                Future<String> submit = executor.submit(worker);
	                list.add(submit);
	                try {
	                	Thread.sleep(10);
	                }
	                catch (InterruptedException e) {
	                	log(e.getMessage());
	                }
	            }
	            ppb.setIndeterminate(false);
	            executor.shutdown();
	            int i = 0;
	            // i counts finished futures. The scroll target is computed before i is
	            // incremented, so it is the previous count plus four, clamped to the last row.
	            for (Future<String> future: list) {
                	future.get();

                	if (usbDataDir.getUsableSpace() < minUSBFreeSpace){
                    	isDiskFull = true;
                		throw new IOException("Disk is full.");
                	}
                	//keep the table scrolling a few rows ahead so we know the files are being converted
                	int row = i + 4;
                	if (row >= numberOfFiles) row = numberOfFiles-1; 
            	    prepareTable.scrollRectToVisible(prepareTable.getCellRect(row, 0, true));

                    Thread.sleep(100);
                    i++;
                	// Percent done after i files: for example, 2 of 5 gives 40.
                	progress = 100 * i / numberOfFiles;
                	setProgress(Math.min(progress, 100));
	            }
	            setProgress(100);
	            prepareTable.scrollRectToVisible(prepareTable.getCellRect(0, 0, true));

	            /* Now write the strings collected to the database */
	            File helperFile = new File(joinPath(driveUSB, helperPathName, "hashes.dat"));
	            // Appends only when a previous hashes.dat exists and new-tracks-only is ticked;
	            // otherwise the file is recreated with a header line. In that mode refreshUSBDrive
	            // reads the file at the same relative path to skip the tracks it lists.
	            boolean append = helperFile.exists() && newTracksOnlyButton.isSelected();
	            try {
	            	// Written as UTF-8, and the version header goes only into a freshly created
	            	// file.
	            	OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(helperFile, append), "UTF-8");
	            	if (!append) {
	            		out.write("Hash Helper v1\n");
	            	}
	            	// Loops up to the row count rather than the list size. If fewer entries were
	            	// collected, get throws, the inner handler logs the error and the next index
	            	// is tried.
	            	for(int k=0; k < numberOfFiles; k++) {
	            		try {
	            			JSONObject helper = helperStrings.get(k);
	            			// Removes every occurrence of the drive root and turns backslashes
	            			// into slashes, giving a drive-relative path. With root "E:",
	            			// "E:\Music\a.mp3" becomes "/Music/a.mp3".
	            			String filepath = ((String) helper.get("file")).replace(driveUSB, "");
	            			filepath = filepath.replace('\\', '/');
	            			// One tab-separated line per record: path, md5, last, size and err. A
	            			// missing key is written as the text null by string concatenation.
	            			helperLine = filepath + "\t"+
	            					helper.get("md5") + "\t"+
	            					helper.get("last") + "\t"+ 
	            					helper.get("size") + "\t"+
	            					helper.get("err") + "\n";
	            			out.write(helperLine);
	            		}
	            		catch (Exception e) {
	            			log(e.getMessage());
	    		    		e.printStackTrace();
	                    }
	            	}
	            	out.close();
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                log(e.getMessage());
	            }

	            showMessageDialog(getString("message_prepare_complete"));
	        } catch (IOException e) {
	        	log(e.getMessage());
			    executor.shutdownNow();
			    // IO errors other than disk full are only logged, and the table and progress bar
			    // keep their current state.
			    if (isDiskFull) {
	            	//Reset all files back to 0%
	            	for (int i=0; i < numberOfFiles; i++){
	            		tableModel.setValueAt("", i, 1);
	            	}
	            	setProgress(0); //reset progress bar.
	            	showMessageDialog(getString("disk_full_message"), JOptionPane.ERROR_MESSAGE);
	            }
	        } catch (InterruptedException e) {
	        	log(e.getMessage());
	        } catch (ExecutionException e) {
	        	log(e.getMessage());
	        }
	        return null;
	    }

	    @Override
	    public void done() {
	    	// The whole cleanup is wrapped so that a failure here still reaches the final log
	    	// line.
	    	try {
		    	executor.shutdownNow();
		    	killDjanalyzeProcesses();
		        Toolkit.getDefaultToolkit().beep();
		        // Restores the two buttons that PrepareAction disabled when it started the task.
		        prepareButton.setEnabled(true);
				refreshButton.setEnabled(true);
		    	prepareFrame.setCursor(null); //turn off the wait cursor
		    	prepareFrame.repaint();
	    	}
	    	catch (Exception e) {
	        	log(e.getMessage());
	    	}
	    	log("Done!\n");
	    }
	}
	/**
	 * Rescans the selected USB drive into the shared table off the event thread, and locks the
	 * prepare frame's buttons until the scan finishes.
	 */
	class ScanUSBTask extends SwingWorker<Void, Void> {
		/*
	     * Main task. Executed in background thread.
	     */
	    @Override
	    public Void doInBackground() {
	    	// usbDriveSelected was set by the start button from the drive prefix and the combo
	    	// entry.
	    	ppb.setString("Scanning " + usbDriveSelected);
	    	ppb.setIndeterminate(true);
	    	//empty table
	    	tableModel.setRowCount(0);
	    	prepareButton.setEnabled(false);
			refreshButton.setEnabled(false);
			// backButton refers to the prepare frame's back button, because buildPrepare assigns
			// the field after buildAnalysis does.
			backButton.setEnabled(false);
			prepareFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			prepareFrame.repaint();
	    	// refreshUSBDrive fills the model and enables prepareButton according to the row
	    	// count, which is why done leaves prepareButton alone.
	    	refreshUSBDrive(usbDriveSelected);
	    	return null;
	    }
	    @Override
	    public void done() {
	    	// A null string puts the bar back to showing its percentage.
	    	ppb.setString(null);
	    	ppb.setIndeterminate(false);
	    	ppb.setValue(0);
	    	refreshButton.setEnabled(true);
	    	backButton.setEnabled(true);
	    	prepareFrame.setCursor(null); //turn off the wait cursor
	    }
	}

	/**
	 * Display names offered by the language prompt in setupLanguage, which maps them to the locale
	 * codes DE, FR, ES and EN.
	 */
	private static String ENGLISH = "English";
	private static String FRENCH = "Francais";
	private static String GERMAN = "Deutsch";
	private static String SPANISH = "Espanol";
	
	/**
	 * The three application frames plus the log frame. Navigation shows one of main, analysis or
	 * prepare and hides the other two.
	 */
	private static JFrame mainFrame = null;
	private static JFrame analysisFrame = null;
	private static JFrame prepareFrame = null;
	private static JFrame logFrame = null;

	/**
	 * Minimum Java version per platform. main copies the matching one into minJavaVersion, and
	 * startup exits when the running version is lower.
	 */
	private static final String  minJavaVersionWin = "1.6.0_27";
	private static final String  minJavaVersionMac = "1.6.0_0";
	private static String  minJavaVersion;
	/**
	 * Below this version a warning offering the download page appears, but only on a run where
	 * setupLanguage had to prompt.
	 */
	private static final String  recommendedJavaVersion = "1.7.0_1";
	private static final String  javaURL = "http://www.oracle.com/technetwork/java/javase/downloads/index.html";
	/**
	 * Prefix joined in front of a drive entry. It is empty on Windows, so the combo entry alone
	 * becomes the path, and /Volumes elsewhere.
	 */
	private static final String  usbDrivePrefixWin = "";
	private static final String  usbDrivePrefixMac = "/Volumes";
	private static String  usbDrivePrefix;
	/**
	 * Filled by getDJversion from the executable's --version output and shown on the main frame.
	 */
	private static String  versionDJString;
	public static long     versionDJMajor;
	
	private static final String  versionString = "Version 1.20.2";
	private static final String  subDataPathName1 = "SCS.4DJ_Database";
	private static final String  subDataPathName2 = "analysis";
	/**
	 * Relative data folder, SCS.4DJ_Database/analysis with the platform separator, placed under
	 * the data root or under a USB drive root.
	 */
	public static final String   subDataPathName = joinPath(subDataPathName1, subDataPathName2);
	/**
	 * hashes.dat sits in the first-level folder on the USB drive, one level above the analysis
	 * data.
	 */
	private static final String  helperPathName = subDataPathName1;
	private static final String  iconLocation = "com/garvorio/stanton/images/scs4_analyze_icon_32x32.png";

	/**
	 * dataPathName is dataRootPathName joined with subDataPathName; main sets it after
	 * setupLanguage.
	 */
	private static String  dataPathName;
	private static String  dataRootPathName;	//folder specified by user
	
	private static  String  programFolder;
	/**
	 * Full path of the djanalyze executable in the working directory. main exits if the file is
	 * missing.
	 */
	public static  String  djanalyzeFile;
	
	/**
	 * Per-user settings folder, under APPDATA on Windows and under the home folder elsewhere. It
	 * holds settings.json, the log file and the instance lock.
	 */
	private static String  settingPathName;

	private static String  usbDriveSelected;
	
	/**
	 * 32 MiB, i.e. 33,554,432 bytes; this is the lowest threshold calcMinFreeSpace ever returns.
	 */
	public static final long MIN_FREE_SPACE = 32*1024*1024;
	/**
	 * Percentages of total drive size: 1 percent stops a running task as disk full, and 10 percent
	 * triggers the warning before a task starts.
	 */
	public static final long MIN_FREE_SPACE_PERCENT_QUIT = 1;
	public static final long MIN_FREE_SPACE_PERCENT_WARN = 10;
	/**
	 * A 90-second timeout, exposed as a value and unit pair.
	 */
	public static final long DJANALYZE_TIMEOUT_VALUE = 90;
	public static final TimeUnit DJANALYZE_TIMEOUT_UNIT = TimeUnit.SECONDS;

	private static JButton     analyzeButton, prepareButton, refreshButton, refreshDriveButton, addFilesButton;
	private static JButton     addDirButton, backButton, removeButton, startButton, clearButton;
	private static JRadioButton prepareRButton = new JRadioButton();
	private static JRadioButton analysisRButton = new JRadioButton();
	/**
	 * Prepare-mode option that skips tracks already listed in the drive's hashes.dat and appends
	 * new entries to that file.
	 */
	private static JCheckBox   newTracksOnlyButton = new JCheckBox("", false);
	
	/**
	 * The current tasks. The back buttons check isDone to decide whether to ask before cancelling.
	 */
	private static PrepareTask  prepareTask;
	private static AnalyzeTask  analyzeTask;
	
	/**
	 * Shared by analysisTable and prepareTable. Each table removes the third column from its view
	 * only, so the model still holds it.
	 */
	private static DefaultTableModel tableModel;	//format of entries will be (filename, status, md5 hash)
	
	private static JTable       analysisTable, prepareTable;
	private static JComboBox<String>    usbDriveCombo;
	private static JProgressBar ppb, apb;

	private static JTextArea logTextArea = null;
	private static JScrollPane logScrollPane;
	/**
	 * Gray level for table backgrounds: 110 gives RGB(110,110,110) behind white text.
	 */
	private int     tableColor = 110;
	
	/**
	 * Opened by buildLog. It stays null until then, or if opening fails, and log checks for that
	 * before writing.
	 */
	static PrintWriter logFileWrite = null;

	/**
	 * Set from availableProcessors in main and used to size both task pools.
	 */
	private static int     numProcessors = 1;

	/**
	 * Byte thresholds below which the tasks stop as disk full. main and PrepareTask recompute them
	 * from the drive size.
	 */
	public static long minMainFreeSpace = MIN_FREE_SPACE;
	public static long minUSBFreeSpace = MIN_FREE_SPACE;
	/**
	 * Set only when setupLanguage had to prompt, so the recommended-Java warning appears just on
	 * that run.
	 */
	private static boolean firstRun = false;
	
	/**
	 * Resolved relative to this class's package; the value is null if the image is not found.
	 */
	private static final ImageIcon stantonIcon = createImageIcon("images/stanton_logo.png", "stanton logo");
	private static final ImageIcon quickIcon = createImageIcon("images/quickgrid_logo.png", "QuickGrid logo");

	/**
	 * Builds the main frame: logos, version labels, the analysis/prepare radio pair, the USB drive
	 * combo with its option, and the start and refresh buttons. It must run after getDJversion so
	 * the version label has text.
	 */
	public void buildMain(DesignGridLayout layout) {
		layout.labelAlignment(LabelAlignment.RIGHT);
		layout.withoutConsistentWidthAcrossNonGridRows();

		JLabel stantonIconLabel = new JLabel(stantonIcon);
		JLabel quickIconLabel = new JLabel(quickIcon);

		JLabel versionLabel = new JLabel(versionString);
		JLabel versionDJLabel = new JLabel("DJAnalyze: "+versionDJString);
		
		layout.row().grid().empty(1);
		layout.row().grid().add(stantonIconLabel).empty(3).add(quickIconLabel);
		layout.row().right().add(versionLabel);
		layout.row().right().add(versionDJLabel);
		layout.row().right().add(new JLabel("Java: "+ System.getProperty("java.version")));

        analysisRButton.setText(getString("analysisRBText"));
        analysisRButton.setMnemonic(KeyEvent.VK_B);
        analysisRButton.setSelected(true);
        analysisRButton.addActionListener(new RadioAction());
        prepareRButton.setText(getString("prepareRBText"));
        prepareRButton.setMnemonic(KeyEvent.VK_B);
        prepareRButton.setSelected(false);
        prepareRButton.addActionListener(new RadioAction());
        newTracksOnlyButton.setText(getString("newTracksOnlyString"));

        Color c = new Color(84, 84, 84);
        analysisRButton.setBackground(c);
        prepareRButton.setBackground(c);
        newTracksOnlyButton.setBackground(c);
        
        c = new Color(255, 255, 255);
        analysisRButton.setForeground(c);
        prepareRButton.setForeground(c);
        newTracksOnlyButton.setForeground(c);
        
        // Grouping makes the two radio buttons mutually exclusive. RadioAction then enables the
        // drive controls only in prepare mode.
        ButtonGroup group = new ButtonGroup();
        group.add(analysisRButton);
        group.add(prepareRButton);
		layout.row().grid().add(analysisRButton);
		layout.row().grid().add(prepareRButton);
        
		usbDriveCombo = new JComboBox<String>();
		// The drive controls start disabled to match the default analysis selection.
		usbDriveCombo.setEnabled(false);
		newTracksOnlyButton.setEnabled(false);
		// Fills the combo from the external drive lister while the frame is built;
		// refreshDriveButton repeats this on demand.
		getDrives();
		layout.row().grid().add(usbDriveCombo).add(newTracksOnlyButton).empty();

		startButton = new JButton(getString("startString"));
		startButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Analysis mode clears any previous list, then warns if the data root has at most
				// 10 percent (and at least 32 MiB) free. Answering No keeps the main frame on
				// screen.
				if (analysisRButton.isSelected()) {
					tableModel.setRowCount(0);  //clear the table
					apb.setValue(0);
					
					if (!warnMinFreeSpace(dataRootPathName))
						return;
					
					analysisFrame.setVisible(true);
					prepareFrame.setVisible(false);
					mainFrame.setVisible(false);
				}
				else if (prepareRButton.isSelected()) {
					// The raw combo entry is joined to the prefix: /Volumes plus STICK gives
					// /Volumes/STICK.
					usbDriveSelected = joinPath(usbDrivePrefix, usbDriveCombo.getSelectedItem().toString());
					if (!warnMinFreeSpace(usbDriveSelected))
						return;
					
					analysisFrame.setVisible(false);
					prepareFrame.setVisible(true);
					mainFrame.setVisible(false);
					// A new worker is created each time, because a SwingWorker runs only once.
					ScanUSBTask task = new ScanUSBTask();
					task.execute();
				}
			}
		});
		startButton.setToolTipText(getString("startTipString"));
		startButton.setEnabled(true);

		refreshDriveButton = new JButton(getString("refreshDriveString"));
		refreshDriveButton.setToolTipText(getString("refreshDriveTipString"));
		refreshDriveButton.setEnabled(true);
		refreshDriveButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getDrives();
			}
		});

		layout.row().bar().left(refreshDriveButton).right(startButton);
	}	
	/**
	 * Builds the analysis frame: a sortable table on the shared model, a progress bar, and buttons
	 * to go back, add files or folders, remove the selection and start analysis.
	 */
	public void buildAnalysis(DesignGridLayout layout) {
		layout.labelAlignment(LabelAlignment.RIGHT);
		layout.withoutConsistentWidthAcrossNonGridRows();

		JLabel stantonIconLabel = new JLabel(stantonIcon);
		JLabel quickIconLabel = new JLabel(quickIcon);

		JLabel versionLabel = new JLabel(versionString);

		layout.row().grid().empty(1);
		layout.row().bar().left(stantonIconLabel).right(quickIconLabel);
		layout.row().bar().right(versionLabel);
		
		addFilesButton = new JButton(getString("addFilesButtonString"));
		addFilesButton.addActionListener(new AddAction());
		addFilesButton.setToolTipText(getString("addFilesTipString"));
		addFilesButton.setEnabled(true);

		addDirButton = new JButton(getString("addDirButtonString"));
		addDirButton.addActionListener(new AddAction());
		addDirButton.setToolTipText(getString("addDirTipString"));
		addDirButton.setEnabled(true);

		removeButton = new JButton(getString("removeString"));
		removeButton.setToolTipText(getString("removeTipString"));
		removeButton.setActionCommand(getString("removeString"));
		removeButton.setEnabled(false);

		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selected rows come in ascending view order. Removing from the last one first
				// keeps the earlier view indices pointing at the same rows, and each index is
				// converted to a model index because the table may be sorted.
				int[] rows = analysisTable.getSelectedRows();

				for (int i=rows.length-1 ; i >= 0 ; i--) {
					log("i="+i+" removing row # "+rows[i]);
					tableModel.removeRow(analysisTable.convertRowIndexToModel(rows[i]));
				}
				//update the progress bar
				int count = tableModel.getRowCount();
				// Recomputes the bar as the share of rows whose status is filled: 4 rows with 1
				// filled give 25.
				int filesSkipped = 0;
				for (int i=0 ; i < count ; i++) {
					if (!tableModel.getValueAt(i, 1).toString().isEmpty()) 
						filesSkipped++;
				}
				// With no rows left this is 0.0/0, which is NaN as a double and casts to 0.
				apb.setValue((int) (100.0*filesSkipped / count));
				
				//Disable the analyze button if there are no files to analyze
				if (count == 0) {
					analyzeButton.setEnabled(false);
				}
			}
		});
		
		//Allows tooltips for the filenames
        analysisTable = new JTable(tableModel) {
          @Override
          public boolean isCellEditable(int rowIndex, int colIndex) {
             return false;   //Disallow the editing of any cell
          }

          @Override
          public Component prepareRenderer(TableCellRenderer renderer,int rowIndex, int colIndex) {
             // Sets each cell's tooltip to its row's filename. getValueAt takes view indices here,
             // so the tooltip follows the row as it is displayed after sorting.
             Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
             if (c instanceof JComponent) {
                JComponent jc = (JComponent)c;
                jc.setToolTipText(getValueAt(rowIndex, 0).toString());
             }
             return c;
          }
        };
        // Remove is enabled exactly while at least one row is selected.
        analysisTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        	@Override
        	public void valueChanged(ListSelectionEvent e) {
        		int index = analysisTable.getSelectedRow();
        		if (index >= 0) {
        			removeButton.setEnabled(true);
        		}
        		else {
        			removeButton.setEnabled(false);
        		}
        	}
        	});
        analysisTable.setAutoCreateRowSorter(true);
        analysisTable.setPreferredScrollableViewportSize(new Dimension(400, 70));
        analysisTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); 
        analysisTable.setFillsViewportHeight(true);
        analysisTable.setFont(new Font("Dialog", Font.PLAIN, 11));
        analysisTable.setModel(tableModel);
		Color c = new Color(tableColor, tableColor, tableColor);
		analysisTable.setBackground(c);
		c = new Color(255, 255, 255);
		analysisTable.setForeground(c);
        // Hides the Md5 column from view; the model still has it at index 2.
        analysisTable.removeColumn(analysisTable.getColumnModel().getColumn(2));
        JScrollPane listScrollPane = new JScrollPane(analysisTable);

		layout.row().grid().add(listScrollPane);
		
		apb = new JProgressBar(0, 100);
		apb.setValue(0);
		apb.setStringPainted(true);
		layout.row().grid().add(apb);
				
		backButton = new JButton(getString("backFilesString"));
		backButton.setToolTipText(getString("backTipString"));
		backButton.setEnabled(true);

		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// If analysis is still running, asks first. Answer 0 is the first button, Yes.
				// Cancelling interrupts doInBackground, and done then does the cleanup.
				if ((analyzeTask != null) && !analyzeTask.isDone()) {
					int answer = showConfirmDialog(getString("message_interrupt"), JOptionPane.WARNING_MESSAGE);
					if (answer == 0) {
						analyzeTask.cancel(true);
						analyzeTask = null;
						apb.setValue(0);
						analysisFrame.setVisible(false);
						prepareFrame.setVisible(false);
						mainFrame.setVisible(true);
					}
				}
				else {
					analysisFrame.setVisible(false);
					prepareFrame.setVisible(false);
					mainFrame.setVisible(true);
				}
			}
		});
		analyzeButton = new JButton(getString("analyzeString"));
		analyzeButton.setToolTipText(getString("analyzeTipString"));
		// Stays disabled until AddAction finds at least one row.
		analyzeButton.setEnabled(false);
		analyzeButton.addActionListener(new AnalyzeAction());

		layout.row().grid()
			.add(backButton).empty()
			.add(addDirButton).add(addFilesButton).add(removeButton).add(analyzeButton);
	}
	/**
	 * Builds the prepare frame on the same model, with single selection, a progress bar and back,
	 * refresh and prepare buttons.
	 */
	public void buildPrepare(DesignGridLayout layout) {
		layout.labelAlignment(LabelAlignment.RIGHT);
		layout.withoutConsistentWidthAcrossNonGridRows();
		
		JLabel stantonIconLabel = new JLabel(stantonIcon);
		JLabel quickIconLabel = new JLabel(quickIcon);

		JLabel versionLabel = new JLabel(versionString);

		layout.row().grid().empty(1);
		layout.row().bar().left(stantonIconLabel).right(quickIconLabel);
		layout.row().bar().right(versionLabel);
		
		prepareTable = new JTable(tableModel) {
		  @Override
		  public boolean isCellEditable(int rowIndex, int colIndex) {
	          return false;   //Disallow the editing of any cell
	       }
		};
        prepareTable.setAutoCreateRowSorter(true);
        prepareTable.setPreferredScrollableViewportSize(new Dimension(400, 70));
        //TODO: Do we need to be able to select multiple files to copy?
        prepareTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
        prepareTable.setFillsViewportHeight(true);
        prepareTable.setFont(new Font("Dialog", Font.PLAIN, 11));
        prepareTable.setModel(tableModel);
		Color c = new Color(tableColor, tableColor, tableColor);
		prepareTable.setBackground(c);
		c = new Color(255, 255, 255);
		prepareTable.setForeground(c);
        prepareTable.removeColumn(prepareTable.getColumnModel().getColumn(2));
        JScrollPane listScrollPane = new JScrollPane(prepareTable);

		layout.row().grid().add(listScrollPane);
		
		ppb = new JProgressBar(0, 100);
		ppb.setValue(0);
		ppb.setStringPainted(true);
		layout.row().grid().add(ppb);
		
		// Overwrites the backButton field set by buildAnalysis. The analysis frame keeps its own
		// button and listener; only the field now refers to this one.
		backButton = new JButton(getString("backFilesString"));
		backButton.setToolTipText(getString("backTipString"));
		backButton.setEnabled(true);

		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((prepareTask != null) && !prepareTask.isDone()) {
					int answer = showConfirmDialog(getString("message_interrupt"), JOptionPane.WARNING_MESSAGE);
					if (answer == 0) {
						prepareTask.cancel(true);
						prepareTask = null;
						ppb.setValue(0);
						analysisFrame.setVisible(false);
						prepareFrame.setVisible(false);
						mainFrame.setVisible(true);
					}
				}
				else {
					analysisFrame.setVisible(false);
					prepareFrame.setVisible(false);
					mainFrame.setVisible(true);
				}
			}
		});

		prepareButton = new JButton(getString("prepareString"));
		prepareButton.setToolTipText(getString("prepareTipString"));
		// Enabled by refreshUSBDrive, or by AddAction, once the table has rows.
		prepareButton.setEnabled(false);
		prepareButton.addActionListener(new PrepareAction());

		refreshButton = new JButton(getString("refreshString"));
		refreshButton.setToolTipText(getString("refreshTipString"));
		refreshButton.setEnabled(true);
		refreshButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ScanUSBTask task = new ScanUSBTask();
				task.execute();
			}
		});
		
		layout.row().grid()
			.add(backButton).empty().add(refreshButton).add(prepareButton);
	}

	/**
	 * Builds the log window and opens the log file in the settings folder. setupLog calls this,
	 * and main calls setupLog before the language and data folders are set up.
	 */
	public void buildLog(DesignGridLayout layout) {
		layout.labelAlignment(LabelAlignment.RIGHT);
		layout.withoutConsistentWidthAcrossNonGridRows();

		logTextArea = new JTextArea();
		logTextArea.append("DJAnalyze Log\n=============\n");
		logScrollPane = new JScrollPane(logTextArea);
		layout.row().grid().add(logScrollPane);

		clearButton = new JButton("Clear Log");
		clearButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				logTextArea.setText("");
				// Clearing the text area leaves the log file untouched; the clear itself is then
				// logged.
				log("Log: We pressed clear");
			}
		});
		
		layout.row().grid().add(clearButton);
		
		try {
			Date date = new Date();

			String logName = joinPath(settingPathName, "quickgrid.log");
	    	// FileWriter without append recreates the file on each start. The PrintWriter has no
	    	// auto-flush, so lines may stay buffered until the shutdown hook closes it.
	    	FileWriter outFile = new FileWriter(logName);
	    	logFileWrite = new PrintWriter(outFile); 
	    	logFileWrite.println("-----------------------------------------------------------");
	    	logFileWrite.println(date.toString());
		} catch (IOException e1) {
			log(e1.getMessage());
		    e1.printStackTrace();
		}
		
		// The hook closes the log file when the JVM exits, including exits through System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	logFileWrite.close();
		    }
		}));
	}
	/**
	 * Starts a PrepareTask and copies its progress into ppb.
	 */
	class PrepareAction implements java.awt.event.ActionListener, PropertyChangeListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Disable the buttons while the task is running
			prepareFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			prepareButton.setEnabled(false);
			refreshButton.setEnabled(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	
			// Instances of javax.swing.SwingWorker are not reusuable, so
            // we create new instances as needed.
            prepareTask = new PrepareTask();
            // The listener is registered before execute, so the first progress event is already
            // observed.
            prepareTask.addPropertyChangeListener(this);
            prepareTask.execute();
		}
		
		/*
		 * Invoked when task's progress property changes.
		 */
		@Override
	    public void propertyChange(PropertyChangeEvent evt) {
	        // Only the progress property is copied; the state changes that SwingWorker also fires
	        // are ignored.
	        if ("progress" == evt.getPropertyName()) {
	            int progress = (Integer) evt.getNewValue();
	            ppb.setValue(progress);
	        }
	    }
	}
	
	/**
	 * Starts an AnalyzeTask and copies its progress into apb.
	 */
	class AnalyzeAction implements java.awt.event.ActionListener, PropertyChangeListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Disable the buttons while the task is running
			analysisFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			analyzeButton.setEnabled(false);
			removeButton.setEnabled(false);
			addFilesButton.setEnabled(false);
			addDirButton.setEnabled(false);

			// Instances of javax.swing.SwingWorker are not reusuable, so
            // we create new instances as needed.
            analyzeTask = new AnalyzeTask();
            analyzeTask.addPropertyChangeListener(this);
            analyzeTask.execute();
		}
		@Override
	    public void propertyChange(PropertyChangeEvent evt) {
	        if ("progress" == evt.getPropertyName()) {
	            int progress = (Integer) evt.getNewValue();
	            apb.setValue(progress);
	        }
	    }
	}

	/**
	 * Shared by the add-files and add-folder buttons. It opens a native file dialog, adds one file
	 * or a folder's music files (recursively) to the table, then refreshes the progress share and
	 * enables analysis.
	 */
	class AddAction implements java.awt.event.ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Events from any other source are ignored.
			if ((e.getSource() != addDirButton) && (e.getSource() != addFilesButton)) {
				return;
			}
			XFileDialog dlg = new XFileDialog(analysisFrame);
			String content = null, folder = null;
			if (e.getSource() == addFilesButton) {
	            // Extensions offered by the dialog filter: mp3, mp4, m4a, wav, aif and aiff.
	            ArrayList<String> audioExtensions = new ArrayList<String>();
	            audioExtensions.add("mp3");
	            audioExtensions.add("mp4");
	            audioExtensions.add("m4a");
	            audioExtensions.add("wav");
	            audioExtensions.add("aif");
	            audioExtensions.add("aiff");
	             ExtensionsFilter extFilter = new ExtensionsFilter("Audio Files", audioExtensions);
	            dlg.addFilters(extFilter);
				
	            dlg.setTitle(getString("addFilesString"));
	            content = dlg.getFile();
	            folder = dlg.getDirectory();
			    log("APP>>: current Dir: "+folder+"/"+content);
			}
			else {
				dlg.setTitle(getString("addDirString"));
				// For folders only content is set. folder stays null, and new File(null, content)
				// then uses content alone.
				content = dlg.getFolder();
			    log("APP>>: current Dir: "+content);
			}

			dlg.dispose(); //hide the awt filedialog
			
			// null means the dialog was cancelled.
			if (content != null) {			//We have selected some files
				analysisFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				File selected = new File(folder, content);
				log("AddAction: filename: "+selected.getName());
				if (e.getSource() == addDirButton) {
					// A three-character absolute path is a drive root such as C:\. Scanning one
					// needs confirmation, and any answer other than Yes aborts.
					if (selected.getAbsolutePath().length() == 3) {
						int answer = showConfirmDialog(getString("examine1")+" "+selected.getAbsolutePath()+" "+getString("examine2"), JOptionPane.WARNING_MESSAGE);
						if (answer != 0) {
							analysisFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							return;
						}
					}
					// Adds the accepted music files recursively, with no skip list.
					getFiles(selected, tableModel);
				}
				else
					tableModel.addRow(new Object[]{selected, "", ""});
				
				analysisFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				//update the progress bar
				int count = tableModel.getRowCount();
				log("AddAction: analysisTable model row count = "+count);
				int filesSkipped = 0;
				
				for (int i=0 ; i < count ; i++) {
					if (!tableModel.getValueAt(i, 1).toString().isEmpty()) {
						filesSkipped++;
					}
				}
				// Same share computation as after a removal. New rows have an empty status, so
				// they lower the percentage.
				apb.setValue((int) (100.0*filesSkipped / count));
				// Also enables prepareButton, which belongs to the prepare frame.
				if (count > 0) {
					analyzeButton.setEnabled(true);
					prepareButton.setEnabled(true);
				}
				else {
					log("AddAction: No valid music files in directory "+selected.getName());
				}
			}
		}
    }
	/**
	 * Keeps the drive combo and the new-tracks option enabled only while prepare mode is selected.
	 */
	class RadioAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			log("RadioAction: ActionPerformed: "+e.getActionCommand());
	        if (analysisRButton.isSelected()) {
	        	log("RadioAction: We have selected ANALYSIS");
	        	usbDriveCombo.setEnabled(false);
	        	newTracksOnlyButton.setEnabled(false);
	        }
	        else if (prepareRButton.isSelected()) {
	        	log("RadioAction: We have selected PREPARE");
	        	usbDriveCombo.setEnabled(true);
	        	newTracksOnlyButton.setEnabled(true);
	        }
	    }
	}

	/**
	 * Each message goes to standard output, to the log window and, once buildLog has opened it, to
	 * the log file. It requires logTextArea, which buildLog creates.
	 */
	static void log(String text) {
        System.out.println("Logged: " + text);
        logTextArea.append(text + "\n");

        try {
	    	if (logFileWrite != null)
	            logFileWrite.println(text);
        } 
        catch (Exception e) {
        	log(e.getMessage());
		    e.printStackTrace();
        }
    }

	static void showMessageDialog(String msg) {
		showMessageDialog(msg, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Shows a dialog with one localized OK button. ERROR_MESSAGE selects the error title and any
	 * other type the generic one; a fresh JFrame serves as parent.
	 */
	static void showMessageDialog(String msg, int type) {
        String[] buttonOptions = new String[] { getString("button_ok") };
        String title;
        if (type == JOptionPane.ERROR_MESSAGE) {
        	title = getString("title_error"); 
        }
        else {
        	title = getString("title_message");
        }
        JOptionPane.showOptionDialog(new JFrame(), msg, title, JOptionPane.DEFAULT_OPTION, type, null, buttonOptions, buttonOptions[0]);
	}
	
	/**
	 * Returns the index of the chosen button: 0 for Yes, 1 for No, and JOptionPane.CLOSED_OPTION
	 * (-1) when the dialog is closed. Callers compare with 0 or 1, so closing counts as No for the
	 * back buttons but as Yes for warnMinFreeSpace.
	 */
	static int showConfirmDialog(String msg, int type) {
        String[] buttonOptions = new String[] { getString("button_yes"), getString("button_no") };
        String title;
        if (type == JOptionPane.ERROR_MESSAGE) {
        	title = getString("title_error"); 
        }
        else if (type == JOptionPane.WARNING_MESSAGE) {
        	title = getString("title_warning"); 
        }
        else {
        	title = getString("title_message");
        }
        return JOptionPane.showOptionDialog(new JFrame(), msg, title, JOptionPane.YES_NO_OPTION, type, null, buttonOptions, buttonOptions[0]);
	}

	/**
	 * Startup order matters: the look and feel comes before other Swing use, platform paths before
	 * the settings folder, the log before language selection, the language before localized text,
	 * and the instance lock and executable check before the frames are built.
	 */
	public static void main(String[] args) {
		Stanton app = new Stanton();
		Runtime  runtime = Runtime.getRuntime();
		numProcessors = runtime.availableProcessors();

		String os = System.getProperty("os.name");
	    String jv = System.getProperty("java.version");

	    //Note: Do not call UIManager class before setLookAndFeel is called
	    Plastic3DLookAndFeel.setPlasticTheme(new DarkStar());
	    
        try {
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
            System.out.println("Look and feel: "+UIManager.getLookAndFeel()); 
            System.out.println("Defaults: "+UIManager.getDefaults()); 
        }
        catch (Exception ex) {
        	log("Problems with Look & Feel: "+ex.getMessage());
        }

        // Executables and the drive lister are looked up in the working directory.
        programFolder = System.getProperty("user.dir");
        // The platform choice rests only on whether os.name contains Windows. Every other system
        // gets the extension-less executable, the home folder and the /Volumes prefix.
        if (os.contains("Windows")) {
        	djanalyzeFile = joinPath(programFolder, "djanalyze.exe");
        	settingPathName = joinPath(System.getenv("APPDATA"), "Stanton");
        	minJavaVersion = minJavaVersionWin;
        	usbDrivePrefix = usbDrivePrefixWin;
        }
        else {
        	djanalyzeFile = joinPath(programFolder, "djanalyze");
        	settingPathName = joinPath(System.getProperty("user.home"), "Stanton");
        	minJavaVersion = minJavaVersionMac;
        	usbDrivePrefix = usbDrivePrefixMac;
        }
        System.out.println("Go: djanalyze location: "+djanalyzeFile);
        File file = new File(djanalyzeFile);
        // This runs before a language is set, so the dialog shows the raw key dj_missing as its
        // text.
        if (!file.exists()) {
        	showMessageDialog(getString("dj_missing"), JOptionPane.ERROR_MESSAGE);
        	System.exit(0);
        }
           
        try {
	    	File path = new File(settingPathName);
	    	if ( !path.exists()) {
	    		path.mkdirs();
	    	}
        }
        catch (Exception e) {
        	log(e.getMessage());
        	JOptionPane.showMessageDialog(new JFrame(), "Unable to create directory at "+settingPathName);
        	System.exit(0);
        }
        
        //settingPathName is now in place. We can now write our log to user folder
        app.setupLog(false);
	    log("Number of processors available to the Java Virtual Machine: "+numProcessors);
	    log("OS:"+os+"  Java:"+jv);
	    
	    log("QG:"+versionString);
	    log("Go: djanalyze location: "+djanalyzeFile);

	    // Default data root; setupLanguage replaces it from settings.json or from the user's
	    // choice.
	    dataRootPathName = settingPathName;
	    setupLanguage();
	    try {
	    	// Creates the analysis data folder under the chosen root. A false result from mkdirs
	    	// is not checked; only an exception leads to exit.
	    	dataPathName = joinPath(dataRootPathName, subDataPathName);
	    	File userDataPath = new File(dataPathName);
	    	if ( !userDataPath.exists()) {
	    		userDataPath.mkdirs();
	    	}
	    }
	    catch (Exception e) {
	    	log(e.getMessage());
	    	JOptionPane.showMessageDialog(new JFrame(), "Unable to create user data directory at "+dataPathName);
	    	System.exit(0);
	    }
	    //Make sure that I am the only Quickgrid instance
	    singleInstanceTest();
	    
		// Runs the executable with --version. Any failure shows an error and exits, so the frames
		// are only built once a version has been read.
		getDJversion(); //Read the DJAnalyze version and ensure that we can run the executable
		
		//Check the minimum Java Version
        String[] buttonOptions = new String[] { getString("button_update_java"), getString("button_cancel") };

		URI uri = URI.create(javaURL);

	   	// Below the platform minimum the program always exits, after optionally opening the
	   	// download page.
	   	if (!checkMinJavaVersion(jv)) {
	        int choice = JOptionPane.showOptionDialog(new JFrame(), "<html>"+getString("message_java_version")+minJavaVersion+" "+
	        			getString("message_java_version_required"),
	        			getString("title_error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, buttonOptions, buttonOptions[0]);
	       	
	        if (choice == 0) {
	        	if (Desktop.isDesktopSupported()) {
	      		  	try {
	      		  		Desktop.getDesktop().browse(uri);
	      		  	} catch (IOException e) {
	      		  	log(e.getMessage());
	      		    e.printStackTrace();
	      		  	}
	      		}     		
			}
	        System.exit(0);
	    }
		
	    // Ask if the user wants to install the recommended version of Java, but allow him to continue which may crash the program
	    // in unknown ways.
	   	if (!checkRecommendedJavaVersion(jv) && firstRun) {
	        // Reached only when the running version is below the recommended one and setupLanguage
	        // prompted on this run. Choosing Update opens the page and exits; Cancel continues.
	        int choice = JOptionPane.showOptionDialog(new JFrame(), 
	        		"<html>"+getString("message_java_version_7_required_1")+"<br>"+
	        		"<FONT COLOR=\"#A0C0FF\">"+javaURL+"</FONT> "+getString("message_java_version_7_required_2")+"</html>",
	        		getString("title_warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
	        		null, buttonOptions, buttonOptions[0]);
	       	
	        if (choice == 0) {
	        	if (Desktop.isDesktopSupported()) {
	      		  	try {
	      		  		Desktop.getDesktop().browse(uri);
	      		  	} catch (IOException e) {
	      		  	log(e.getMessage());
	      		    e.printStackTrace();
	      		  	}
	      		}     		
	        	System.exit(0);
			}
	    }
	    
        // Sets the 1 percent disk-full threshold for the data drive. A 500 GB drive gives 5 GB,
        // while a 2 GB drive's 20 MB is raised to 32 MiB.
        minMainFreeSpace = calcMinFreeSpace(dataPathName, MIN_FREE_SPACE_PERCENT_QUIT);

		app.go();
       
		log("main: userDataPath="+dataPathName+" minFreeSpace(MB)="+(minMainFreeSpace/1024/1024));
        log("main: settingPathName="+settingPathName);
        log("main: programFolder="+programFolder);
	}

	//If parent is empty, do not append to it
	public static String joinPath(String parent, String child) {
		// An empty parent yields just the child, so the empty Windows prefix leaves a drive entry
		// as it is: ("", "E:") gives "E:", while ("/Volumes", "STICK") gives "/Volumes/STICK".
		if (parent.isEmpty()) {
			File joinedFile = new File(child);
			return joinedFile.getPath();
		}
		File parentFile = new File(parent);
		File joinedFile = new File(parentFile, child);
	    return joinedFile.getPath();
	}
	/**
	 * Join three path elements
	 */
	public static String joinPath(String p1, String p2, String p3) {
		// Joins left to right, so each extra element becomes a child of the path built so far.
		return joinPath(joinPath(p1, p2), p3);
	}
	public static String joinPath(String p1, String p2, String p3, String p4) {
		return joinPath(joinPath(p1, p2, p3), p4);
	}
	
	/**
	 * Parses the given java version consisting of up to 3 ints separated with a dot and an optional _update part.
	 * It then is coded into a single int value that can be used for easier comparisions: The lowest byte will contain the update version.
	 * The remaining three bytes will contain the dot separated digits.
	 * @param jver	The version string provided by the "java.version" property
	 * @return parsed version. Unavailable parts will be 0.
	 */
	private static int parseJavaVersion(String jver) {
    	// Packs major<<24, minor<<16, micro<<8 and update together with OR. "1.6.0_27" gives
    	// 16777216 + 393216 + 27 = 17170459, and "1.7.0_1" gives 17235969, so plain integer
    	// comparison orders versions as long as each part is below 256.
    	int ver = 0;
    	
		//We get it in two parts: before and after _
    	String [] underscoreParts = jver.split("\\_"); 
    	// The update is read only when exactly one underscore splits the string; without one the
    	// update is 0. parseInt throws on a part that is not numeric.
    	if (underscoreParts.length == 2){
        	ver |= Integer.parseInt(underscoreParts[1]);
    	}
    	
    	//Here we get the first part in up to 3 parts separated by dots
    	String [] dotParts = underscoreParts[0].split("\\.");
    	if (dotParts.length >= 3){
        	ver |= (Integer.parseInt(dotParts[2]) << 8);
    	}

    	if (dotParts.length >= 2){
        	ver |= (Integer.parseInt(dotParts[1]) << 16);
    	}
    	if (dotParts.length >= 1){
        	ver |= (Integer.parseInt(dotParts[0]) << 24);
    	}
    	
    	return ver;
	}

	/**
	 * @param jver	The version string provided by the "java.version" property
	 * @return true if the version is at least the minimum version
	 */
	private static boolean checkMinJavaVersion(String jver) {
    	int ver = parseJavaVersion(jver);
    	
    	int minVer = parseJavaVersion(minJavaVersion); 
    	// The comparison is inclusive, so exactly 1.6.0_27 passes on Windows.
    	if (ver >= minVer) {
    		return true;
    	} 
    	
    	return false;
	}

	private static boolean checkRecommendedJavaVersion(String jver) {
    	int ver = parseJavaVersion(jver);
    	
    	int minVer = parseJavaVersion(recommendedJavaVersion); 
    	if (ver >= minVer) {
    		return true;
    	} 
    	
    	return false;
	}

	private static void getDJversion() {
		//First get version
		try {
			// Runs the executable with --version and reads its standard output line by line.
			Process process = Runtime.getRuntime().exec(new String[] {djanalyzeFile, "--version"});
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line;
	        while ((line=input.readLine()) != null) {
        		int ver = Integer.parseInt(line, 16);
        		versionDJString = (byte) (ver>>>24) + "." +(byte) (ver >>> 16) +"."+(byte) (ver>>>8) +"."+(byte) ver; 
        		versionDJMajor = (byte) (ver>>>24); //get the version major ID
	        }
	        log("versionstring="+(versionDJString)+ " Major ID "+versionDJMajor);
	        input.close();
		}
		catch(Exception err) {
			err.printStackTrace();
	    	log("getDJversion: IO fail error: "+err.getMessage());
			//We probably could not execute the process
        	showMessageDialog(getString("dj_missing"), JOptionPane.ERROR_MESSAGE);
		    
        	System.exit(0);
		}
	}
	private static RandomAccessFile randomFile;	//holds the single instance lock as long as the program runs
	private static void singleInstanceTest() {
		try {
			// The lock file sits in the settings folder. Its handle stays open in randomFile, so
			// the lock lasts until the process exits.
			randomFile = new RandomAccessFile(settingPathName+"/singleton.class", "rw");
		    FileChannel channel = randomFile.getChannel();
	
		    // tryLock returns null when another process holds the lock, meaning a second instance
		    // is running. Errors while opening the file are only logged, and startup continues.
		    if (channel.tryLock() == null) {
		    	showMessageDialog(getString("one_instance"), JOptionPane.ERROR_MESSAGE);
		    	System.exit(0);
		    }
		}
		catch (Exception e) {
			log(e.getMessage());
		    e.printStackTrace();
		}
	}

	/**
	 * Reads the language and data root from settings.json. Any failure ends up in the handler,
	 * which prompts for both and rewrites the file: a missing or malformed file, a missing key, or
	 * a data root that no longer exists.
	 */
	private static void setupLanguage() {

		String filename = joinPath(settingPathName, "settings.json");
		
		//First check if there is a setting file and read the language and data folder from it
		String language = "EN";
		JSONParser parser = new JSONParser();
		
		try {
			 JSONObject jsonObject = (JSONObject) parser.parse(new FileReader(filename));

			 language = (String) jsonObject.get("language");
			 dataRootPathName = (String) jsonObject.get("dataRootPathName");
			 log("read "+filename+" "+language+" "+dataRootPathName);
			 File userDataPath = new File(dataRootPathName);
		    	
			 if ( !userDataPath.exists()) {
				 //Fall back to asking the user if specified dataRootPathName does not exist
				 throw (new FileNotFoundException("FileNotFoundException"));
			 }
	            
		     // Loaded only after the folder check, so a stale data root makes the user choose the
		     // language again as well.
		     bundle = ResourceBundle.getBundle("com.garvorio.stanton.bundle.Messages", new Locale(language));
		}
		catch (Exception e) {
			Object[] selectionValues = { ENGLISH, FRENCH, GERMAN, SPANISH };
			String initialSelection = ENGLISH;

			Object selection = JOptionPane.showInputDialog( null, "Language", "Select Language", 
									  			JOptionPane.QUESTION_MESSAGE, null, selectionValues, initialSelection);

			// Closing the prompt counts as choosing English.
			if (selection == null) {
				language = ENGLISH;
			}
			else
				language = selection.toString(); 
			
			if (language.equals(GERMAN)) {
				language = "DE";
			}
			else if (language.equals(FRENCH)) {
				language = "FR";
			}
			else if (language.equals(SPANISH)) {
				language = "ES";
			}
			else {
				language = "EN";
			}
			bundle = ResourceBundle.getBundle("com.garvorio.stanton.bundle.Messages", new Locale(language));
			
			// Yes opens a folder chooser. No, closing the dialog, or cancelling the chooser all
			// fall back to the settings folder as the data root.
			int answer = showConfirmDialog(getString("selectDataFolder"), JOptionPane.QUESTION_MESSAGE);
			if (answer == 0) {
				JFileChooser fc = new JFileChooser();

		        fc.setDialogTitle(getString("selectDataFolder"));
		        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		        int retval = fc.showOpenDialog(new JFrame());
		        if (retval == JFileChooser.APPROVE_OPTION) {
		        	dataRootPathName = fc.getSelectedFile().getAbsolutePath();
		        }
		        else {
		        	dataRootPathName = settingPathName;
		        }
			}
			else { //No or Cancel
				dataRootPathName = settingPathName;
			}

			//write the file
			@SuppressWarnings("unchecked")
			JSONObject obj = new JSONObject();
			// Stores the locale code rather than the display name, so the next start can pass it
			// straight to Locale.
			obj.put("language", language);
			obj.put("dataRootPathName", dataRootPathName);
			try {
				FileWriter file = new FileWriter(filename);
				file.write(obj.toJSONString());
				file.flush();
				file.close();
			} catch (IOException e1) {
			     e1.printStackTrace();
			}
			log("write "+filename+" "+language+" "+dataRootPathName);
			// Marks this run as a first run for the recommended-Java check in main.
			firstRun = true;
		}
	}

	/**
	 * Fills the drive combo from an external lister in the program folder: usbdisk.exe on Windows,
	 * listusb.sh elsewhere. Each output line becomes one entry; on Windows only the characters at
	 * indices 24 and 25 are kept.
	 */
	private static void getDrives() {
        try {
        	usbDriveCombo.removeAllItems();
        	// execute the drive lister and read its output line by line
        	List<String> command = new ArrayList<String>();

    		String os = System.getProperty("os.name");
            String usbLister;
            if (os.contains("Windows"))
            	usbLister = joinPath(programFolder, "usbdisk.exe");
            else
            	usbLister = joinPath(programFolder, "listusb.sh");

            command.add(usbLister);
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr means lines the lister writes there are read and added just like
            // stdout lines.
            pb.redirectErrorStream(true);//read stdout and stderr from same stream
            Process p = pb.start();
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));//stdout
	        String line;
	        while ((line=input.readLine()) != null) {
	            System.out.println("out = "+line);
        		String drive;
        		// A Windows line shorter than 26 characters throws here. The handler logs it, and
        		// the remaining lines are not read.
        		if (os.contains("Windows"))
        			drive = line.substring(24, 26);
        		else
        			drive = line;
        		usbDriveCombo.addItem(drive);
	        }
	        input.close();
        }
        catch (Exception err) {
        	err.printStackTrace();
        	log(err.getMessage());
        }
    }

	/*
	 * Setup Log a Frame. Separate to allow re-visibility when the main frame is closed.
	 */
	public void setupLog(Boolean show) {
		// Closing the log window ends the program, as closing any of the other frames does.
		logFrame = new JFrame("Log");
		logFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel logPanel = new JPanel();
		DesignGridLayout logLayout = new DesignGridLayout(logPanel);
		logLayout.labelAlignment(LabelAlignment.RIGHT);
		logLayout.withoutConsistentWidthAcrossNonGridRows();
        
		buildLog(logLayout);
		logFrame.add(logPanel);
		logFrame.pack();
		logFrame.setLocation(500, 250);
		logFrame.setSize(700, 500);
		// main passes false, so the log window starts hidden.
		logFrame.setVisible(show);
	}
	/*
	 * Setup Main, Analyze and Prepare Frames.
	 */
	public void go() {
		// Creates the main, analysis and prepare frames and the shared table model, builds each
		// frame's widgets, and shows only the main frame.
		mainFrame = new JFrame(getString("mainFrameString"));
		analysisFrame = new JFrame(getString("analysisFrameString"));
		prepareFrame = new JFrame(getString("prepareFrameString"));
		// Loaded by its full classpath location through the system class loader, whereas the logo
		// icons are resolved relative to this class.
		URL url = ClassLoader.getSystemResource(iconLocation);
		Image img = Toolkit.getDefaultToolkit().createImage(url);

		mainFrame.setIconImage(img);
		analysisFrame.setIconImage(img);
		prepareFrame.setIconImage(img);
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		analysisFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		prepareFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel top = new JPanel();
		JPanel analyzePanel = new JPanel();
		JPanel preparePanel = new JPanel();
		DesignGridLayout layout = new DesignGridLayout(top);
		DesignGridLayout layoutAnalysis = new DesignGridLayout(analyzePanel);
		DesignGridLayout layoutPrepare = new DesignGridLayout(preparePanel);

		top.setName("TOP");
		analyzePanel.setName(getString("analysis"));
		preparePanel.setName(getString("prepare"));

		layout.labelAlignment(LabelAlignment.RIGHT);
		layout.withoutConsistentWidthAcrossNonGridRows();
		layoutAnalysis.labelAlignment(LabelAlignment.RIGHT);
		layoutAnalysis.withoutConsistentWidthAcrossNonGridRows();
		layoutPrepare.labelAlignment(LabelAlignment.RIGHT);
		layoutPrepare.withoutConsistentWidthAcrossNonGridRows();

		// The model has to exist before the build methods run, because they bind both tables to
		// it. Columns are filename (0), status (1) and Md5 (2).
		tableModel = new DefaultTableModel();
		tableModel.addColumn(getString("filename"));
		tableModel.addColumn(getString("status"));
		tableModel.addColumn("Md5");

		//Setup the buttons and fields for each frame
      	buildMain(layout);
		buildAnalysis(layoutAnalysis);
		buildPrepare(layoutPrepare);

    	int width = 850;
    	int xPosition = 200;
    	mainFrame.add(top);
    	mainFrame.pack();
		
    	mainFrame.setLocation(xPosition,  200);
    	mainFrame.setSize(width, 310);
    	mainFrame.setResizable(false);
    	mainFrame.setVisible(true);

		analysisFrame.add(analyzePanel);
		analysisFrame.pack();
		analysisFrame.setLocation(xPosition, 250);
		analysisFrame.setSize(width, 500);
		analysisFrame.setMinimumSize(new Dimension(width, 500));
		analysisFrame.setVisible(false);
    	
		prepareFrame.add(preparePanel);
		prepareFrame.pack();
		prepareFrame.setLocation(xPosition, 250);
		prepareFrame.setSize(width, 500);
		prepareFrame.setMinimumSize(new Dimension(width, 500));
		prepareFrame.setVisible(false);
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	protected static ImageIcon createImageIcon(String path, String description) {
		URL imgURL = Stanton.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/**
	 * In new-tracks-only mode, reads records from the drive's hashes.dat and passes them to
	 * getFiles so it can skip files already listed. Without the option or without the file,
	 * songRecords stays null.
	 */
	private void refreshUSBDrive(String drive) {
		log("Action: Getting all files in "+drive);
		ArrayList<SongRecord> songRecords = null;
		if (newTracksOnlyButton.isSelected()) {
			//Read DB
			File file = new File(drive, joinPath(subDataPathName1, "hashes.dat"));
			if (file.exists()) {
				songRecords = SongRecord.readHelperFiles(file, drive);
			}
		}
		getFiles(new File(drive), tableModel, songRecords);
		int numberOfFiles = tableModel.getRowCount();
		log("Prepare Action: numberOfFiles="+numberOfFiles);
		if (numberOfFiles == 0) {
			prepareButton.setEnabled(false);
		}
		else {
			prepareButton.setEnabled(true);
		}
	}

	private static void getFiles(File folder, DefaultTableModel model) {
		getFiles(folder, model, null);
	}
	
	/**
	 * Walks the folder recursively. Each file MusicFilter accepts is added as a row with an empty
	 * status and hash unless it already appears in songRecords, and each subdirectory the filter
	 * does not reject is descended into. Rows here hold the path string, while AddAction adds
	 * single files as File objects.
	 */
	private static void getFiles(File folder, DefaultTableModel model, ArrayList<SongRecord> songRecords) {
		// listFiles returns null for a non-directory or an unreadable folder, which ends this
		// branch.
		if (folder.listFiles() == null)
	        return;
		File[] files = folder.listFiles();
		
		MusicFilter musicFilter = new MusicFilter();
		
		for (int j = 0; j < files.length; j++) {
			if (musicFilter.acceptFile(files[j])) {
				//add each file to the table
				//check that file is not already in the song records
				SongRecord record = new SongRecord(files[j]);
				if (!record.existsInSongRecords(songRecords))
					model.addRow(new Object[]{files[j].getPath(), "", ""});
				else
					log ("getFiles: Skipped analyzed "+files[j]);
			}		
			if (files[j].isDirectory()) {
				if (musicFilter.rejectDirectory(files[j])) {
					//skip (do not parse/add files in conflicting folders)
					log("getFiles: Skipped directory "+files[j]);
				}
				else {
					getFiles(files[j], model, songRecords);
				}
			}
		}
	}

   /**
    * Returns the hex MD5 of the named file, or the string ABORTED after logging any failure, so
    * callers never receive an exception.
    */
   public static String md5hash(String s) {
	   try {
		   return getMD5Checksum(s);
	   }
	   catch (Exception e) {
		   e.printStackTrace();
		   log("md5hash: error: "+e.getMessage());
		   return "ABORTED";
	   }
	}

    // Hex-encodes the MD5 digest of the file
    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        String result = "";
        
        for (int i=0; i < b.length; i++) {
            // Adding 0x100 before formatting forces three hex digits, and substring(1) drops the
            // leading 1, leaving two zero-padded digits: byte 0x0a becomes 266, then "10a", then
            // "0a". A 16-byte digest gives 32 characters.
            result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }

    public static byte[] createChecksum(String filename) throws Exception {
        InputStream fis =  new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        // Reads 1024-byte chunks until end of stream (-1) and feeds only the bytes actually read
        // into the digest.
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();
        return complete.digest();
    }
 
    /**
     * Force-kills the external processes by image name on Windows only; on other systems nothing
     * is run.
     */
    private static void killDjanalyzeProcesses() {
    	Runtime runtime = Runtime.getRuntime();
    	try {
    		String os = System.getProperty("os.name");
       		if (os.contains("Windows")) {
       			runtime.exec("taskkill /IM djanalyze.exe /f");
       		}
        } catch (IOException e) {
        	log(e.getMessage());
		    e.printStackTrace();
		}
    }

    /**
     * Warns when usable space is at or below 10 percent of the drive (and at least 32 MiB). Only
     * an explicit No (answer 1) returns false; Yes or closing the dialog lets the caller continue.
     */
    private static boolean warnMinFreeSpace(String fileName) {
		long minSpace = calcMinFreeSpace(fileName, MIN_FREE_SPACE_PERCENT_WARN);
		File file = new File(fileName);
		if (file.getUsableSpace() <= minSpace) {
			int answer = showConfirmDialog("["+fileName+"] "+getString("message_warn_min_space"), JOptionPane.WARNING_MESSAGE);
			if (answer == 1) {
				return false;
			}
		}
		return true;
    }

    private static long calcMinFreeSpace(String fileName, long minFreeSpacePercent) {
    	File file = new File(fileName);
    	// Climbs from the absolute path to the nearest existing ancestor, because getTotalSpace
    	// reports 0 for a path that does not exist.
    	File drive = file.getAbsoluteFile();
    	while (!drive.exists() && drive.getParentFile() != null) drive = drive.getParentFile();
    	// A percentage of the total size in bytes, with MIN_FREE_SPACE as the lower limit. 64 GB
    	// at 1 percent is 640 MB, while 1 GB at 1 percent is 10 MB and is raised to 32 MiB.
    	long minSpace = drive.getTotalSpace()*minFreeSpacePercent/100;
    	if (MIN_FREE_SPACE > minSpace) minSpace = MIN_FREE_SPACE;
    	return minSpace;
    }
    /**
     * Sets only minUSBFreeSpace; main assigns minMainFreeSpace directly.
     */
    public static void setMinFreeSpace(long minFreeSpace) {
    	minUSBFreeSpace = minFreeSpace;
    }
    /**
     * Looks the key up in bundle. When bundle is still null or the key is absent, the exception is
     * swallowed and the key itself is returned, so untranslated keys appear as they are.
     */
    public static String getString(String str) {
    	try {
			return bundle.getString(str);
		}
		catch (Exception e) {
			return str;
		}
    }
}
