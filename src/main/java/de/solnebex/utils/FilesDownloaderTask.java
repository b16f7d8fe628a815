package de.solnebex.utils;

import android.os.AsyncTask;
import android.util.Log;

import de.solnebex.appear2media.PluginConstants;
import de.solnebex.appear2media.ResponseCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * The FilesDownloaderTask downloads files given in a map to the target directory given to this components constructor.
 * In order to prevent incomplete data in the target directory, the download processes are performed via a temporary directory
 * with the same name in the system's temporary directory.
 * 
 */
public class FilesDownloaderTask extends AsyncTask<Map<String, URL>, Integer, List<File>>
{
    private static final String LOG_TAG = "FILES_DOWNLOADER";
    
    public interface FilesDownloaderTaskListener
    {
        /**
         * Called when the progress of the file downloader has been updated.
         * 
         * @param responseCode The responseCode of the task.
         * @param totalProgress Total sum of downloaded bytes of all files.
         */
        void onProgressUpdateFilesDownloaderTask( ResponseCode responseCode, Integer totalProgress );
        
        /**
         * Called when the download process is finished.
         * 
         * @param responseCode The responseCode of the task.
         * @param files The list of downloaded files.
         */
        void onFinishFilesDownloaderTask( ResponseCode responseCode, List<File> files );
    }
    
    private FilesDownloaderTaskListener listener = null;
    // The temporary directory where all files should be downloaded. This directory will be in the temporary directory.
    private File tempDir = null;
    private File targetDir = null;
    private ResponseCode responseCode = ResponseCode.NOT_STARTED;
    private boolean targetDirShouldBeEmptied = true;

    
    /**
     * Constructs a new FilesDownloaderTask(download files into the temporary directory and copy into a later provided target directory)
     * 
     * @param listener The FilesDownloaderTaskListener of this task.
     * @param targetDir The target directory where all files should be downloaded to.
     * @param targetDirShouldBeEmptied true to clear the target directory content before downloading.
     */
    public FilesDownloaderTask( FilesDownloaderTaskListener listener, File targetDir, boolean... targetDirShouldBeEmptied )
    {
        this.listener = listener;
        this.targetDir = targetDir;
        // The temp directory is named after the target directory's last path part, so two tasks
        // for targets with the same name share one temp directory.
        this.tempDir = new File( PluginConstants.getTempDir(), "download_" + targetDir.getName() );
        // Make sure that the root directory of the temporary directory exists.
        this.tempDir.mkdirs();
        
        // At most one flag is expected; with none given, the target directory is emptied.
        assert( targetDirShouldBeEmptied.length <= 1 );            
        this.targetDirShouldBeEmptied = ( targetDirShouldBeEmptied.length > 0 ) ? targetDirShouldBeEmptied[0] : true;
    }

    
    /**
     * Only the first map is used. Returns null on error or cancellation; responseCode is set here
     * and read later on the UI thread.
     */
    @Override
    protected List<File> doInBackground( Map<String, URL>... filesToDownload )
    {
        List<File> downloadedFiles = null;
        responseCode = ResponseCode.NOT_STARTED;
        
        try {
        	// Download all files to a temporary location. (To prevent incomplete data in the target directory... ).
        	// Download all files to the temp directory
            downloadedFiles = downloadFilesToDirectory( tempDir, filesToDownload[0] );
            
            // Cancelled: the target directory stays as it is, onCancelled removes the temp directory.
            if ( downloadedFiles == null ) {
                return null;
            }
            
            // Merge mode: entries from the temp directory replace same-named entries in the
            // target, and other existing content is kept.
            if ( !targetDirShouldBeEmptied ) {
            	// Copy the files from the temp dir to the target dir
            	// Make sure that the directory exists
            	if ( !targetDir.exists() ) {
            		targetDir.mkdirs();
            	}
            	
            	// Get files of temporary directory
            	File files[] = tempDir.listFiles();
            	
            	// Travers through all files which shall be moved
            	for ( File tempFile : files ) {
                    File destination = new File( targetDir, tempFile.getName() );
                    
                    // Directories are merged entry by entry, because renaming onto an existing
                    // directory would not merge their contents.
                    if ( tempFile.isDirectory() ) {
                        destination.mkdirs();
                        copyFilesFromDirToDir( tempFile, destination );
                        
                        if ( responseCode == ResponseCode.ERROR ) {
                            throw new Exception( "Failed to merge temp directory into target directory." );
                        }
                    } else {
                        // Move new file to target directory. If old one exists, delete it first
                        if ( destination.exists() ) {
                            // Deleting first lets renameTo succeed where an existing destination
                            // would block it.
                            destination.delete();
                        }
                        
                        // Rename and move file to target directory
                        boolean renameSuccess = tempFile.renameTo( destination );
                        
                        if ( !renameSuccess ) {
                            // This throws inside the loop, so files already moved stay in the
                            // target; the catch below removes only the temp directory.
                            throw new Exception( "Failed to rename temp directory to target directory." );
                        }
                    }
            	}
            	
            	// Delete content of temp directory
                FileUtils.removeDir( tempDir );
            } else {
            	// Move the temporary directory with all files to the target directory
            	// Clear directory content before moving
	            if ( targetDir.exists() ) {
	                // Replace mode: the target is emptied and removed so the whole temp directory
	                // can be renamed into its place.
	                FileUtils.emptyDir( targetDir );
	                targetDir.delete(); // clean up
	            }
	            
	            // renameTo fails, for example, across file systems; the copy below then runs.
	            boolean renameSuccess = tempDir.renameTo( targetDir );
	            
	            if ( !renameSuccess ) {
	                // Moving the whole temp directory failed, and moving single entries would fail as
	                // well: copy each entry into the target directory.
	                FileUtils.copyFiles( tempDir, targetDir );
	                
	                FileUtils.removeDir( tempDir );
	            }
            }
            
            responseCode = ResponseCode.OK;
        }
        catch (Exception e) {
            responseCode = ResponseCode.ERROR;
            
            // On any failure, files already downloaded are discarded and the listener gets null.
            FileUtils.removeDir( tempDir );
            downloadedFiles = null;
        }
        
        return downloadedFiles;
    }
    
    /**
     * Moves files and directories from the source directory to the target directory, recreating nested
     * directories in the target directory.
     * 
     * Used when the target directory must not be emptied.
     * 
     * @param srcDir The source directory.
     * @param targetDir The target directory.
     * @return the result of the last file move, false if no file was moved or on error. An error
     *         also sets the ERROR response code, which the caller checks.
     */
    private boolean copyFilesFromDirToDir( File srcDir, File targetDir )
    {
        boolean renameSuccess = false;
        
        Log.d(LOG_TAG, "called copyFilesFromDirToDir:" + srcDir.toString() + ", " + targetDir.toString());
        
        try {
        	// Get all files in the source directory
            File files[] = srcDir.listFiles();
            
            // Travers through all files and recreate them in the destination directory
            for ( File file : files ) {
                File destination = new File( targetDir, file.getName() );
                
                Log.d(LOG_TAG, "copyFiles destination:" + destination.toString());
                
                // Check if current file is a directory
                if ( file.isDirectory() ) {
                	Log.d(LOG_TAG, "file is a directory:" + destination.toString());
                	
                	// Create directory if it does not exist currently
                	if ( !destination.exists() ) {
                		destination.mkdirs();
                	}
                	
                	Log.d(LOG_TAG, destination.toString());
                	
                	// Move the content of the directory
                    copyFilesFromDirToDir( file, destination );
                } else {
                	// Handle simple files...
                    // Remove same file inside of target directory
                    if ( destination.exists() ) {
                        // Like the top-level merge, the existing file is removed so the rename can
                        // replace it.
                        destination.delete();
                    }
                                        
                    renameSuccess = file.renameTo( destination );
                    
                    if ( !renameSuccess ) {
                        throw new Exception( "Failed to rename temp directory to target directory." );
                    }
                    
                    Log.d(LOG_TAG, destination.toString());
                }
            }
        }
        catch (Exception e) {
            responseCode = ResponseCode.ERROR;
            Log.e( LOG_TAG, e.getMessage(), e );
            
            // This removes the whole temp directory, so later entries of an outer loop find
            // nothing left to move.
            FileUtils.removeDir( tempDir );
        }
        
        return renameSuccess;
    }


    /**
     * Downloads the files given in the provided map and stores them in the given target directory.
     * 
     * @param targetDir The target directory to which the content should be stored.
     * @param filesToDownload A Map of files which should be downloaded.
     */
    private List<File> downloadFilesToDirectory( File targetDir, Map<String, URL> filesToDownload ) throws IOException
    {
        List<File> downloadedFiles = new ArrayList<File>();
        
        FileUtils.emptyDir( targetDir );
        
        // One buffer is shared by all downloads; totalProgress counts bytes across all files, not
        // per file.
        byte[] data = new byte[8192];
        int totalProgress = 0;
        
        for (String fileEntryKey : filesToDownload.keySet()) {
            URL fileUrl = filesToDownload.get( fileEntryKey );
            
            if ( fileUrl == null ) {
                // Keys come from the server and are resolved so that ".." or absolute paths cannot
                // escape the temp directory.
                File file = resolveInsideDirectory( targetDir, fileEntryKey );
                
                if ( !file.exists() ) {
                    file.mkdirs();
                }
                
                // Listed where it is once moved into the target directory.
                downloadedFiles.add( new File( this.targetDir, fileEntryKey ) );
            }
            else {
                File file = resolveInsideDirectory( targetDir, fileEntryKey );
                File parentFile = file.getParentFile();
                
                if ( parentFile != null && !parentFile.exists() ) {
                    parentFile.mkdirs();
                }
                
                // The file is listed before the download, so on a failure the exception, not this
                // list, reports the error. It is listed where it is once moved into the target
                // directory.
                downloadedFiles.add( new File( this.targetDir, fileEntryKey ) );
                
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                
                try {
                    connection = (HttpURLConnection)fileUrl.openConnection();
                    connection.setReadTimeout( 10000 );
                    connection.setConnectTimeout( 10000 );
                    
                    // download the file
                    input = new BufferedInputStream( connection.getInputStream() );
                    output = new FileOutputStream( file );
                    int count;
                    
                    while ((count = input.read(data)) != -1) {
                        // stop when the task has been cancelled
                        if ( isCancelled() ) {
                            // Breaking leaves a partial file; the check after the loop then drops
                            // the whole result.
                            break;
                        }
                        
                        // An int holds up to about 2 GiB in total before it overflows.
                        totalProgress += count;
                        // publishing the progress....
                        publishProgress( totalProgress );
                        output.write( data, 0, count );
                    }
                }
                finally {
                    // The streams are closed even on failure, so the connection and file handle
                    // are not leaked.
                    try {
                        if ( output != null ) {
                            output.flush();
                        }
                        
                        if ( output != null ) {
                            output.close();
                        }
                    }
                    finally {
                        if ( input != null ) {
                            input.close();
                        }
                        
                        if ( connection != null ) {
                            connection.disconnect();
                        }
                    }
                }
            }
            
            // Stop execution without further download...was cancelled.
            if ( isCancelled() ) {
                // downloadedFiles becomes null here, so doInBackground leaves the target directory.
                responseCode = ResponseCode.CANCELLED;
                downloadedFiles = null;
                break;
            }
        }
        
        return downloadedFiles;
    }

    
    /**
     * Resolves the given relative path below the base directory.
     * 
     * @param baseDir The base directory.
     * @param relativePath The path relative to the base directory.
     * @return The resolved file.
     * @throws IOException if the path resolves to a location outside of the base directory.
     */
    private static File resolveInsideDirectory( File baseDir, String relativePath ) throws IOException
    {
        File file = new File( baseDir, relativePath );
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is added so that a sibling such as "/tmp/dl2" does not pass as lying
        // inside "/tmp/dl".
        String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
        
        // Canonical paths resolve ".." and symlinks before this comparison.
        if ( !filePath.equals( basePath ) && !filePath.startsWith( prefix ) ) {
            throw new IOException( "Path outside of target directory: " + relativePath );
        }
        
        return file;
    }

    
    @Override
    protected void onProgressUpdate( Integer... progress )
    {
        if ( listener != null ) {
            // The code sent is the current state, normally NOT_STARTED while downloading.
            listener.onProgressUpdateFilesDownloaderTask( responseCode, progress[0] );
        }
    }

    
    @Override
    protected void onCancelled()
    {
        // Runs instead of onPostExecute, so the listener is never called after a cancellation.
        FileUtils.removeDir( tempDir );
    }
    
    @Override
    protected void onPostExecute( List<File> result )
    {
        if ( listener != null ) {
            listener.onFinishFilesDownloaderTask( responseCode, result );
        }
    }
}
