/*
 * Quartz job that frees disk space in an archive folder by deleting its oldest files until usable
 * space reaches a byte threshold or no files remain. setProperties must supply the folder and
 * threshold before execute runs, since clean reads both fields. clean counts files recursively
 * with getFileCount, then repeatedly asks getFolderForDeletion for a leaf folder found by
 * descending four levels of numerically named subfolders, taking the smallest number at each level
 * through getOldestSubfolder. Files in that leaf are deleted in the order of the date parsed from
 * their names, and folders left empty are removed upward toward the archive root.
 */
package rs.zendenix.icmynet.flow.archiver;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ArchiveCleanup implements Job {
    private static Logger logger = LogManager.getLogger(ArchiveCleanup.class);

    private String archiveFolder;
    /**
     * Threshold in bytes, since it is compared directly with File.getUsableSpace; cleanup
     * continues while usable space is below it.
     */
    private long minSpace;

    /**
     * Must be called before the job executes; otherwise archiveFolder is null, new File throws
     * inside clean, and the catch there only logs an error.
     */
    public void setProperties(String archive, long space) {
        archiveFolder = archive;
        minSpace = space;
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        clean();
    }   // execute

    private void clean() {
        try {
            File main = new File(archiveFolder);

            long deleted = 0;
            long count = getFileCount(main);

            long space = main.getUsableSpace();
            Double spaceInMb = new Double(space);
            // Converts bytes to megabytes by dividing by 1024 * 1024 = 1,048,576, so 5,242,880
            // bytes logs as 5; the #.## pattern keeps at most two decimals and drops trailing
            // zeros.
            spaceInMb /= (1024 * 1024);

            DecimalFormat df = new DecimalFormat("#.##");
            logger.debug("Starting cleanup cycle, found " + count + " files, with " + df.format(spaceInMb) + " MB of free space");

            // The count check ends the cycle once every counted file is gone, even if space is
            // still short; each pass works on a single leaf folder.
            while (count > 0 && space < minSpace) {
                File folderForDeletion = getFolderForDeletion(main);
                // Returning here, or on the empty listing below, skips the completion log at the
                // end.
                if (folderForDeletion == null) return;

                String[] files = folderForDeletion.list();
                if (files == null || files.length == 0) return;

                List<String> list = new ArrayList<String>();
                for (String file : files) list.add(file);

                // sort by the date in the file name (last 4 characters are not compared)
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        // When either name fails to parse, compare returns 1 whichever argument it
                        // was.
                        try {
                            FileDateFormat format = new FileDateFormat();
                            return format.parse(o1.substring(0, o1.length() - 4)).compareTo(
                                    format.parse(o2.substring(0, o2.length() - 4)));
                        } catch (ParseException e) {
                            return 1;
                        }
                    }
                });

                logger.debug("\tDeleting from folder " + folderForDeletion.getAbsolutePath() + ", which contains " + list.size() + " files");

                // Deletes from the front of the sorted list and re-reads usable space after each
                // deletion, so the loop stops as soon as the threshold is met.
                while (list.size() > 0 && count > 0 && space < minSpace) {
                    File forDeletion = new File(folderForDeletion.getAbsolutePath() + File.separator +list.remove(0));

                    // A missing or write-protected entry, or a failed delete, throws; the outer
                    // catch logs it and ends the whole cycle.
                    if (!forDeletion.exists()) {
                        throw new IllegalArgumentException("Cannot clean up, no such file or directory for deletion: " + forDeletion.getAbsolutePath());
                    } else if (!forDeletion.canWrite()) {
                        throw new IllegalArgumentException("Cannot clean up, write protected: " + forDeletion.getAbsolutePath());
                    } else if (forDeletion.isDirectory()) {
                        continue;   // nested folders are skipped
                    }

                    // Size is read before deleting because length() reports 0 for a file that no
                    // longer exists.
                    Double sizeInMb = new Double(forDeletion.length());
                    sizeInMb /= (1024 * 1024);
                    if (forDeletion.delete()) {
                        logger.debug("\t\tFile " + folderForDeletion.getAbsolutePath() + File.separator + forDeletion.getName() + " (" + df.format(sizeInMb) + " MB) deleted from archive");
                        --count;
                        ++deleted;
                        space = main.getUsableSpace();
                    } else {
                        throw new IllegalArgumentException("Cannot clean up, deletion failed");
                    }
                }

                // check if folder is empty, if so delete it
                File folder = folderForDeletion;
                String[] remaining = folder.list();
                int remainingFiles = 0;
                if (remaining != null) {
                    remainingFiles = remaining.length;
                }

                // Walks upward deleting each empty folder and breaks once the parent's path ends
                // with the root's path. Example: emptying root/7/3/1/5 deletes 5, then 1, 3 and 7
                // as each becomes empty, then stops at root without deleting it.
                while (folder != null && remainingFiles == 0) {
                    logger.debug("\tFolder " + folder.getAbsolutePath() + " is empty, deleting it");
                    File parent = folder.getParentFile();
                    folder.delete();
                    folder = parent;
                    if (folder.getPath().endsWith(main.getPath())) break;
                    remaining = folder.list();
                    remainingFiles = 0;
                    if (remaining != null) {
                        remainingFiles = remaining.length;
                    }
                }
            }

            spaceInMb = new Double(main.getUsableSpace());
            spaceInMb /= (1024 * 1024);

            logger.debug("Completed cleaning cycle, deleted " + deleted + " file(s), leaving " + df.format(spaceInMb) + " MB of free space");
        } catch (Exception e) {
            logger.error("Exception while attempting to delete old archived files", e);
        }
    }   // clean

    /**
     * An empty level yields null either directly or as a NullPointerException from the next
     * listFiles call; that, a non-numeric name or a stray file all end up here and give null.
     */
    private File getFolderForDeletion(File main) {
        try {
            File oldestYear = getOldestSubfolder(main);
            File oldestMonth = getOldestSubfolder(oldestYear);
            File oldestDay = getOldestSubfolder(oldestMonth);
            File oldestHour = getOldestSubfolder(oldestDay);
            return oldestHour;
        } catch (Exception e) {
            logger.warn("Cannot find folder with oldest files - " + e.getMessage());
        }

        return null;
    }   // getFolderForDeletion

    /**
     * Returns the child with the smallest integer name, or null for an empty or unlistable folder;
     * every child must be a directory or IllegalArgumentException is thrown. Numeric sorting puts
     * 2, 9, 10 in that order, where string order would put 10 first.
     */
    private File getOldestSubfolder(File folder) {
        File[] subfolders = folder.listFiles();
        if (subfolders == null || subfolders.length == 0) return null;

        List<String> list = new ArrayList<String>();
        for (File subfolder : subfolders) {
            if (!subfolder.isDirectory()) {
                throw new IllegalArgumentException("Only directories expected in folder " + folder.getName());
            }

            list.add(subfolder.getName());
        }

        // sort
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return new Integer(Integer.parseInt(o1)).compareTo(
                        new Integer(Integer.parseInt(o2)));
            }
        });

        File oldest = new File(folder.getAbsolutePath() + File.separator + list.get(0));
        return oldest;
    }   // getOldestSubfolder

    /**
     * Counts regular files at every depth; directories add nothing themselves, so an empty tree
     * gives 0 and the cleanup loop never starts.
     */
    private long getFileCount(File file) {
        long count = 0;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) count += getFileCount(f);
        } else {
            ++count;
        }

        return count;
    }   // getFileCount

}   // ArchiveCleanup
