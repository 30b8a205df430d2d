package rs.zendenix.icmynet.flow.collector.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.flow.collector.StorageHandler;
import rs.zendenix.icmynet.flow.collector.flow.CFlow;

/**
 * Buffers flows and appends each full buffer as one serialized LinkedList to a temporary file.
 * dumpFile then moves that file to a time-named file in the permanent folder.
 */
public class FileFlowStorage implements StorageHandler {

    private Logger logger = LogManager.getLogger(FileFlowStorage.class);

    /**
     * Default formatting for time inside file name of flow collection.
     */
    private static final String DEFAULT_TIME_PATTERN = "yyyy-MM-dd-HH-mm-ss";

    /**
     * Default temporary file name in which collected flows would be stored.
     */
    private static final String DEFAULT_FILE = "temp.bin";

    /**
     * Default temporary folder in which temporary file is located or will be created.
     */
    private static final String DEFAULT_TEMP_FOLDER = "/home/ICmyNetFlow/working";

    /**
     * Default permanent folder in which finished file with flow collection should be kept for further processing.
     */
    private static final String DEFAULT_PERMANENT_FOLDER = "/home/ICmyNetFlow/collected";

    /**
     * Temporary buffer of collected flows. When full dump it to the file.
     */
    private Buffer buffer;

    /**
     * Folder and file name to use to store files temporary.
     */
    private String tempFile = DEFAULT_FILE;
    private String tempFolder = DEFAULT_TEMP_FOLDER;
    private String permanentFolder = DEFAULT_PERMANENT_FOLDER;
    private String timePattern = DEFAULT_TIME_PATTERN;

    public FileFlowStorage() {
        buffer = new Buffer();
    }

    /*******************************************************************************************************************
     * Getters and setters
     *******************************************************************************************************************/

    public String getTemporaryFileName() {
        return tempFile;
    }

    public void setTemporaryFileName(String file) {
        this.tempFile = file;
    }

    public String getTemporaryFolder() {
        return tempFolder;
    }

    public void setTemporaryFolder(String folder) {
        this.tempFolder = folder;
    }

    public String getPermanentFolder() {
        return permanentFolder;
    }

    public void setPermanentFolder(String folder) {
        this.permanentFolder = folder;
    }

    public void setPermanentFilePattern(String pattern) {
        this.timePattern = pattern;
    }

    /*******************************************************************************************************************
     * StorageHandler interface implementation
     *******************************************************************************************************************/

    @Override
    public void storeFlow(CFlow flow) {
        // Dumps only when the buffer reports its 1000th flow. Fewer flows stay buffered until
        // dumpBuffer is called directly.
        if (buffer.put(flow)) {
            dumpBuffer();
        }
    }

    /*******************************************************************************************************************
     * Helper methods
     *******************************************************************************************************************/

    /**
     * Dumps the buffer to the temporary file
     */
    public synchronized void dumpBuffer() {
        if (buffer.isEmpty()) {
            return;
        }

        String file = tempFolder + "/" + tempFile;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        boolean taken = false;
        try {
            File temp = new File(file);

            // A file that already has content already starts with a serialization stream header. A
            // second header would break reading the whole file with a single ObjectInputStream, so
            // appended streams write a reset marker in its place.
            boolean streamChoice =  (temp.exists() && temp.length() > 0);

            fos = new FileOutputStream(file.toString(), true);


            if (streamChoice) {
                oos = new ObjectOutputStream(fos) {
                    @Override
                    protected void writeStreamHeader() throws IOException {
                        reset();
                    }
                };
            } else {
                oos = new ObjectOutputStream(fos);
            }

            // get() swaps lists, so flows stored during the write go to the other list.
            taken = true;
            oos.writeObject(buffer.get());
            oos.flush();
            fos.flush();
        } catch (IOException e) {
            logger.error("IOException while adding buffered flows to file - " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error adding buffered flows to file - " + e.getMessage());
        } finally {
            // The taken list is cleared whether or not the write succeeded.
            if (taken) buffer.clear();
            try {
                if (oos != null) oos.close();
            } catch (IOException e) {
                logger.error("IOException while closing flow file - " + e.getMessage());
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                logger.error("IOException while closing flow file - " + e.getMessage());
            }
        }
    }

    /**
     * Move collected file into the permanent storage.
     *
     * @param time  time (point in time) at which file should be stored
     */
    public void dumpFile(Date time) {
        try {
            File file = new File(tempFolder + "/" + tempFile);
            if (!file.exists()) {
                return;
            }

            // With the default pattern the name has the form yyyy-MM-dd-HH-mm-ss.bin.
            SimpleDateFormat format = new SimpleDateFormat(timePattern);
            String timeFile = format.format(time) + ".bin";
            // renameTo reports failure by returning false rather than throwing. The failure is
            // only logged, and the temporary file stays, so later dumps keep appending to it.
            if (file.renameTo(new File(permanentFolder + "/" + timeFile))) {
                return;
            }
            else {
                logger.error("Could not move temporary file");
                return;
            }
        } catch (Exception e) {
            logger.error("Error storing collected information, HINT: check if folders exist");
            return;
        }
    }

    /**
     * Clean temporary folder from file if there is such.
     */
    public void cleanTemporaryFolder() {
        String file = tempFolder + "/" + tempFile;
        try {
            File temp = new File(file);
            if (temp.exists()) {
                temp.delete();
            }
        } catch (Exception e) {
            logger.error("Could not clean temporary folder - " + e.getMessage());
        }
    }
}
