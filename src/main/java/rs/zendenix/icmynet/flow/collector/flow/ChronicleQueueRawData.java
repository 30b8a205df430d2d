package rs.zendenix.icmynet.flow.collector.flow;

import java.io.File;

import javax.persistence.EntityManager;

import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.RollCycles;
import net.openhft.chronicle.queue.impl.StoreFileListener;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.threads.Pauser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.SystemUtils;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;

/*
 * This is used to write and read flows to/from the disk using Chronicle Queue
 */
/**
 * An object used to read/write flows to a binary queue
 *
 */
public class ChronicleQueueRawData implements StoreFileListener {

    // Logger
    private static Logger logger = LogManager.getLogger(ChronicleQueueRawData.class);

    /*
	 * Default folders for storing discarded flows and archived files
     */
    private static final String DEFAULT_TEMP_FOLDER = "temp";
    private static final String DEFAULT_ARCHIVE_FOLDER = "archive";
    
    // Singleton
    private static ChronicleQueueRawData instance;

    // Pauser mechanism
    private static Pauser pauser = Pauser.millis(5000);

    // Paths
    private String tempFolder;
    private String archiveFolder;

    // Queue structures
    private SingleChronicleQueue currentQueue;
    private ExcerptAppender writer;
    private ExcerptTailer reader;

    /**
     * Returns the singleton instance of the Chronicle queue
     *
     * @return
     */
    public static ChronicleQueueRawData getInstance() {
        
        // The first call reads the path properties and opens the queue files.
        if (instance == null) {
            instance = new ChronicleQueueRawData();
        }

        return instance;
    }

    /**
     * Returns the pauser template
     * @return 
     */
    public static Pauser getPauser() {
        return pauser;
    }
    
    /**
     * Private constructor - singleton, called only once
     */
    private ChronicleQueueRawData() {
        // Load properties (paths)
        loadProperties();

        // Create Chronicle Queue
        initializeChronicleQueue();
    }

    /**
     * Initializes the current Chronicle Queue object (creating files and structures)
     */
    private void initializeChronicleQueue() {
        // tempFolder must already be loaded, since the queue directory is derived from it. Files
        // roll every five minutes, and registering this as the listener lets onReleased prune
        // files the reader has passed.
        currentQueue = SingleChronicleQueueBuilder.single(getPathToChronicleQueueDir())
                .storeFileListener(this)
                .rollCycle(RollCycles.FIVE_MINUTELY)
                .build();

        // An Appender used to append excerpts
        this.writer = currentQueue.acquireAppender();

        // Tailer moves back and forth in queue data structure
        this.reader = currentQueue.createTailer("tailer-raw-data");
    }

    /**
     * Load paths to temporary folder where flow records are to be stored before processing, and to the
     * archive folder, where processed files are to be stored afterwards
     */
    private void loadProperties() {
        
        // A failure here propagates out of the constructor; only failures after this point fall
        // back to the defaults in the catch block.
        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            SystemPropertiesManager manager = new SystemPropertiesManagerImpl();
            manager.setEm(em);
            // Load temporary folder property
            tempFolder = manager.getTextProperty("netflow", "SERVICE_TMP_FOLDER");

            // Load archive folder property
            archiveFolder = manager.getTextProperty("netflow", "SERVICE_ARCHIVE_FOLDER");

            // Check if either of the properties have been set
            if (tempFolder == null || archiveFolder == null) {
                
                // Call method to set defaults
                String configuredTemp = tempFolder;
                String configuredArchive = archiveFolder;
                setDefaults();

                // Write defaults to database
                em.getTransaction().begin();
                // Defaults are stored only for a missing property; a property that was set is kept.
                if (configuredTemp == null) {
                    manager.setSystemProperty("netflow", "SERVICE_TMP_FOLDER", tempFolder);
                } else {
                    tempFolder = configuredTemp;
                }
                if (configuredArchive == null) {
                    manager.setSystemProperty("netflow", "SERVICE_ARCHIVE_FOLDER", archiveFolder);
                } else {
                    archiveFolder = configuredArchive;
                }
                em.getTransaction().commit();
               
            } else {

                // There should be no slashes at the end of these paths
                while (tempFolder.endsWith("/") || tempFolder.endsWith("\\")) {
                    // A trailing separator is stripped so that appending File.separator does not
                    // double it, e.g. "/data/tmp//" becomes "/data/tmp". Only database values
                    // reach this branch.
                    tempFolder = tempFolder.substring(0, tempFolder.length() - 1);
                }

                while (archiveFolder.endsWith("/") || archiveFolder.endsWith("\\")) {
                    archiveFolder = archiveFolder.substring(0, archiveFolder.length() - 1);
                }
            }

        } catch (Exception e) {
            // Any failure, even after one path was read, rolls back an open write and resets both
            // paths to the defaults.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            logger.warn("Unable to get Netflow service properties, using defaults");
            setDefaults();
        } finally {
            // The entity manager is closed on every path, including after a failure.
            em.close();
        }
    }

    /**
     * Sets defaults for paths to temporary and archive folders
     */
    private void setDefaults() {
        
        tempFolder = SystemUtils.getFolderInElreRioHome("flow", DEFAULT_TEMP_FOLDER);
        archiveFolder = SystemUtils.getFolderInElreRioHome("flow", DEFAULT_ARCHIVE_FOLDER);

    }

    /**
     * Helper method for getting path to directory in which discarded flows are to be stored
     * @return 
     */
    private String getPathToChronicleQueueDir() {
        // For example, tempFolder "/data/tmp" gives "/data/tmp/discarded-flows" where the
        // separator is "/".
        return this.tempFolder + File.separator + "discarded-flows";
    }

    /**
     * Writes a Bidirectional CFlow to the Chronicle Queue
     *
     * @param cflow
     */
    public void writeBidirectionalCFlow(BidirectionalCFlow cflow) {

        // Each flow becomes exactly one queue document, serialized by the flow's own CSV writer.
        writer.writeDocument(w -> cflow.getFlowCSV().writeCSVToChronicleQueue(cflow, w));
        // This wakes a reader waiting on the shared pauser in readRawDataStructure.
        pauser.unpause();
    }

    /**
     * Reads the contents of Chronicle Queue into flow information
     *
     * @return
     * @throws InterruptedException
     */
    public RawDataCSV readRawDataStructure() throws InterruptedException {
        
        RawDataCSV csv = new RawDataCSV();
        boolean readDocument = false;
        
        // This blocks until a document is read or the thread is interrupted, so the method never
        // returns an empty csv. Each empty poll pauses, and a successful read resets the pauser's
        // backoff.
        while (!readDocument) {
            readDocument = this.reader.readDocument(r -> csv.populateCSVFromChronicleQueue(r));
          
            if (!readDocument) {
                pauser.pause();
                // The pauser keeps an interrupt as the thread's flag; it ends the wait here.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            } else {
                pauser.reset();
            }
        }
        return csv;
    }

    /**
     * Gets the appender for Chronicle Queue
     *
     * @return
     */
    public ExcerptAppender getWriter() {
        return this.writer;
    }

    /**
     * Getter for the Tailer
     *
     * @return
     */
    public ExcerptTailer getReader() {
        return this.reader;
    }

    /**
     * Closes the Chronicle Queue; the next getInstance opens it again with the folders stored then
     */
    public void stopChronicleQueue() {
        this.currentQueue.close();
        instance = null;
    }

    /**
     * Listener method - when a queue file is released, files older than the reader's current file are deleted
     * @param cycle
     * @param file 
     */
    @Override
    public void onReleased(int cycle, File file) {
        // Whichever file was released, every file ordered before the reader's current file is
        // removed.
        this.removeAllPreviousFiles();
    }

    /**
     * Helper method for deleting the queue files preceding the reader's current file
     */
    private void removeAllPreviousFiles() {
        // The listener is registered before the tailer exists, so a release during queue building
        // must not touch the reader.
        if (reader == null) {
            return;
        }
        // This relies on queue file names sorting lexically in cycle order, so any name before the
        // reader's file holds data already read past.
        String reference = reader.currentFile().getName();
        File dir = new File(getPathToChronicleQueueDir());
        for (File f : dir.listFiles()) {
            String fname = f.getName();
            if (fname.compareTo(reference) < 0) {
                boolean deleted = f.delete();
                if (deleted) {
                    logger.info("File " + fname + " has been deleted");
                }
            }
        }
    }

}
