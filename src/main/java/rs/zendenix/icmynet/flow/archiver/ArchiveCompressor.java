/*
 * Quartz job that compresses a buffer of TinyFlow records and appends it as one serialized object
 * to a temporary file; on five-minute runs it then moves that file into the archive. The buffer,
 * temp file name, interval flag and archive folder are read from fields filled through the
 * setters, so these must be set before execute runs. The archive file name is the scheduled fire
 * time formatted by FileDateFormat. That name is parsed back to pick a year, month, day and hour
 * subfolder, and the base archive folder is used whenever parsing or folder creation fails.
 */
package rs.zendenix.icmynet.flow.archiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ArchiveCompressor implements Job {

	private static final String EXTENSION = ".nfa";
	private static Logger logger = Logger.getLogger(ArchiveCompressor.class);

	private String tempFile;
	private List<TinyFlow> buffer;
	private boolean isFiveMinuteInterval;
	private String archiveFolder;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		compressAndDumpToFile(tempFile, buffer);
		if (isFiveMinuteInterval) {
			String archiveFilename = new FileDateFormat().format(context.getScheduledFireTime());
			closeFile(tempFile, archiveFilename);
		}
	}

	public void compressAndDumpToFile(String file, List<TinyFlow> buffer) {

		// An empty buffer writes nothing, so a period with no flows creates no temp file.
		if (buffer.isEmpty()) {
			return;
		}

		long start = System.currentTimeMillis();
		ObjectOutputStream oos = null;

		try {
			File temp = new File(file);

			if (temp.exists()) {
				// appending to an existing stream, so no second header is written
				oos = new ObjectOutputStream(new FileOutputStream(temp, true)) {
					@Override
					protected void writeStreamHeader() throws IOException {
						reset();
					}
				};
			} else {
				oos = new ObjectOutputStream(new FileOutputStream(file));
			}

			oos.writeObject(CompressedBuffer.compress(buffer));
			oos.flush();
			oos.close();
		} catch (Exception e) {
			logger.error("Error compressing flow buffer to file - " + e.getMessage(), e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					logger.error("Error closing flow buffer file - " + e.getMessage(), e);
				}
			}
			// The buffer is cleared in the finally block, whether or not the write succeeded.
			buffer.clear();
			logger.debug("GZip compression end: " + (System.currentTimeMillis() - start));
		}
	}

	private void closeFile(String tempFilename, String archiveFileName) {
		File file = new File(tempFilename);
		if (!file.exists()) {
			logger.warn("No collected information to archive");
			return;
		}

		Double sizeInMb = new Double(file.length());
		// Bytes to megabytes: 5,242,880 / 1,048,576 gives 5.0, which the #.## pattern prints as 5.
		sizeInMb = sizeInMb / (1024 * 1024);
		DecimalFormat df = new DecimalFormat("#.##");

		String storeFolder = getStoreFolder(archiveFileName);
		logger.debug("Writing archive " + archiveFileName + " (" + df.format(sizeInMb) + " MB) to folder " + storeFolder);
		if (storeFolder == null) {
			storeFolder = archiveFolder;
		}

		try {
			Files.move(file.toPath(), Paths.get(storeFolder + File.separator + archiveFileName + EXTENSION));
		} catch (Exception e) {
			// If the move fails, the temp file is deleted, so that period's data is dropped rather
			// than merged into the next archive.
			file.delete();
			logger.error("Could not rename and close temporary file", e);
		}
	}

	private String getStoreFolder(String filename) {

		try {
			Calendar time = Calendar.getInstance();
			time.setTime(new FileDateFormat().parse(filename));

			StringBuffer buffer = new StringBuffer(archiveFolder);
			buffer.append(File.separator);
			buffer.append(time.get(Calendar.YEAR));
			buffer.append(File.separator);
			// Calendar months start at 0, hence the + 1; parts are not zero-padded, so hour 9
			// gives folder 9 rather than 09.
			buffer.append((time.get(Calendar.MONTH) + 1));
			buffer.append(File.separator);
			buffer.append(time.get(Calendar.DAY_OF_MONTH));
			buffer.append(File.separator);
			buffer.append(time.get(Calendar.HOUR_OF_DAY));
			String storeFolder = buffer.toString();

			File folder = new File(storeFolder);
			if (!folder.exists() && !folder.mkdirs()) {
				logger.warn("Could not create storage folder " + storeFolder);
			}

			if (folder.exists()) {
				return storeFolder;
			} else {
				return archiveFolder;
			}
		} catch (ParseException e) {
			logger.error("Could not parse " + filename + " to get file time", e);
			return archiveFolder;
		}
	}

	public void setBuffer(List<TinyFlow> buffer) {
		this.buffer = buffer;
	}

	public void setTempFilename(String filename) {
		tempFile = filename;
	}

	public void setFiveMinuteInterval(boolean isFiveMinuteInterval) {
		this.isFiveMinuteInterval = isFiveMinuteInterval;
	}

	public void setArchiveFolder(String archiveFolder) {
		this.archiveFolder = archiveFolder;
	}
}
