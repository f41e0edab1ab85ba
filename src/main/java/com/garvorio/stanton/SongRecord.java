/*
 * Holds one song's path, MD5, modification time, size and analyzer error code, either parsed from
 * a tab-separated helper-file line or taken from a File on disk. readHelperFiles turns a whole
 * helper file into records, and existsInSongRecords matches a record against such a list by path
 * and size. The static version readers inspect a .sar file header, and DJAnalyze compares the
 * resulting major version with Stanton.versionDJMajor.
 */
package com.garvorio.stanton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SongRecord {
		
		public String name;
		public String md5;
		public long date;
		public long size;
		public long err;
		
		public SongRecord(String line, String drive) {
			this.parseLine(line, drive);
		}
		
		public SongRecord(File file) {
			this.name = file.getPath();
			this.date = file.lastModified();
			this.size = file.length();
		}
		
		/**
		 * Expects path, MD5, date, size and error code in that order, with the path stored
		 * relative to drive. A short or non-numeric line prints the exception and leaves the later
		 * fields at null or 0; for example, three columns set only name, md5 and date.
		 */
		public void parseLine(String line, String drive) {
			try {
				String[] elements = line.split("\t");
				this.name = Stanton.joinPath(drive, elements[0]);
				this.md5 = elements[1];
				this.date = Long.valueOf(elements[2]);
				this.size = Long.valueOf(elements[3]);
				this.err = Long.valueOf(elements[4]);
			} catch(Exception e) {
				e.printStackTrace();
			}			
		}
		
		/**
		 * Overloads rather than overrides Object.equals, and ignores MD5 and date, so a file with
		 * changed content but the same size still matches.
		 */
		public boolean equals(SongRecord record) {
			if (this.name.equals(record.name) && this.size == record.size) {
				return true;
			}
			return false;
		}
		
		public boolean equals(String name, long size) {
			if ((this.name == null ? name == null : this.name.equals(name)) && this.size == size) {
				return true;
			}
			return false;
		}
		
		public static ArrayList<SongRecord> readHelperFiles(File file, String drive) {
				
				ArrayList<SongRecord> songRecords = new ArrayList<SongRecord>();
				
				try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            try {
								// The first line is a header and is discarded; records read before
								// a mid-file error are kept.
								String line = reader.readLine(); // Skip header
								while ((line = reader.readLine()) != null) {
										songRecords.add(new SongRecord(line, drive));
				            Stanton.log("Found record of " + line);
			            }
            } catch (Exception e) {
                e.printStackTrace();
            }
            reader.close();
            fis.close();
            
        } catch (Exception e) {
					// A file that cannot be opened is logged, and an empty list is returned.
					Stanton.log(e.getMessage());
        }
				
				return songRecords;
		}
		

		public boolean existsInSongRecords(ArrayList<SongRecord> records) {
				if (records == null) {
				    return false;
				}
				try {
            for (SongRecord record : records) {
                if (this.equals(record)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception, such as one from a null element, stops the scan and gives false.
            Stanton.log(e.getMessage());
        }
        return false;
		}
		
		public static byte[] getSarVersion(File file) {
        RandomAccessFile in = null;
        final int VERSION_LENGTH = 4;
        final byte[] versionBytes = new byte[VERSION_LENGTH];
        try {
            in = new RandomAccessFile(file.getAbsoluteFile(), "r");
            in.seek(0);
            byte[] header = new byte[8];
            in.read(header);
            // The version is read only when the first eight bytes are "version" plus a NUL: a
            // 4-byte int is skipped and the next four bytes are returned. Any other header, or an
            // I/O error, leaves all four bytes zero, which reads as major version 0.
            if (new String(header).equals("version" + '\000')) {
                in.readInt();
                in.read(versionBytes);
            }
        } catch (Exception e) {
            Stanton.log(e.getMessage());
        } finally {
			    	try {
			    	    in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			    } 
			    return versionBytes;
    }
    
    public static int getSarMajorVersion(File file) {
    		byte[] versionBytes = getSarVersion(file);
    		// The last of the four version bytes is the major version, widened as a signed byte,
    		// so values above 127 come out negative.
    		return versionBytes[3];
    }
    
}
