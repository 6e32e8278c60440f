/*
 * Generates a configured number of test package directories, each holding an ADI.XML filled in
 * from a skeleton template, a byte copy of a skeleton DTD, and symbolic links to shared movie,
 * preview and poster files. The constructor loads settings from a properties file into instance
 * fields. run() then walks package numbers upward from startNum and calls writeMetadata, writeDTD
 * and createSymLink for each one, appending one line per package to a log in the destination
 * directory. Metadata placeholders are replaced by per-package names, asset IDs from createID, and
 * the configured sizes, checksums and license dates.
 */
package com.evtario.pbuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

//
//  A class to create 'N' Packages
//
public class PackageBuilder {
		/**
		 * These initializers stay in effect only when the configuration file cannot be opened or
		 * read; otherwise init() overwrites every one of them, using the same values as defaults
		 * for absent keys.
		 */
		private String destinationDir	   = "/hd2/migrate";
		private String fileSourceDir	   = "/usr/local/n2bb/simulators/pbuilder/skeleton";
		private String adiSkeleton		   = "/usr/local/n2bb/simulators/pbuilder/skeleton/ADI.XML";
		private String dtdSkeleton		   = "/usr/local/n2bb/simulators/pbuilder/skeleton/ADI.DTD";
		private String moviefile		   = "movie.mpg";
		private String moviefilesize	   = "12345";
		private String moviefilechecksum   = "54321";
		private String posterfile		   = "poster.bmp";
		private String posterfilesize 	   = "1234";
		private String posterfilechecksum  = "54321";
		private String previewfile		   = "preview.mpg";
		private String previewfilesize	   = "1234";
		private String previewfilechecksum = "54321";
		private String licensewindowstart  = "2005-10-01";
		private String licensewindowend    = "2006-09-30";
		private String startNum			   = "1000";
		/**
		 * Overwritten by the constructor argument after init() has run.
		 */
		private int num_packages		   = 1;

		/**
		 * Asset-type codes passed to createID; each becomes the final digit of the generated ID.
		 */
		private final static int PACKAGE = 1;
		private final static int TITLE 	 = 2;
		private final static int MOVIE 	 = 3;
		private final static int PREVIEW = 4;
		private final static int POSTER  = 5;
		
		/**
		 * Placeholder tokens that writeMetadata searches for in each skeleton line; each token
		 * string equals its constant's name.
		 */
		private final static String PACKAGE_NAME 			= "PACKAGE_NAME";
		private final static String PACKAGE_ASSET_ID 		= "PACKAGE_ASSET_ID";
		private final static String TITLE_ASSET_NAME		= "TITLE_ASSET_NAME";
		private final static String TITLE_ASSET_ID 			= "TITLE_ASSET_ID";
		private final static String MOVIE_ASSET_NAME   		= "MOVIE_ASSET_NAME";
		private final static String MOVIE_ASSET_ID 	   		= "MOVIE_ASSET_ID";
		private final static String MOVIE_ASSET_FILESIZE    = "MOVIE_ASSET_FILESIZE";
		private final static String MOVIE_ASSET_CHECKSUM    = "MOVIE_ASSET_CHECKSUM";
		private final static String MOVIE_ASSET_FILENAME    = "MOVIE_ASSET_FILENAME";
		private final static String PREVIEW_ASSET_NAME 		= "PREVIEW_ASSET_NAME";
		private final static String PREVIEW_ASSET_ID	 	= "PREVIEW_ASSET_ID";
		private final static String PREVIEW_ASSET_FILESIZE  = "PREVIEW_ASSET_FILESIZE";
		private final static String PREVIEW_ASSET_CHECKSUM  = "PREVIEW_ASSET_CHECKSUM";
		private final static String PREVIEW_ASSET_FILENAME  = "PREVIEW_ASSET_FILENAME";
		private final static String POSTER_ASSET_NAME 		= "POSTER_ASSET_NAME";		
		private final static String POSTER_ASSET_ID 		= "POSTER_ASSET_ID";		
		private final static String POSTER_ASSET_FILESIZE   = "POSTER_ASSET_FILESIZE";
		private final static String POSTER_ASSET_CHECKSUM   = "POSTER_ASSET_CHECKSUM";	
		private final static String POSTER_ASSET_FILENAME   = "POSTER_ASSET_FILENAME";

		private final static String LICENSE_WINDOW_START   = "LICENSE_WINDOW_START";
		private final static String LICENSE_WINDOW_END     = "LICENSE_WINDOW_END";
		

    //
    //  Receive number of packages
    //
	PackageBuilder(int num_packages) {
		// Configuration is loaded before the count is stored. A failed load only prints a message,
		// so construction still succeeds with the field defaults.
		this.init();
		this.num_packages = num_packages;
	}
    
    //
    //	Read Property File
    //
	private void init() {
		// The config path comes from the PropertyFile system property, for example
		// -DPropertyFile=/path/app.conf, with a fixed path as fallback.
		String property = System.getProperties().getProperty("PropertyFile", "/usr/local/n2bb/simulators/packagebuilder/conf/PackageBuilder.conf");
		Properties props = new Properties();
		
			try (FileInputStream in = new FileInputStream(property)) { props.load(in);
				 
				 this.destinationDir	  = props.getProperty("destination","/hd2/migrate");
				 this.fileSourceDir       = props.getProperty("filesourcedir", "/usr/local/n2bb/simulators/pbuilder/skeleton");
				 // Both skeleton names resolve relative to filesourcedir, so changing that key
				 // moves both skeletons as well as the movie, preview and poster sources that
				 // run() links to.
				 this.adiSkeleton         = this.fileSourceDir + File.separator + props.getProperty("adiskeletonfile", "ADI.XML");
				 this.dtdSkeleton         = this.fileSourceDir + File.separator + props.getProperty("dtdskeletonfile", "ADI.DTD");
				 this.moviefile	          = props.getProperty("moviefile", "movie.mpg");
				 this.moviefilesize       = props.getProperty("moviefilesize", "12345");
				 this.moviefilechecksum   = props.getProperty("moviefilechecksum", "54321");
				 this.posterfile	      = props.getProperty("posterfile", "poster.bmp");
 				 this.posterfilesize      = props.getProperty("posterfilesize", "1234");
				 this.posterfilechecksum  = props.getProperty("posterfilechecksum", "54321");
				 this.previewfile	      = props.getProperty("previewfile", "preview.mpg");
 				 this.previewfilesize     = props.getProperty("previewfilesize", "1234");
				 this.previewfilechecksum = props.getProperty("previewfilechecksum", "54321");
				 this.startNum            = props.getProperty("startnum", "1000");
				 this.licensewindowstart  = props.getProperty("licensewindowstart", "2005-10-01");
				 this.licensewindowend    = props.getProperty("licensewindowend", "2006-09-30");
			}
			catch (FileNotFoundException fnf) {	System.out.println("Configuration File '" + property + "' Not found; "); }
			catch (IOException ioe){ System.out.println("IO Exception reading configuration file "); }	
			// Printed whether or not loading succeeded.
			System.out.println("System Initialized");
		
	}

	//
	//	Create 'N' Package Directories & Metadata & DTD & Symlinks to movies/preview & poster 
	//   
    public void run() {
    	
    	// Parsed outside the try, so a non-numeric startnum throws NumberFormatException out of
    	// run(). Packages are numbered idx through idx+num_packages-1; startnum 1000 with 3
    	// packages gives Package1000, Package1001 and Package1002.
    	int idx = Integer.parseInt(this.startNum);
    	
        // Every package links to these same three source files.
        String moviepathname   = this.fileSourceDir + File.separator + this.moviefile;
        String previewpathname = this.fileSourceDir + File.separator + this.previewfile;
        String posterpathname  = this.fileSourceDir + File.separator + this.posterfile;

    	String packagename = null;
    	File   dest = null;				
    	// The log is opened before any directory is made, so if destinationDir does not exist yet
    	// the FileWriter throws, the catch below prints the trace, and no package is built. An
    	// existing log is truncated.
    	File   log = new File(this.destinationDir + File.separator + "PackageBuilder.log");
    	FileWriter lwtr = null;
    	
    	try {	
    		lwtr = new FileWriter(log);
    		
	    	// Create each Package Directory <destination>/Package{index}
	    	for (int i = idx; i < idx + this.num_packages; i++) { 	
	
	    		packagename = this.destinationDir + File.separator + "Package" + i;
	    		System.out.println("Creating " + packagename);

	    		dest = new File(packagename);
	    		// mkdirs also creates missing parents. An existing directory is reused, and its
	    		// ADI.XML and ADI.DTD are overwritten.
	    		if (!dest.exists()) { dest.mkdirs(); }    		
	    		// writeMetadata and writeDTD rebuild the directory path from destinationDir and i,
	    		// which gives the same path as packagename.
	    		writeMetadata(packagename, i);
	    		writeDTD(packagename, i);
	    		
	    		// create symbolic links to movie, preview & poster
	    		String movieln   = this.destinationDir + File.separator + "Package" + i + File.separator + "movie" + i + ".mpg";
	    		String previewln = this.destinationDir + File.separator + "Package" + i + File.separator + "preview" + i + ".mpg";
	    		String posterln  = this.destinationDir + File.separator + "Package" + i + File.separator + "poster" + i + ".bmp";
	    		
	    		// Link names carry the package number and match the file names written into
	    		// ADI.XML, e.g. movie1000.mpg, preview1000.mpg and poster1000.bmp for index 1000.
	    		createSymLink(moviepathname, movieln);
	    		createSymLink(previewpathname, previewln);
	    		createSymLink(posterpathname, posterln);
	    		
	    		// One tab-separated line per package; an IOException, here or in writing the metadata
	    		// or DTD, stops the loop, and only the packages already built stay logged.
	    		lwtr.write("Package" + i + "\t" + packagename + "\n");

	    	}
    	}
    	catch(IOException e) { e.printStackTrace(); }
    	finally {
    		// lwtr is null only when the FileWriter constructor failed; errors on close are
    		// ignored.
    		if (lwtr != null) 
    			try { lwtr.close(); } catch (Exception ignore) { }
    	}

    }

    //
    //  Write Metadata
    //
    public void writeMetadata(String msradi, int index) throws IOException {

 	  	// Copies the ADI skeleton line by line to Package{index}/ADI.XML, replacing placeholders.
 	  	// The output path is built from destinationDir and index.
 	  	File skeleton = new File(this.adiSkeleton);

 	  	File xmlfile = new File(this.destinationDir + File.separator + "Package" + index + File.separator + "ADI.XML");

		// The decimal index used in names; index 1000 gives Package_1000, Package_1000_Movie and
		// movie1000.mpg.
		String sequence = new Integer(index).toString();
		FileReader input = null;
		FileWriter output = null;

    	try {
    			input  = new FileReader(skeleton);
        		BufferedReader br = new BufferedReader(input);		
    			output = new FileWriter(xmlfile);
        		BufferedWriter bw = new BufferedWriter(output);
        		
				// Because of the else-if chain, at most one kind of placeholder is replaced per
				// line, although String.replace changes every occurrence of that token within the
				// line.
				String line = null;
				// Read Lines until eof
				while((line=br.readLine()) != null) {
					// contains keyword?
					if (line.contains(PACKAGE_NAME))
						line = line.replace(PACKAGE_NAME, "Package_" + sequence);
					else if (line.contains(PACKAGE_ASSET_ID))
						line = line.replace(PACKAGE_ASSET_ID, createID(PACKAGE, index));
					else if (line.contains(TITLE_ASSET_NAME))
						line = line.replace(TITLE_ASSET_NAME, "Package_" + sequence + "_Title");
					else if (line.contains(TITLE_ASSET_ID))
						line = line.replace(TITLE_ASSET_ID, createID(TITLE, index));
					else if (line.contains(MOVIE_ASSET_NAME))
						line = line.replace(MOVIE_ASSET_NAME, "Package_" + sequence + "_Movie");
					else if (line.contains(MOVIE_ASSET_ID))
						line = line.replace(MOVIE_ASSET_ID, createID(MOVIE, index));
					else if (line.contains(MOVIE_ASSET_FILESIZE))
						line = line.replace(MOVIE_ASSET_FILESIZE, this.moviefilesize);
					else if (line.contains(MOVIE_ASSET_CHECKSUM))
						line = line.replace(MOVIE_ASSET_CHECKSUM, this.moviefilechecksum);
					else if (line.contains(MOVIE_ASSET_FILENAME))
						line = line.replace(MOVIE_ASSET_FILENAME, "movie" + sequence + ".mpg");					
					else if (line.contains(PREVIEW_ASSET_NAME))
						line = line.replace(PREVIEW_ASSET_NAME, "Package_" + sequence + "_Preview");
					else if (line.contains(PREVIEW_ASSET_ID))
						line = line.replace(PREVIEW_ASSET_ID, createID(PREVIEW, index));
					else if (line.contains(PREVIEW_ASSET_FILESIZE))
						line = line.replace(PREVIEW_ASSET_FILESIZE, this.previewfilesize);				
					else if (line.contains(PREVIEW_ASSET_CHECKSUM))
						line = line.replace(PREVIEW_ASSET_CHECKSUM, this.previewfilechecksum);				
					else if (line.contains(PREVIEW_ASSET_FILENAME))
						line = line.replace(PREVIEW_ASSET_FILENAME, "preview" + sequence + ".mpg");
					else if (line.contains(POSTER_ASSET_NAME))
						line = line.replace(POSTER_ASSET_NAME, "Package_" + sequence + "_Poster");
					else if (line.contains(POSTER_ASSET_ID))
						line = line.replace(POSTER_ASSET_ID, createID(POSTER, index));
					else if (line.contains(POSTER_ASSET_FILESIZE))
						line = line.replace(POSTER_ASSET_FILESIZE, this.posterfilesize);
					else if (line.contains(POSTER_ASSET_CHECKSUM))
						line = line.replace(POSTER_ASSET_CHECKSUM, this.posterfilechecksum);
					else if (line.contains(POSTER_ASSET_FILENAME))
						line = line.replace(POSTER_ASSET_FILENAME, "poster" + sequence + ".bmp");
					else if (line.contains(LICENSE_WINDOW_START))
						line = line.replace(LICENSE_WINDOW_START, this.licensewindowstart);
					else if (line.contains(LICENSE_WINDOW_END))
						line = line.replace(LICENSE_WINDOW_END, this.licensewindowend);

					// readLine strips line terminators, so every line is written back with "\n",
					// and a CRLF skeleton comes out with LF endings.
					bw.write(line + "\n");
					
				}
        	
				// Needed because only the underlying FileWriter is closed below. Without this
				// flush, text still held in the BufferedWriter would never reach the file.
				bw.flush();
				
   		} 
		finally {
				// Both files are closed whether or not the write succeeded; a failure goes on to run().
				if (input != null) { input.close(); }
				if (output != null) { output.close(); }
		}
    }
    
    	/**
    	 * Copies the DTD skeleton byte for byte, in chunks of up to 1024 bytes, into
    	 * Package{index}/ADI.DTD with no placeholder replacement; open and write failures
    	 * propagate to run(), while close failures are swallowed.
    	 */
    	private void writeDTD(String msradi, int index) throws IOException {

		File skeleton = new File(this.dtdSkeleton);
		
		File dtdfile = new File(this.destinationDir + File.separator + "Package" + index + File.separator + "ADI.DTD");
		
		FileInputStream input   = null;
		FileOutputStream output = null;

    	try {
    			input  = new FileInputStream(skeleton);
    			output = new FileOutputStream(dtdfile);
    			
    			byte[] buf = new byte[1024];
    			
    			int len;
    			while ((len = input.read(buf)) != -1) {
    				output.write(buf, 0, len);
    			}
			   
   		} 
    	finally {
    		try { 
    			if (input != null) { input.close(); }
    			if (output != null) { output.close(); }
    		}
    		catch (IOException ignore) { }
    	}
    }
    	
	/**
	 * Builds a 20-character asset ID from the package index and a type code; an unknown type
	 * prints a message and returns an empty string.
	 */
	private String createID(int asset_type, int sequence) {
			
		String ret = "";
		String prefix = "TTVV";
		
		// The sequence is padded with a string of digits and cut to 15 characters, so an ID is
		// "TTVV" plus 15 digits plus one type digit, 20 characters in all. For index 1000 and
		// MOVIE the result is TTVV1000100000000003.
		String s_seq = new Integer(sequence).toString() + "1000000000000000000";
		
		switch(asset_type) {	
		case PACKAGE:
			ret = prefix + s_seq.substring(0, 15) + "1"; break;
		case TITLE:
			ret = prefix + s_seq.substring(0, 15) + "2"; break;
		case MOVIE:
			ret = prefix + s_seq.substring(0, 15) + "3"; break;	
		case PREVIEW:
			ret = prefix + s_seq.substring(0, 15) + "4"; break;			
		case POSTER:
			ret = prefix + s_seq.substring(0, 15) + "5"; break;
		default: System.out.println("Unknown Asset Type");
		}
		
		return ret;
	}
	
	//
	//	Create Symbolic Link; returns linuxcommand
	//
	public String createSymLink(String source, String target) {
    	
		// exec with an argument array runs ln without a shell, so paths containing spaces reach ln
		// intact.
		try {
			// exec does not wait for ln to finish. If the link already exists, ln fails without
			// any report here.
			java.lang.Runtime.getRuntime().exec(new String[] { "ln", "-s", source, target });
		} 
		catch (IOException e) { 
			System.out.println("ERROR exec 'ln -s " + source + " " + target); 
			e.printStackTrace(); 		
		}

		// Only a description of the command; it is not executed, and run() ignores it.
		return "/bin/bash ln -s " + source + " " + target;
	}    

	
	
	//
	//	Main Program
	//
	public static void main(String[] args) {
	        
		// usage() exits the JVM, so the builder is constructed only when there is exactly one
		// argument. A non-numeric argument makes new Integer throw NumberFormatException.
		if (args.length != 1) usage();
	    (new PackageBuilder(new Integer(args[0]))).run();

		
	}
	
    //
	//	Function	: usage()
	//  Description	: prints command syntax to stdout
	//
	static void usage() {
	
		System.out.println("Usage: \n");
		System.out.println("  PackageBuilder number_of_packages");
		
		System.exit(-1);
	}


}
